package pdgf.common.events;

/**
 * Receives the generation progress in the DataGenerator's progress update interval.
 */
public interface ProgressEventListener {

    /**
     * getTableProgress() of progress may be null; check it first.
     */
    public void newGenerationProgress(MetaSchedulerProgress progress);

}
