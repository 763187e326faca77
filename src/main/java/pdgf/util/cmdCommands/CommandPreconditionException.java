package pdgf.util.cmdCommands;

/**
 * A command cannot run as given: unknown name, wrong number of parameters or a parameter of the
 * wrong kind.
 */
public class CommandPreconditionException extends Exception {

	/**
	 * Exception is Serializable, and this fixed id keeps serialized forms compatible.
	 */
	private static final long serialVersionUID = 1L;

	public CommandPreconditionException(String message) {
		super(message);
	}
}
