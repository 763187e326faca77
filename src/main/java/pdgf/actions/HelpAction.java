/*
 * Logs at INFO one text listing every class in ActionFactory.ACTIONS, in array order, each read
 * from a fresh no-argument instance.
 */
package pdgf.actions;

/**
 * Lists every command with its parameters and description.
 */
public class HelpAction extends Action {

	public HelpAction() {
		super("help", "h", "", "lists all commands with their parameters and description", 0, 0);
	}

	@Override
	public void execute(String[] tokens) throws Exception {
		checkParamQuantity(tokens);
		StringBuilder sb = new StringBuilder("Available commands (in the shell without the leading '-'):\n");
		for (Class<? extends Action> c : ActionFactory.ACTIONS) {
			Action a = c.getDeclaredConstructor().newInstance();
			sb.append(a.getShortHelp());
			// An alias is added only when it differs: StopAction's names are both "stop", so its
			// line has none.
			if (!a.getShortCommandName().equals(a.getCommandName())) {
				sb.append("  (or -").append(a.getShortCommandName()).append(')');
			}
			sb.append("\n    ").append(a.getDescription()).append('\n');
		}
		log.info(sb.toString());
	}
}
