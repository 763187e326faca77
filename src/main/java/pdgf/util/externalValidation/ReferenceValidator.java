/*
 * Checks that a value extracted from each line of the file under test appears among the values
 * extracted from a separate reference file. The reference file and its single extraction mode are
 * set by three extra commands. The references are extracted lazily in validateJobPreconditions and
 * held in a static map shared by all instances, so later jobs reuse it until a different reference
 * file is loaded. validate is then a map lookup on the first extracted part.
 */
package pdgf.util.externalValidation;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

import pdgf.util.cmdCommands.Command;
import pdgf.util.cmdCommands.CommandPreconditionException;

public class ReferenceValidator extends AbstractFileValidator {

	/**
	 * Static, so it survives across the fresh instances a batch uses; null means it must be built
	 * again.
	 */
	private static HashMap<String, Long> references = null;
	private ExtractMode referenceExtractMode;
	private File referencesFile;

	public ReferenceValidator() {
		getCommandFactory().addCommand(LoadReferenceFileCommand.class);
		getCommandFactory().addCommand(ReferenceFileCutModeCommand.class);
		getCommandFactory().addCommand(ReferenceFileDelimiterModeCommand.class);
	}

	public static void main(String[] args) {
		new ValidateStringExistance().startSingle(args);
	}

	public void setReferenceExtratcionMode(ExtractMode mode) {
		this.referenceExtractMode = mode;
	}

	@Override
	public AbstractFileValidator getInstance() {
		return null;
	}

	public static class ReferenceFileDelimiterModeCommand extends Command<ReferenceValidator> {
		public ReferenceFileDelimiterModeCommand() {
			super("refdelimiter", "rd", "Delimiter operation mode", "<delimiter> <delimiterPosition>", 2, 2, 4);
		}

		@Override
		protected void execute(ReferenceValidator invoker, String[] tokens) throws CommandPreconditionException, Exception {
			invoker.setReferenceExtratcionMode(invoker.new DelimiterExtractMode(tokens[1], tokenAsInteger(2, tokens)));
		}

	}

	public static class ReferenceFileCutModeCommand extends Command<ReferenceValidator> {
		public ReferenceFileCutModeCommand() {
			super("refcut", "rc", "Cut operation mode", "<start> <stop>", 2, 2, 4);
		}

		@Override
		protected void execute(ReferenceValidator invoker, String[] t) throws CommandPreconditionException, Exception {
			invoker.setReferenceExtratcionMode(invoker.new CutExtractMode(tokenAsInteger(1, t), tokenAsInteger(2, t)));
		}
	}

	public static class LoadReferenceFileCommand extends Command<ReferenceValidator> {
		public LoadReferenceFileCommand() {
			super("reffile", "rf", "", "", 1, 1, 3);
		}

		@Override
		protected void execute(ReferenceValidator invoker, String[] tokens) throws CommandPreconditionException, Exception {
			invoker.loadReferenceFile(tokens[1]);
		}
	}

	/**
	 * Loading the same path again (File.equals compares paths) keeps the cached map. Any other
	 * path clears it so the next precondition check rebuilds it.
	 */
	public void loadReferenceFile(String fileName) {
		File f = new File(fileName);
		if (referencesFile != null && referencesFile.equals(f)) {
			System.out.println("References source file is identical. Skip reload.");
			return;
		}
		referencesFile = f;
		references = null;

	}

	@Override
	boolean validateJobPreconditions() {
		if (referenceExtractMode == null) {
			System.out.println("Reference extraction mode is missing! Specify with "
					+ getCommandFactory().getHelpCommand().getHelpForCommand(ReferenceFileDelimiterModeCommand.class) + " or: "
					+ getCommandFactory().getHelpCommand().getHelpForCommand(ReferenceFileCutModeCommand.class));
			return false;
		}

		if (referencesFile == null) {
			System.out.println("Reference source file is missing! Load with "
					+ getCommandFactory().getHelpCommand().getHelpForCommand(LoadReferenceFileCommand.class));
			return false;
		}

		// Maps each reference value to its line number; on duplicates the later line wins after a
		// warning. If the file cannot be opened, an empty map is stored and every checked line
		// then fails.
		if (references == null) {
			System.out.println("Extracting references from : " + referencesFile.getAbsolutePath());
			HashMap<String, Long> tmpMap = new HashMap<>();
			try {
				ValidatorFile f = new ValidatorFile(referencesFile, referenceExtractMode);
				for (FileEntry entry : f) {

					// put returns the line number already stored for that value, or null the first
					// time it is seen.
					Long dupplicateLine = tmpMap.put(entry.getExtracted()[0], entry.getLineNo());
					if (dupplicateLine != null) {
						System.out.println("Duplicate Reference '" + entry.getExtracted()[0] + "' in lines " + dupplicateLine + " and " + entry.getLineNo());
					}
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			references = tmpMap;
		}
		return true;
	}

	@Override
	void validate(FileEntry e, ValidationResult validationResult) {
		// Only the first extracted part is looked up: if it is "42", the line passes when any
		// reference line yielded "42".
		validationResult.setValid(references.containsKey(e.getExtracted()[0]));
	}

	@Override
	String getValidationErrorLogEntry(FileEntry entry, ValidationResult result) {
		// Uses the zero-based line number from the iterator, followed by the offending value and
		// the full line.
		return entry.getLineNo() + ": Contains a reference '" + entry.getExtracted()[0]
				+ "' which is not in the list of provided references. Full line: " + entry.getFullLine();
	}

}
