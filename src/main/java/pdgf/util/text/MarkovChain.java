package pdgf.util.text;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A Markov chain of the given order over the tokens of text samples. A state is the last
 * <code>order</code> tokens of a sample; the chain counts which token follows each state, and the end
 * of a sample counts as a follower too. Tokens are stored as indices into the dictionary, so a
 * dictionary of the same length can replace the words. Chain files are serialized chains.
 */
public class MarkovChain implements Serializable {

	private static final long serialVersionUID = 1L;
	/** Pads the state before the first token and marks the end of a sample. */
	private static final int EDGE = -1;

	public interface Tokenizer {
		List<String> tokenize(String sample);
	}

	/** Splits at white space (characters up to ' '), like a java.io.StreamTokenizer set up for words only. */
	private static final Tokenizer WHITESPACE = sample -> {
		StreamTokenizer st = new StreamTokenizer(new StringReader(sample));
		st.resetSyntax();
		// StreamTokenizer treats characters above 255 as word characters, so any text beyond the
		// control characters and space forms words.
		st.wordChars(' ' + 1, 255);
		st.whitespaceChars(0, ' ');
		List<String> tokens = new ArrayList<String>();
		try {
			while (st.nextToken() != StreamTokenizer.TT_EOF) {
				tokens.add(st.sval);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return tokens;
	};

	private final int order;
	private List<String> dictionary;
	/**
	 * Null means not built yet. id() rebuilds it from the dictionary after deserialization or
	 * setDictionary.
	 */
	private transient Map<String, Integer> ids;
	/**
	 * The key is the state's indices, each followed by a space. With order 2, the start state is
	 * "-1 -1 ".
	 */
	private final HashMap<String, Followers> states;
	private long samples;
	/**
	 * The minimum and maximum mean something only once samples is above 0; before that both are 0.
	 */
	private int minSampleLen;
	private int maxSampleLen;

	public MarkovChain(int order) {
		this.order = order;
		this.dictionary = new ArrayList<String>();
		this.states = new HashMap<String, Followers>();
	}

	protected MarkovChain(MarkovChain c) {
		this.order = c.order;
		// Shares the references without copying; ImmutableMarkovChain relies on this.
		this.dictionary = c.dictionary;
		this.states = c.states;
		this.samples = c.samples;
		this.minSampleLen = c.minSampleLen;
		this.maxSampleLen = c.maxSampleLen;
	}

	/** Adds one sample, split into tokens at white space. */
	public void addSample(String sample) {
		addSample(sample, WHITESPACE);
	}

	/** Adds one sample; a sample without tokens is skipped. */
	public void addSample(String sample, Tokenizer tokenizer) {
		List<String> tokens = tokenizer.tokenize(sample);
		if (tokens.isEmpty()) {
			return;
		}
		int[] state = startState();
		for (String token : tokens) {
			int id = id(token);
			// Counts the token after the current state before the token enters the state.
			follow(state, id);
			shift(state, id);
		}
		// The end marker is counted after the last state, so generate can stop where samples
		// stopped.
		follow(state, EDGE);
		// The first sample sets the minimum, since minSampleLen starts at 0.
		minSampleLen = samples == 0 ? tokens.size() : Math.min(minSampleLen, tokens.size());
		maxSampleLen = Math.max(maxSampleLen, tokens.size());
		samples++;
	}

	/** Returns a sample of at most maxTokens tokens, separated by single spaces. */
	public String generate(int maxTokens, Random r) {
		StringBuilder sb = new StringBuilder();
		generate(maxTokens, r, sb);
		return sb.toString();
	}

	/**
	 * Appends a sample: walks the chain from the start until the end of a sample is drawn or
	 * maxTokens tokens are appended. Reads the chain only.
	 */
	public void generate(int maxTokens, Random r, StringBuilder sb) {
		int[] state = startState();
		// A maxTokens of 0 or less appends nothing.
		for (int n = 0; n < maxTokens; n++) {
			// For a chain built by addSample, every state reached here was counted. next is null
			// only when no sample was added, and then nothing is appended.
			Followers next = states.get(key(state));
			int id = next == null ? EDGE : next.pick(r);
			if (id == EDGE) {
				return;
			}
			// A space goes only between tokens, never before the first one.
			if (n > 0) {
				sb.append(' ');
			}
			sb.append(dictionary.get(id));
			shift(state, id);
		}
	}

	public List<String> getDictionary() {
		// The view wraps the current list. After setDictionary it still shows the old words.
		return Collections.unmodifiableList(dictionary);
	}

	/** Replaces the words; entry i replaces the token with index i, so the length must stay. */
	public void setDictionary(List<String> dictionary) {
		if (dictionary.size() != this.dictionary.size()) {
			throw new IllegalArgumentException("The new dictionary has " + dictionary.size()
					+ " entries, but the chain's dictionary has " + this.dictionary.size());
		}
		// The words are copied, so later changes to the caller's list do not reach the chain.
		this.dictionary = new ArrayList<String>(dictionary);
		// If the new words repeat, the rebuilt map sends a repeated word to its last index.
		ids = null;
	}

	/** Length of the shortest sample added, in tokens. */
	public int getMinSampleLen() {
		return minSampleLen;
	}

	/** Length of the longest sample added, in tokens. */
	public int getMaxSampleLen() {
		return maxSampleLen;
	}

	public void toBytes(String file) throws IOException {
		toBytes(new File(file));
	}

	public void toBytes(File file) throws IOException {
		// Java serialization of the whole chain. ids is transient, so it is not written.
		try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
			out.writeObject(this);
		}
	}

	public static MarkovChain fromBytes(String file) throws IOException, ClassNotFoundException {
		return fromBytes(new File(file));
	}

	public static MarkovChain fromBytes(File file) throws IOException, ClassNotFoundException {
		try (InputStream in = new FileInputStream(file)) {
			return read(in);
		}
	}

	protected static MarkovChain read(InputStream in) throws IOException, ClassNotFoundException {
		// A file holding another type fails with ClassCastException. The ObjectInputStream is not
		// closed here; the caller closes the underlying stream.
		return (MarkovChain) new ObjectInputStream(new BufferedInputStream(in)).readObject();
	}

	@Override
	public String toString() {
		return "MarkovChain order: " + order + ", samples: " + samples + ", sample length: " + minSampleLen + " to "
				+ maxSampleLen + " tokens, dictionary: " + dictionary.size() + " tokens, states: " + states.size();
	}

	private int[] startState() {
		// Order 0 gives an empty state with key "", so tokens are drawn by their overall
		// frequency.
		int[] state = new int[order];
		Arrays.fill(state, EDGE);
		return state;
	}

	private static void shift(int[] state, int id) {
		// An order-0 state stays empty.
		if (state.length > 0) {
			System.arraycopy(state, 1, state, 0, state.length - 1);
			state[state.length - 1] = id;
		}
	}

	private static String key(int[] state) {
		StringBuilder sb = new StringBuilder();
		for (int id : state) {
			// The separator keeps 1,23 apart from 12,3: "1 23 " and "12 3 ".
			sb.append(id).append(' ');
		}
		return sb.toString();
	}

	private void follow(int[] state, int id) {
		states.computeIfAbsent(key(state), k -> new Followers()).add(id);
	}

	private int id(String token) {
		if (ids == null) {
			ids = new HashMap<String, Integer>();
			for (int i = 0; i < dictionary.size(); i++) {
				ids.put(dictionary.get(i), i);
			}
		}
		Integer id = ids.get(token);
		if (id == null) {
			// A new token gets the next index, so dictionary.get(id) always returns it.
			id = dictionary.size();
			dictionary.add(token);
			ids.put(token, id);
		}
		return id;
	}

	/** The tokens seen after one state with their counts, in the order first seen. */
	private static final class Followers implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Insertion order survives serialization, so the same random numbers pick the same tokens
		 * after a reload.
		 */
		private final LinkedHashMap<Integer, Integer> counts = new LinkedHashMap<Integer, Integer>();
		private int total;

		void add(int id) {
			counts.merge(id, 1, Integer::sum);
			total++;
		}

		int pick(Random r) {
			// total is at least 1, since a Followers is created only to add. With counts {a:2,
			// b:1}, x of 0 or 1 gives a and x of 2 gives b.
			int x = r.nextInt(total);
			for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
				if ((x -= e.getValue()) < 0) {
					return e.getKey();
				}
			}
			// Reached only if counts and total disagree.
			throw new IllegalStateException("counts do not add up to " + total);
		}
	}
}
