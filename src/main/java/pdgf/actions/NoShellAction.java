package pdgf.actions;

import pdgf.Controller;

/**
 * Switches the shell off (Controller.doNoShellCMD): the program ends after the command-line
 * commands. Priority 0 runs it before the others, wherever it stands on the command line.
 */
public class NoShellAction extends Action {

	public NoShellAction() {
		// Same priority 0 as closeAfterFinish, so only the sort decides the order between those
		// two.
		super("noShell", "ns", "", "runs the command-line commands without starting the shell", 0, 0, 0);
	}

	@Override
	public void execute(String[] tokens) throws Exception {
		checkParamQuantity(tokens);
		Controller.getInstance().doNoShellCMD();
	}
}
