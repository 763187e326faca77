package pdgf.core.exceptions;

/**
 * This exception is used if data generation failed
 */
public class DataGenerationException extends Exception {

    /**
     * Only wraps another exception; with a non-null cause, the message is the cause's toString.
     */
    public DataGenerationException(Exception e) {
        super(e);
    }
}
