/*
 * Asks the Controller for a plugin's node list and logs it as one INFO message, one line per node.
 */
package pdgf.actions;

import java.util.Iterator;
import java.util.LinkedList;

import pdgf.Controller;
import pdgf.core.exceptions.ActionRunPreconditionException;

/**
 * Lists the parsers (config nodes) of a plugin: name, whether it is required, and description.
 */
public class PluginDetailAction extends Action {

	public PluginDetailAction() {
		super("plugin", "p", "<PluginClassName>", "lists the config nodes of a plugin, e.g. a generator", 1, 1);
	}

	@Override
	public void execute(String[] tokens) throws Exception {
		checkParamQuantity(tokens);
		LinkedList<String> fields;
		try {
			fields = Controller.getInstance().getPluginFields(tokens[1]);
		} catch (ClassNotFoundException e) {
			// A plugin class that cannot be found becomes a precondition failure that keeps the
			// original cause.
			throw new ActionRunPreconditionException(e.getMessage(), e);
		}
		if (fields == null) {
			return;
		}
		StringBuilder sb = new StringBuilder("Nodes of plugin ").append(tokens[1]).append(":\n");
		// The list is read as flat triples of name, description and a required flag text, so its
		// size must be a multiple of three; e.g. "seed", "the seed", "true" gives the line "seed
		// (required): the seed".
		for (Iterator<String> i = fields.iterator(); i.hasNext();) {
			String name = i.next(), description = i.next();
			sb.append(name).append(Boolean.parseBoolean(i.next()) ? " (required)" : "").append(": ")
					.append(description).append('\n');
		}
		log.info(sb.toString());
	}
}
