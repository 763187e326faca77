package pdgf.actions;

import pdgf.Controller;

/**
 * Ends the program when the data generation has finished (DataGenerator.setCloseAfterFinish).
 * Priority 0 runs it before start, wherever it stands on the command line.
 */
public class CloseAfterFinishAction extends Action {

	public CloseAfterFinishAction() {
		// No parameters. Priority 0 runs this before load (10) and start (200).
		super("closeAfterFinish", "caf", "", "ends the program when the data generation has finished", 0, 0, 0);
	}

	@Override
	public void execute(String[] tokens) throws Exception {
		checkParamQuantity(tokens);
		Controller.getInstance().getDataGenerator().setCloseAfterFinish(true);
	}
}
