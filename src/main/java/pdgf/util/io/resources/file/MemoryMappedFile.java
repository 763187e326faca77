package pdgf.util.io.resources.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import pdgf.plugin.AbstractPDGFRandom;

public class MemoryMappedFile extends LineAccessFile {

	/**
	 * Holds the whole file, so memory grows with file size.
	 */
	private final String[] lines;

	/**
	 * Opens the file and reads the complete content to a String array when a
	 * line is requested the content of the corresponding array record is
	 * returning
	 * 
	 * @param fileName
	 *            the name of the file to open
	 * @throws FileNotFoundException
	 *             when the file cannot be opened
	 */
	public MemoryMappedFile(File fileName) throws FileNotFoundException {
		super(fileName);
		lines = readFile(getFile());
	}

	/**
	 * Reads the complete content of the stream to a String array when a
	 * line is requested the content of the corresponding array record is
	 * returning
	 * 
	 * Note: no newline characters are read
	 * 
	 * @param name
	 *            the name of the file
	 * @param is
	 *            the stream to read the content from
	 * @throws FileNotFoundException
	 *             when the content cannot be read
	 */
	public MemoryMappedFile(String name, InputStream is) throws FileNotFoundException {
		super(name, is);
		lines = readFile(is);
	}

	/**
	 * Returns the line at lineNumber.
	 * 
	 * @return the content of the line (without line termination)
	 * @throws IllegalArgumentException
	 *             when lineNumber is not smaller than the number of lines in the
	 *             file
	 */
	@Override
	public String getLine(long lineNo) {
		// Only the upper bound is checked; a negative lineNo fails at the array access instead.
		if (lineNo >= lines.length) throwLineNumValidationError(lineNo);
		// The check above keeps lineNo below lines.length, so the int cast cannot truncate.
		return lines[(int) lineNo];

	}

	public void throwLineNumValidationError(long lineNo) {
		// Max is the last valid index, e.g. 10 lines gives Max: 9.
		throw new IllegalArgumentException("Line number '" + lineNo +"' exceeds available lines in file '" + getFileName()+ "' Max: " + (getLineCount() -1));
	}

	/**
	 * Returns the number of lines of the file
	 * 
	 */
	@Override
	public long getLineCount() {
		return lines.length;
	}

	private static String[] readFile(InputStream is) throws FileNotFoundException {
		ArrayList<String> buffer = new ArrayList<String>();
		// Decodes with the platform default charset.
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		String tmp = null;
		try {
			while ((tmp = in.readLine()) != null) {
				buffer.add(tmp);
			}
			// For an empty stream toArray returns the given length-1 array with a null entry, so
			// getLineCount reports 1.
			return buffer.toArray(new String[1]);
		} catch (IOException e) {
			// Rewrapped to fit the declared exception; only the message of the cause is kept.
			throw new FileNotFoundException("Failed to read from file: " + e.getMessage());
		} finally {
			try {
				// The stream is always closed here, including the one passed to the second
				// constructor.
				if (in != null) in.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	public String nextRandomLine(AbstractPDGFRandom r) {
		// The index is drawn from r with bound lines.length.
		return lines[r.nextInt(lines.length)];
	}
}
