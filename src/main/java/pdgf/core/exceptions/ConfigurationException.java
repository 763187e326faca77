package pdgf.core.exceptions;

/**
 * Checked exception for an invalid or incomplete program or project configuration.
 */
public class ConfigurationException extends Exception
{

    public ConfigurationException(String message)
    {
        super(message);
    }

    /**
     * The message becomes cause.toString(), or null when the cause is null.
     */
    public ConfigurationException(Throwable cause)
    {
        super(cause);
    }

    public ConfigurationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
