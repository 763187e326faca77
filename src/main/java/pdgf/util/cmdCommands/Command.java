package pdgf.util.cmdCommands;

/**
 * A command of a command line tool, run on an invoker of type T. The {@link CommandFactory} binds
 * the tokens of one call: tokens[0] is the name the command was called by, the rest are its
 * parameters. When one command line holds several commands, they run sorted by their order
 * (lowest first).
 */
public abstract class Command<T> {

	final String name;
	final String shortName;
	final String description;
	final String paramHelp;
	final int minParams;
	final int maxParams;
	final int order;
	/**
	 * CommandFactory binds these tokens. They stay null on the lookup instances the factory keeps.
	 */
	String[] tokens;

	public Command(String name, String shortName, String description, String paramHelp, int minParams, int maxParams) {
		// Order 0 runs before any command with a positive order.
		this(name, shortName, description, paramHelp, minParams, maxParams, 0);
	}

	public Command(String name, String shortName, String description, String paramHelp, int minParams, int maxParams,
			int order) {
		this.name = name;
		this.shortName = shortName;
		this.description = description;
		this.paramHelp = paramHelp;
		this.minParams = minParams;
		this.maxParams = maxParams;
		this.order = order;
	}

	protected abstract void execute(T invoker, String[] tokens) throws CommandPreconditionException, Exception;

	/**
	 * Runs the command with its bound tokens after checking the number of parameters.
	 */
	public void execute(T invoker) throws CommandPreconditionException, Exception {
		// tokens[0] is the command's own name, so it is not counted: ["h"] gives 0 parameters.
		int params = tokens.length - 1;
		if (params < minParams || params > maxParams) {
			throw new CommandPreconditionException("'" + tokens[0] + "' takes "
					+ (minParams == maxParams ? "" + minParams : minParams + " to " + maxParams) + " parameters, but got "
					+ params + ". Usage: " + getUsage());
		}
		execute(invoker, tokens);
	}

	/**
	 * idx indexes tokens, so 1 is the first parameter. A non-integer becomes a
	 * CommandPreconditionException that carries the usage.
	 */
	protected int tokenAsInteger(int idx, String[] tokens) throws CommandPreconditionException {
		try {
			return Integer.parseInt(tokens[idx]);
		} catch (NumberFormatException e) {
			throw new CommandPreconditionException("Parameter " + idx + " of '" + tokens[0] + "' is not an integer: '"
					+ tokens[idx] + "'. Usage: " + getUsage());
		}
	}

	String getUsage() {
		// trim removes the trailing space left by an empty paramHelp, so "help (h) " becomes "help
		// (h)".
		return (name + " (" + shortName + ") " + paramHelp).trim();
	}
}
