package pdgf.actions;

import org.apache.log4j.Logger;

import pdgf.Controller;
import pdgf.core.dbSchema.Project;
import pdgf.core.exceptions.ActionRunPreconditionException;

/**
 * A command of the shell and the command line. tokens[0] of execute is the command name, the
 * rest are its parameters. Commands with a smaller priority run first on the command line.
 */
public abstract class Action {

	/** Priority of actions that do not name one: after load (10), before lhc (100). */
	private static final int DEFAULT_PRIORITY = 50;

	/**
	 * getClass() makes each subclass log under its own class name.
	 */
	protected Logger log = Logger.getLogger(getClass());
	protected String command;
	private final String shortCommand, paramHelp, description;
	private final int minParams, maxParams, priority;

	public Action(String command, String shortCommand, String paramHelp, String description, int minParams, int maxParams) {
		this(command, shortCommand, paramHelp, description, minParams, maxParams, DEFAULT_PRIORITY);
	}

	/**
	 * A smaller priority runs first: 0 before load (10), load before start (200).
	 */
	public Action(String command, String shortCommand, String paramHelp, String description, int minParams, int maxParams, int priority) {
		this.command = command;
		this.shortCommand = shortCommand;
		this.paramHelp = paramHelp;
		this.description = description;
		this.minParams = minParams;
		this.maxParams = maxParams;
		this.priority = priority;
	}

	public abstract void execute(String[] tokens) throws ActionRunPreconditionException, Exception;

	/**
	 * tokens[0] is the command name and does not count: {"load", "a.xml"} gives 1. A null array
	 * counts as 0, and an empty array as -1.
	 */
	protected void checkParamQuantity(String[] tokens) throws ActionRunPreconditionException {
		int n = tokens == null ? 0 : tokens.length - 1;
		if (n < minParams || n > maxParams) {
			throw new ActionRunPreconditionException("Command '" + command + "' takes " + minParams + " to " + maxParams
					+ " parameters, not " + n + ". Usage: " + getShortHelp());
		}
	}

	/**
	 * Start needs both the schema and the generation config. Failing throws, so the message
	 * reaches the user.
	 */
	protected void checkStartPreconditions() throws ActionRunPreconditionException {
		Project p = Controller.getInstance().getProject();
		if (p == null || !p.isSchemaConfigLoaded() || !p.isGenerationConfigLoaded()) {
			throw new ActionRunPreconditionException("please load the configuration files first");
		}
	}

	public String getCommandName() {
		return command;
	}

	public String getShortCommandName() {
		return shortCommand;
	}

	public String getShortHelp() {
		return "-" + command + (paramHelp.isEmpty() ? "" : " " + paramHelp);
	}

	public String getDescription() {
		return description;
	}

	public int getPriority() {
		return priority;
	}
}
