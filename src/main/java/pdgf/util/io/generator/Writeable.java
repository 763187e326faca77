package pdgf.util.io.generator;

/**
 * Extends Cloneable so implementations can call super.clone() without a
 * CloneNotSupportedException.
 */
public interface Writeable extends Cloneable{
    
    /**
     * This method creates a copy of this objects
     * Note: The cloned object typically is not of the same class,
     * it is a Writeable with the necessary state to generate the same values
     * at the same position in the timeline as the original one 
     * 
     */
    public Writeable clone() throws CloneNotSupportedException;
}
