/*
 * Stops the project's DataGenerator when one exists and otherwise does nothing.
 */
package pdgf.actions;

import pdgf.Controller;
import pdgf.core.dataGenerator.DataGenerator;

/**
 * Stops a running data generation. tokens may be null (Controller.doQuitCMD).
 */
public class StopAction extends Action {

	public StopAction() {
		super("stop", "stop", "", "stops the running data generation", 0, 0);
	}

	@Override
	public void execute(String[] tokens) throws Exception {
		if (tokens != null) {
			checkParamQuantity(tokens);
		}
		DataGenerator dg = Controller.getInstance().getDataGenerator();
		// A null generator is skipped, so stop has no effect before one exists.
		if (dg != null) {
			dg.stop();
		}
	}
}
