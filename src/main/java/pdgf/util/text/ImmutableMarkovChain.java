package pdgf.util.text;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * A loaded chain that cannot change any more, so one instance can serve all worker threads.
 */
public class ImmutableMarkovChain extends MarkovChain {

	private static final long serialVersionUID = 1L;

	private ImmutableMarkovChain(MarkovChain c) {
		// The new chain shares c's dictionary and state map, not copies, so c must not change
		// afterwards.
		super(c);
	}

	/** Reads a chain file from the stream and closes it; returns null for a null stream (no such file). */
	public static MarkovChain fromBytes(InputStream in) throws IOException, ClassNotFoundException {
		if (in == null) {
			return null;
		}
		// The stream is closed even when reading fails.
		try (InputStream is = in) {
			return new ImmutableMarkovChain(read(is));
		}
	}

	/**
	 * addSample(String) calls this overload, so it throws too.
	 */
	@Override
	public void addSample(String sample, Tokenizer tokenizer) {
		throw new UnsupportedOperationException("The chain is immutable");
	}

	@Override
	public void setDictionary(List<String> dictionary) {
		throw new UnsupportedOperationException("The chain is immutable");
	}
}
