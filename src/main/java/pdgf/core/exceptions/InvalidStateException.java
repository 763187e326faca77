package pdgf.core.exceptions;

/**
 * An exception thrown if an invalid state is detected.
 */
public class InvalidStateException extends Exception {

}
