package pdgf.actions;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import pdgf.common.io.resources.ResourceManager;
import pdgf.util.Constants;

/**
 * Shows the terms of use (Constants.EULA_FILE).
 */
public class LicenseAction extends Action {

	public LicenseAction() {
		super("license", "lic", "", "shows the terms of use", 0, 0);
	}

	/** Prints the terms of use to System.out; false when the file cannot be found. */
	public static boolean showLicense(ResourceManager rm) throws IOException {
		// The stream is closed in every case. Only FileNotFoundException becomes false; other
		// IOExceptions propagate.
		try (InputStream in = rm.getResource(Constants.EULA_FILE)) {
			// The whole file is read into memory and decoded as UTF-8.
			System.out.println(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			return true;
		} catch (FileNotFoundException e) {
			System.out.println("The terms of use cannot be found: " + Constants.EULA_FILE);
			return false;
		}
	}

	@Override
	public void execute(String[] tokens) throws Exception {
		checkParamQuantity(tokens);
		// The result is ignored; a missing file only prints its message.
		showLicense(ResourceManager.instance());
	}
}
