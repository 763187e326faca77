package pdgf.util.text;

import java.util.Random;

/**
 * Makes pseudo text from a small grammar:
 * <pre>
 * sentence    = nounPhrase verb [nounPhrase] [adverb] [preposition nounPhrase] terminator
 * nounPhrase  = article [adjective] noun
 * </pre>
 * The generator has no state, so one instance serves all threads; the text depends only on the
 * random numbers drawn.
 */
public class PseudoTextGenerator {

	private static final PseudoTextGenerator INSTANCE = new PseudoTextGenerator();

	private static final String[] ARTICLES = { "the", "every", "each", "some", "one", "no", "this", "that" };
	private static final String[] ADJECTIVES = { "green", "small", "old", "wooden", "narrow", "warm", "hidden", "tall",
			"rusty", "gentle", "empty", "heavy", "shiny", "distant", "crooked", "noisy" };
	private static final String[] NOUNS = { "garden", "river", "lantern", "ladder", "window", "kettle", "bridge",
			"meadow", "bicycle", "harbour", "letter", "teacup", "village", "tower", "orchard", "carpet" };
	private static final String[] VERBS = { "paints", "repairs", "visits", "opens", "watches", "crosses", "builds",
			"cleans", "borrows", "waits", "rests", "measures", "remembers", "reaches", "shelters", "admires" };
	private static final String[] ADVERBS = { "today", "again", "gladly", "rarely", "softly", "early", "later",
			"together", "patiently", "openly" };
	private static final String[] PREPOSITIONS = { "across", "along", "at", "below", "beside", "between", "by",
			"from", "into", "near", "off", "onto", "over", "toward", "upon", "within" };
	/**
	 * The repeated "." ends 4 of 6 sentences with a period.
	 */
	private static final String[] TERMINATORS = { ".", ".", ".", ".", "!", "?" };

	public static PseudoTextGenerator instance() {
		return INSTANCE;
	}

	/**
	 * Appends one sentence, separated by a space from text already in sb.
	 */
	public void newSentence(StringBuilder sb, Random r) {
		// No space is added when sb is empty or already ends with one.
		if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ') {
			sb.append(' ');
		}
		// start is the index of the sentence's first letter, which is capitalized once the
		// sentence is built.
		int start = sb.length();
		nounPhrase(sb, r);
		sb.append(' ').append(pick(VERBS, r));
		// The object is there half the time, the adverb one time in three, and the prepositional
		// phrase half the time. The number of draws varies with these choices, so reordering them
		// changes all later text for the same seed.
		if (r.nextBoolean()) {
			nounPhrase(sb.append(' '), r);
		}
		if (r.nextInt(3) == 0) {
			sb.append(' ').append(pick(ADVERBS, r));
		}
		if (r.nextBoolean()) {
			nounPhrase(sb.append(' ').append(pick(PREPOSITIONS, r)).append(' '), r);
		}
		// The terminator follows the last word without a space.
		sb.append(pick(TERMINATORS, r));
		// Every article starts with a lowercase letter, so this capitalizes the sentence.
		sb.setCharAt(start, Character.toUpperCase(sb.charAt(start)));
	}

	private static void nounPhrase(StringBuilder sb, Random r) {
		sb.append(pick(ARTICLES, r)).append(' ');
		if (r.nextBoolean()) {
			sb.append(pick(ADJECTIVES, r)).append(' ');
		}
		sb.append(pick(NOUNS, r));
	}

	private static String pick(String[] words, Random r) {
		return words[r.nextInt(words.length)];
	}
}
