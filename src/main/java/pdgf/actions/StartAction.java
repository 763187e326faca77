/*
 * Checks the parameter count and the loaded configs, then starts the generator; priority 200 sorts
 * it after load (10) on the command line.
 */
package pdgf.actions;

import pdgf.Controller;

/**
 * Starts the data generation of the loaded project.
 */
public class StartAction extends Action {

	public StartAction() {
		super("start", "s", "", "starts the data generation; load the configuration files first", 0, 0, 200);
	}

	@Override
	public void execute(String[] tokens) throws Exception {
		checkParamQuantity(tokens);
		checkStartPreconditions();
		Controller.getInstance().getDataGenerator().start();
	}
}
