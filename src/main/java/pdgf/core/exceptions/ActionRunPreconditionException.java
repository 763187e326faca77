/*
 * Checked exception built from a message, optionally with the cause it wraps, that callers must
 * catch or declare.
 */
package pdgf.core.exceptions;

public class ActionRunPreconditionException extends Exception {

    public ActionRunPreconditionException(String string) {
        super(string);
    }

    public ActionRunPreconditionException(String string, Throwable cause) {
        super(string, cause);
    }
}
