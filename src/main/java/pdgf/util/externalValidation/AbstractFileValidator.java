/*
 * Validates text files line by line. Command-line style arguments become commands that configure a
 * validator instance with the file to check and one or more extraction modes. Each line of that
 * file is then cut or split into parts and handed to the subclass's validate method. startSingle
 * runs one argument set, while startBatch reads a file of argument lines and runs each line as its
 * own job on a fresh instance from getInstance. Per-job counts go to the console, and running
 * totals and error entries collect on the object that started the run. printFinalResult closes the
 * log, prints the totals and ends the process, so it must be the last call.
 */
package pdgf.util.externalValidation;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

import pdgf.common.io.IOUtil;
import pdgf.util.Constants;
import pdgf.util.cmdCommands.Command;
import pdgf.util.cmdCommands.CommandFactory;
import pdgf.util.cmdCommands.CommandPreconditionException;

public abstract class AbstractFileValidator {

	/**
	 * Command registry for this validator; subclasses add their own commands through
	 * getCommandFactory in their constructors, and parseCmdLineArgs uses the factory of the
	 * instance being configured.
	 */
	private CommandFactory cf = new CommandFactory();
	private File logfile;
	private PrintStream errorLogFile;
	private long totalLines;
	private long totalErrors;
	private File fileToValidate;
	/**
	 * Modes are applied to every line in list order; the part at index i of FileEntry.getExtracted
	 * comes from mode i.
	 */
	private List<ExtractMode> extractModes = new ArrayList<>();

	public interface ExtractMode {
		public String extract(String line);
	}

	/**
	 * Returns the substring from cutStart (inclusive) to cutStop (exclusive); start 2, stop 5 on
	 * "abcdefg" gives "cde". A line shorter than cutStop throws StringIndexOutOfBoundsException,
	 * which the iterator catches as an IndexOutOfBoundsException and records as an extraction
	 * error.
	 */
	public class CutExtractMode implements ExtractMode {
		private int cutStart;
		private int cutStop;

		public CutExtractMode(int start, int stop) {
			this.cutStart = start;
			this.cutStop = stop;
			// Rejects negative, equal or reversed bounds, so every accepted mode extracts at least
			// one character.
			if (start < 0 || stop < 0 || start == stop || stop < start)
				throw new IllegalArgumentException("invalid cut mode parameters. Required: 0<=start<stop. start: " + start + " stop: " + stop);
		}

		public String extract(String line) {
			return line.substring(cutStart, cutStop);
		}

		@Override
		public int hashCode() {
			int hash = 7;
			hash = 31 * hash + this.cutStart;
			hash = 31 * hash + this.cutStop;
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof CutExtractMode) {
				CutExtractMode that = (CutExtractMode) obj;
				return that.cutStart == this.cutStart && that.cutStop == this.cutStop;
			} else {
				return false;
			}
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + "{cutStart: " + cutStart + ", cutStop: " + cutStop + '}';
		}
	}

	/**
	 * Splits the line on the delimiter taken literally (Pattern.quote, so "|" or "." are not regex
	 * syntax) and returns the field at delimiter_pos counting from zero; delimiter "," with
	 * position 1 on "a,b,c" gives "b". String.split drops trailing empty fields, so "a,b," has
	 * only two fields.
	 */
	public class DelimiterExtractMode implements ExtractMode {
		private String delimiter;
		private int delimiter_pos;

		public DelimiterExtractMode(String delimiter, int delimiter_pos) {
			this.delimiter = delimiter;
			this.delimiter_pos = delimiter_pos;
		}

		public String extract(String line) {
			String[] splits = line.split(Pattern.quote(delimiter));
			try {
				return splits[delimiter_pos];
			} catch (ArrayIndexOutOfBoundsException e) {
				// Rethrows with the available fields numbered by splitsToString; the type is still
				// an IndexOutOfBoundsException, so the iterator records it as an extraction error.
				throw new ArrayIndexOutOfBoundsException("invalid date position '" + e.getMessage() + "' Available splits:"
						+ AbstractFileValidator.this.splitsToString(splits, true));
			}
		}

		@Override
		public int hashCode() {
			// Combines the same two fields that equals compares, keeping hashCode consistent with
			// equals.
			return delimiter_pos ^ delimiter.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof DelimiterExtractMode) {
				DelimiterExtractMode that = (DelimiterExtractMode) obj;
				return that.delimiter.equals(this.delimiter) && that.delimiter_pos == this.delimiter_pos;
			} else {
				return false;
			}
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + "{delimiter: " + delimiter + ", delimiter_pos: " + delimiter_pos + '}';
		}
	}

	/**
	 * Registers the base commands and names the log after the runtime class and the current time.
	 * Exceptions here are only printed and construction continues.
	 */
	public AbstractFileValidator() {
		cf.addCommand(LoadFileToCheckCommand.class);
		cf.addCommand(DelimiterModeCommand.class);
		cf.addCommand(CutModeCommand.class);
		cf.addCommand(BatchCommand.class);
		try {
			logfile = IOUtil.newFile(Constants.PDGF_LOG_FOLDER,
					getClass().getSimpleName() + "_" + new SimpleDateFormat("dd-MM-yyy_hh-mm-ss").format(new Date()) + ".txt");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			errorLogFile = new PrintStream(new BufferedOutputStream(new FileOutputStream(logfile)));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public CommandFactory getCommandFactory() {
		return cf;
	}

	/**
	 * Each line is split on single spaces, stripped of surrounding quotes and run as an
	 * independent job. The final result is printed only after all lines; a missing batch file
	 * returns early without it.
	 */
	public void startBatch(String stringBatchFile) {
		File f = new File(stringBatchFile);
		Scanner scanner = null;
		try {
			scanner = new Scanner(f);
			String[] params;
			long lineNo = 0;
			while (scanner.hasNextLine()) {
				lineNo++;
				String line = scanner.nextLine();
				params = line.split(" ");

				// skip blank lines and comment lines starting with '#'
				if (!line.trim().isEmpty() && params.length > 0 && (params.length <= 1 || !params[0].startsWith("#"))) {
					sanitizeParams(params);
					buildProccess(params);
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		} finally {
			if (scanner != null) {
				scanner.close();
			}
		}
		printFinalResult();
	}

	public File getFileToValidate() {
		return fileToValidate;
	}

	private static void sanitizeParams(String[] params) {
		for (int i = 0; i < params.length; i++) {
			String p = params[i].trim();
			// Strips one leading and one trailing double quote independently: "abc" with quotes on
			// both sides becomes abc, and a value with only a leading quote also becomes abc.
			p = stripDoubleTicks(p);
			params[i] = p;
		}
	}

	private static String stripDoubleTicks(String p) {
		if (p.startsWith("\"")) {
			p = p.substring(1, p.length());
		}
		if (p.endsWith("\"")) {
			p = p.substring(0, p.length() - 1);
		}
		return p;
	}

	public void startSingle(String[] args) {
		buildProccess(args);
		printFinalResult();
	}

	/**
	 * Closing the stream flushes the buffered log entries. The process then exits with status 0
	 * whatever the error count, so no code after this call runs.
	 */
	private void printFinalResult() {
		errorLogFile.close();

		System.out.println("\n=====================================\n" + "Total ERRORS in all files of batch: "
				+ getErrorsFormatted(totalLines, totalErrors));
		System.out.println("For more detailed error information see log file: " + logfile.getAbsolutePath());
		System.exit(0);
	}

	private String getErrorsFormatted(long totalLines, long errorLines) {
		return errorLines + " of " + totalLines + " lines (" + formatErrPercentage(totalLines, errorLines) + ")";
	}

	private String formatErrPercentage(long totalLines, long errorLines) {
		// With 3 errors in 200 lines, 100.0/200*3 gives 1.5, formatted as "1.5%". Zero lines
		// yields "0%" instead of dividing by zero.
		double errPct = totalLines == 0 ? 0 : (100.0 / totalLines) * errorLines;
		return new DecimalFormat("0.##").format(errPct) + "%";
	}

	/**
	 * A fresh instance per call keeps settings from one batch line out of the next. The commands
	 * configure that instance, while this object runs the job and keeps the totals and the log.
	 */
	private void buildProccess(String[] args) {
		AbstractFileValidator instance = getInstance();
		parseCmdLineArgs(args, instance);
		proccessJob(instance);
	}

	public abstract AbstractFileValidator getInstance();

	/**
	 * The base checks for a loaded file and at least one extraction mode run before the subclass's
	 * own checks.
	 */
	private boolean validateJobPreconditions_0() {
		if (fileToValidate == null) {
			System.out.println("File to be validated is not loaded. Load file with: "
					+ cf.getHelpCommand().getHelpForCommand(LoadFileToCheckCommand.class));
			return false;
		}

		if (extractModes.isEmpty()) {
			System.out.println("Extraction mode not specified");
			return false;
		}

		return validateJobPreconditions();
	}

	abstract boolean validateJobPreconditions();

	/**
	 * One ValidationResult is reused for every line. It is either reset and given the extraction
	 * error, leaving it invalid, or reset and passed to validate. Because reset sets valid to
	 * false, a line counts as an error unless validate calls setValid(true). The first failing
	 * line writes a file header to the log, and a file with no lines is logged as an error without
	 * adding to the error counts.
	 */
	private void proccessJob(AbstractFileValidator validator) {
		boolean jobHasError = false;
		if (!validator.validateJobPreconditions_0()) {
			return;
		}

		long lineNo = 0;
		long errors = 0;
		Scanner scanner = null;

		ValidationResult validationResult = new ValidationResult();
		try {
			System.out.println("Processing: " + validator.fileToValidate.getAbsolutePath() + " size:" + validator.fileToValidate.length());

			// The constructor opens a Scanner at once, so a vanished file surfaces here as
			// FileNotFoundException.
			ValidatorFile file = new ValidatorFile(validator.fileToValidate, validator.extractModes);

			for (FileEntry e : file) {
				lineNo++;
				totalLines++;
				if (e.extractError != null) {
					validationResult.reset().setMessage(e.extractError);
				} else {
					validator.validate(e, validationResult.reset());
				}
				if (!validationResult.isValid()) {
					if (!jobHasError) {
						jobHasError = true;
						errorLogFile.println("\nErrors in file: " + validator.fileToValidate.getAbsolutePath() + "\n=================================");
					}
					// Extraction failures are logged with the line number and full text;
					// validation failures use the subclass's format.
					errorLogFile.println(e.extractError != null ? "line " + e.getLineNo() + ": " + e.extractError + " line: " + e.getFullLine()
							: validator.getValidationErrorLogEntry(e, validationResult));
					errors++;
					totalErrors++;
				}
			}
			if (lineNo <= 0) {
				jobHasError = true;
				errorLogFile.println("\nERROR file: " + validator.fileToValidate.getAbsolutePath() + " is empty!");
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return;
		} finally {
			if (scanner != null) {
				scanner.close();
			}
		}

		if (!jobHasError) {
			errorLogFile.println("\nValid file: " + validator.fileToValidate.getAbsolutePath());
		}

		// The console message uses this job's own line and error counts, not the running totals.
		String msg = "Validation errors in: " + validator.getErrorsFormatted(lineNo, errors) + ". in file: " + validator.fileToValidate.getAbsolutePath()
				+ "\n";
		System.out.println(msg);
	}

	abstract String getValidationErrorLogEntry(FileEntry e, ValidationResult validationResult);

	abstract void validate(FileEntry e, ValidationResult reset);

	/**
	 * With printPosition, ["a","b"] becomes "0\t:a\n1\t:b\n".
	 */
	private String splitsToString(String[] splits, boolean printPosition) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < splits.length; i++) {
			if (printPosition) {
				sb.append(i).append("\t:");
			}
			sb.append(splits[i]).append('\n');
		}
		return sb.toString();
	}

	/**
	 * The factory turns the arguments into an ordered command list, and each command is executed
	 * against the given instance. A command that throws is printed and the remaining ones still
	 * run. With no arguments or a failed conversion nothing is configured, and the precondition
	 * check then reports what is missing.
	 */
	private static void parseCmdLineArgs(String[] args, AbstractFileValidator instance) {
		if (args.length == 0) {
			System.out.println("missing arguemnts");
			return;
		}
		List<Command> commandsArray = null;
		try {
			commandsArray = instance.cf.cmdLineArgsToSortedCommandArray(args);
		} catch (CommandPreconditionException e1) {
			e1.printStackTrace();
		}

		if (commandsArray == null) {
			return;
		}

		for (Command command : commandsArray) {
			try {
				command.execute(instance);
			} catch (CommandPreconditionException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Replaces the mode at index 0, or adds it when the list is empty; any modes at higher indexes
	 * stay in place.
	 */
	public void setExtratcionMode(ExtractMode m) {
		if (!extractModes.isEmpty()) {
			System.out.println("Overriding already set mode '" + m.getClass().getSimpleName() + "'. New mode: " + m);
		}
		addExtractMode(0, m);
	}

	public void addExtractMode(ExtractMode m) {
		extractModes.add(m);
	}

	/**
	 * An index below the size replaces, an index equal to the size appends, and a larger one
	 * throws; a negative index reaches set, which throws.
	 */
	public void addExtractMode(int i, ExtractMode m) {
		int size = extractModes.size();
		if (i < extractModes.size()) {
			extractModes.set(i, m);
		} else if (i == size) {
			extractModes.add(m);
		} else {
			throw new IndexOutOfBoundsException("index " + i + " exceeds size: " + size);
		}
	}

	/**
	 * Only existence is checked here; the file is opened later, when the job runs.
	 */
	public void loadFileToCheck(String string) throws FileNotFoundException {
		File tmp = new File(string);
		if (!tmp.exists()) {
			throw new FileNotFoundException(string);
		}
		fileToValidate = tmp;
	}

	/**
	 * reset returns the same object so it can be chained, and leaves valid false and message null.
	 */
	public static class ValidationResult {
		private boolean valid;
		private String message;

		public boolean isValid() {
			return valid;
		}

		public void setValid(boolean valid) {
			this.valid = valid;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public ValidationResult reset() {
			valid = false;
			message = null;
			return this;
		}
	}

	/**
	 * extractError is set by the iterator after construction. When a mode fails, the extracted
	 * slots from that mode onward stay null.
	 */
	public class FileEntry {
		private String[] extracted;
		private long lineNo;
		private String fullLine;
		private String extractError;

		public FileEntry(String fullLine, String[] relevantPart, long lineNo) {
			this.fullLine = fullLine;
			this.extracted = relevantPart;
			this.lineNo = lineNo;
		}

		public String[] getExtracted() {
			return extracted;
		}

		public long getLineNo() {
			return lineNo;
		}

		public String getFullLine() {
			return fullLine;
		}

	};

	/**
	 * A single Scanner is opened in the constructor and shared by every iterator, so lines read by
	 * one iteration are not seen by the next.
	 */
	public class ValidatorFile implements Iterable<FileEntry> {
		private File f;
		private Scanner scanner;
		private ExtractMode[] extractMode;

		public class ValidatorFileIterator implements Iterator<FileEntry> {
			/**
			 * Starts at 0, so entry line numbers are zero-based.
			 */
			private long lineNo;

			@Override
			public boolean hasNext() {
				return scanner.hasNextLine();
			}

			@Override
			public FileEntry next() {
				String line = scanner.nextLine();
				String[] parts = new String[extractMode.length];
				String extractError = null;
				// Stops at the first failing mode and keeps that exception's message as the
				// entry's error.
				for (int i = 0; i < extractMode.length; i++) {
					try {
						parts[i] = extractMode[i].extract(line);
					} catch (IndexOutOfBoundsException ex) {
						extractError = "extraction failed: " + ex.getMessage();
						break;
					}
				}

				FileEntry e = new FileEntry(line, parts, lineNo++);
				e.extractError = extractError;
				return e;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

		};

		public ValidatorFile(File f, List<ExtractMode> mode) throws FileNotFoundException {
			this(f, mode.toArray(new ExtractMode[mode.size()]));
		}

		public ValidatorFile(File f, ExtractMode... mode) throws FileNotFoundException {
			this.f = f;
			scanner = new Scanner(f);
			this.extractMode = mode;
		}

		@Override
		public Iterator<FileEntry> iterator() {
			return new ValidatorFileIterator();

		}

	};

	public static class BatchCommand extends Command<AbstractFileValidator> {
		public BatchCommand() {
			super("batch", "b", "Batch processing mode", "< file>", 1, 1, 1);
		}

		@Override
		protected void execute(AbstractFileValidator invoker, String[] t) throws CommandPreconditionException, Exception {
			// Token 1 is the path of the batch file, which is run on the configured instance.
			invoker.startBatch(t[1]);
		}
	}

	public static class CutModeCommand extends Command<AbstractFileValidator> {
		public CutModeCommand() {
			super("cut", "c", "Cut operation mode", "<start> <stop>", 2, 2, 4);
		}

		@Override
		protected void execute(AbstractFileValidator invoker, String[] t) throws CommandPreconditionException, Exception {
			// Tokens 1 and 2 are parsed as start and stop; through setExtratcionMode the result
			// replaces mode 0.
			invoker.setExtratcionMode(invoker.new CutExtractMode(tokenAsInteger(1, t), tokenAsInteger(2, t)));
		}
	}

	public static class DelimiterModeCommand extends Command<AbstractFileValidator> {
		public DelimiterModeCommand() {
			super("delimiter", "d", "Delimiter operation mode", "<delimiter> <delimiterPosition>", 2, 2, 4);
		}

		@Override
		protected void execute(AbstractFileValidator invoker, String[] tokens) throws CommandPreconditionException, Exception {
			invoker.setExtratcionMode(invoker.new DelimiterExtractMode(tokens[1], tokenAsInteger(2, tokens)));
		}

	}

	public static class LoadFileToCheckCommand extends Command<AbstractFileValidator> {
		public LoadFileToCheckCommand() {
			super("file", "f", "", "", 1, 1, 3);
		}

		@Override
		protected void execute(AbstractFileValidator invoker, String[] tokens) throws CommandPreconditionException, Exception {
			invoker.loadFileToCheck(tokens[1]);
		}
	}

}
