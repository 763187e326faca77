/*
 * Checked exception thrown by Parser and its subclasses for malformed or incomplete XML
 * configuration, optionally wrapping a cause.
 */
package pdgf.core.exceptions;

public class XmlException extends Exception
{

    public XmlException()
    {
    }

    public XmlException(String message)
    {
        super(message);
    }

    public XmlException(Throwable cause)
    {
        super(cause);
    }

    public XmlException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
