/*
 * Unchecked exception offering the four standard constructor forms: no arguments, message, cause,
 * or message together with cause.
 */
package pdgf.core.exceptions;

public class GenerationException extends RuntimeException {

    public GenerationException() {
    }

    public GenerationException(String message) {
        super(message);
    }

    public GenerationException(Throwable cause) {
        super(cause);
    }

    public GenerationException(String message, Throwable cause) {
        super(message, cause);
    }


}
