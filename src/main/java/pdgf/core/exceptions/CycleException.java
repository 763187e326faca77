/*
 * Unchecked exception with the usual four constructor forms (none, message, cause, or message with
 * cause), so callers need not declare it.
 */
package pdgf.core.exceptions;

public class CycleException extends RuntimeException {

    public CycleException() {
    }

    public CycleException(String message) {
        super(message);
    }

    public CycleException(Throwable cause) {
        super(cause);
    }

    public CycleException(String message, Throwable cause) {
        super(message, cause);
    }


}
