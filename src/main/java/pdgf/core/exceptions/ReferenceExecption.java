/*
 * Unchecked exception exposing every RuntimeException constructor form, including the one that
 * controls suppression and stack trace writing.
 */
package pdgf.core.exceptions;

public class ReferenceExecption extends RuntimeException {

    public ReferenceExecption() {
        
    }

    /**
     * Passing false for enableSuppression turns addSuppressed into a no-op, and false for
     * writableStackTrace leaves the stack trace empty.
     */
    public ReferenceExecption(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
        
    }

    public ReferenceExecption(String message, Throwable cause) {
        super(message, cause);
        
    }

    public ReferenceExecption(String message) {
        super(message);
        
    }

    public ReferenceExecption(Throwable cause) {
        super(cause);
        
    }

  
}
