package pdgf.actions;

import pdgf.core.exceptions.ActionRunPreconditionException;

/**
 * An action with its command-line tokens, ordered by ascending priority (smaller runs first).
 */
public class ActionPrioritySortObject implements Comparable<ActionPrioritySortObject> {

	private final Action action;
	private final String[] tokens;

	public ActionPrioritySortObject(Action action, String[] tokens) {
		this.action = action;
		// The tokens are kept as given, not copied.
		this.tokens = tokens;
	}

	public void execute() throws ActionRunPreconditionException, Exception {
		action.execute(tokens);
	}

	@Override
	public int compareTo(ActionPrioritySortObject o) {
		// Equal priorities compare as 0. Only a stable sort keeps their command-line order.
		return Integer.compare(action.getPriority(), o.action.getPriority());
	}
}
