package pdgf.core.exceptions;

/**
 * An exception thrown whenever an invalid column/element is encountered.
 */
public class InvalidElementException extends Exception {

	/**
	 * Carries only a message; no cause can be attached here.
	 */
	public InvalidElementException(String string) {
		super(string);
		
	}

	
}
