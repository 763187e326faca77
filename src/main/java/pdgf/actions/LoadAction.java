package pdgf.actions;

import java.io.File;

import pdgf.Controller;

/**
 * Reads a schema or generation config file into the project.
 */
public class LoadAction extends Action {

	public LoadAction() {
		// Priority 10 runs every load before start (200), so "-start -load x" still loads first.
		super("load", "l", "<file>", "loads a schema or generation config (xml) into the project", 1, 1, 10);
	}

	@Override
	public void execute(String[] tokens) throws Exception {
		checkParamQuantity(tokens);
		// A relative path is resolved against the working directory.
		Controller.getInstance().getProject().parseConfig(new File(tokens[1]));
		log.info("loaded " + tokens[1]);
	}
}
