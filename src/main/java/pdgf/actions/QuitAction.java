package pdgf.actions;

import pdgf.Controller;

/**
 * Stops a running data generation and ends the program (Controller.doQuitCMD).
 */
public class QuitAction extends Action {

	public QuitAction() {
		super("quit", "q", "", "stops the running data generation and ends the program", 0, 0);
	}

	@Override
	public void execute(String[] tokens) throws Exception {
		checkParamQuantity(tokens);
		// Takes no parameters; all the work is done in Controller.doQuitCMD.
		Controller.getInstance().doQuitCMD(false);
	}
}
