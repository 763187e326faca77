package pdgf.util.externalValidation;

/**
 * The reference check as a program (started by {@link ReferenceValidator#main(String[])}): every
 * job of a command line or batch file runs on a new instance.
 */
public class ValidateStringExistance extends ReferenceValidator {

	/**
	 * A new instance per job keeps one job's state out of the next.
	 */
	@Override
	public AbstractFileValidator getInstance() {
		return new ValidateStringExistance();
	}
}
