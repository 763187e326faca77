/*
 * Callback interface through which a GenerationEvent is handed to an implementing observer.
 */
package pdgf.common.events;

public interface GenerationEventListener {

    public void newGenerationEvent(GenerationEvent event);

}
