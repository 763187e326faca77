package pdgf.util.textSuggest;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.spell.Dictionary;
import org.apache.lucene.search.spell.PlainTextDictionary;
import org.apache.lucene.search.spell.SpellChecker;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;

import pdgf.core.dbSchema.Element;
import pdgf.util.FastByteArrayOutputStream;

/**
 * Every suggest call builds a fresh in-memory spell index from the given entries, so cost grows
 * with the dictionary size.
 */
class Checker {
	public static String[] suggest(String str, int num_sugg, Object[] vec)
			throws IOException {
		Dictionary dic = LuceneDictionaryBuilder
				.toLucenePlainTextDictionary(vec);

		return suggest(str, num_sugg, dic);
	}

	public static String[] suggest(String str, int num_sugg, Element[] vec)
			throws IOException 
	{
		Dictionary dic = LuceneDictionaryBuilder
				.toLucenePlainTextDictionary(vec);

		return suggest(str, num_sugg, dic);
	}
	
	public static String[] suggest(String str, int num_sugg, String[] vec)
	          throws IOException 
	{
	  Dictionary dic = LuceneDictionaryBuilder
	        .toLucenePlainTextDictionary(vec);

	  return suggest(str, num_sugg, dic);
	}

	public static String[] suggest(String str, int num_sugg, Map<String, ?> vec) {
		Dictionary dic = LuceneDictionaryBuilder
				.toLucenePlainTextDictionary(vec);

		return suggest(str, num_sugg, dic);
	}

	public static String[] suggest(String str, int num_sugg, List<Class> vec) {
		Dictionary dic = LuceneDictionaryBuilder
				.toLucenePlainTextDictionary(vec);

		return suggest(str, num_sugg, dic);
	}

	public static String[] suggest(String str, int num_sugg, Dictionary dic) {
		try {
			// Nothing is cached between calls; each call starts from an empty RAMDirectory.
			SpellChecker spellchecker = new SpellChecker(new RAMDirectory());
			// The final false is fullMerge, so the index is not merged down to one segment.
			spellchecker.indexDictionary(dic, new IndexWriterConfig(
					Version.LUCENE_36, new StandardAnalyzer(Version.LUCENE_36)), false);
			return spellchecker.suggestSimilar(str, num_sugg);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static class LuceneDictionaryBuilder {

		/**
		 * Used only by the instance methods: append fills them and the no-argument
		 * toLucenePlainTextDictionary reads them.
		 */
		FastByteArrayOutputStream fbos;
		OutputStreamWriter osw;

		public LuceneDictionaryBuilder() {
			fbos = new FastByteArrayOutputStream();
			osw = new OutputStreamWriter(fbos);
		}

		/**
		 * Per entry use this to append a dictionary entry
		 * 
		 * @param str
		 *            new entry to the dictionary
		 */
		public void append(String str) {
			try {
				// PlainTextDictionary reads one entry per line, so a string holding a newline
				// becomes several entries.
				osw.write(str);
				osw.write('\n');
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Generates a lucene plain text dictionary from an array of objects
		 * toString is called on each object
		 * 
		 * @param vec
		 *            array containing the contents for the dictionary
		 * @return lucene dictionary (plain text format)
		 */
		@SuppressWarnings("rawtypes")
		public static Dictionary toLucenePlainTextDictionary(Object[] vec) {
			FastByteArrayOutputStream fbos = new FastByteArrayOutputStream();
			OutputStreamWriter osw = new OutputStreamWriter(fbos);
			try {
				for (Object str : vec) {
					// A null element throws NullPointerException and aborts the whole build.
					osw.write(str.toString());
					osw.write('\n');
				}
				// Closing flushes the writer's buffered bytes into fbos; without it the dictionary
				// could be truncated or empty.
				osw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Must follow close, otherwise the stream lacks the still-buffered entries.
			Dictionary dic = new PlainTextDictionary(fbos.getInputStream());
			return dic;
		}

		/**
		 * Generates a lucene plain text dictionary from an array of elements
		 * 
		 * @param vec
		 *            array containing the contents for the dictionary
		 * @return lucene dictionary (plain text format)
		 */
		@SuppressWarnings("rawtypes")
		public static Dictionary toLucenePlainTextDictionary(Element[] vec) {
			FastByteArrayOutputStream fbos = new FastByteArrayOutputStream();
			OutputStreamWriter osw = new OutputStreamWriter(fbos);
			try {
				for (Element str : vec) {
					osw.write(str.getName());
					osw.write('\n');
				}
				osw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Dictionary dic = new PlainTextDictionary(fbos.getInputStream());
			return dic;
		}

		/**
		 * Generates a lucene plain text dictionary from a list of classes
		 * toString is NOT! called on each class only use the name (fully
		 * qualified name)
		 * 
		 * 
		 * @param vec
		 *            list containing the contents for the dictionary
		 * @return lucene dictionary (plain text format)
		 */
		@SuppressWarnings("rawtypes")
		public static Dictionary toLucenePlainTextDictionary(List<Class> vec) {
			FastByteArrayOutputStream fbos = new FastByteArrayOutputStream();
			OutputStreamWriter osw = new OutputStreamWriter(fbos);
			try {
				for (Class str : vec) {
					osw.write(str.getName());
					osw.write('\n');
				}
				osw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Dictionary dic = new PlainTextDictionary(fbos.getInputStream());
			return dic;
		}

		/**
		 * Generates a lucene plain text dictionary from a map,
		 * only the keys get added Order is unknown
		 * 
		 * @param vec
		 *            map containing the contents for the dictionary
		 * @return lucene dictionary (plain text format)
		 */
		public static Dictionary toLucenePlainTextDictionary(Map<String, ?> vec) {
			FastByteArrayOutputStream fbos = new FastByteArrayOutputStream();
			OutputStreamWriter osw = new OutputStreamWriter(fbos);
			try {
				// Entries follow the map's iteration order.
				for (String str : vec.keySet()) {
					osw.write(str);
					osw.write('\n');
				}
				osw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Dictionary dic = new PlainTextDictionary(fbos.getInputStream());
			return dic;
		}

		/**
		 * Generates a lucene plain text dictionary from an array of Strings
		 * 
		 * @param vec
		 *            array containing the contents for the dictionary
		 * @return lucene dictionary (plain text format)
		 */
		private static PlainTextDictionary toLucenePlainTextDictionary(
				String[] vec) {
			FastByteArrayOutputStream fbos = new FastByteArrayOutputStream();
			OutputStreamWriter osw = new OutputStreamWriter(fbos);
			try {
				for (String str : vec) {
					osw.write(str);
					osw.write('\n');
				}
				osw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			PlainTextDictionary dic = new PlainTextDictionary(fbos
					.getInputStream());
			return dic;
		}

		/**
		 * Closes the writer, so a later append throws IOException, which is only printed.
		 */
		private PlainTextDictionary toLucenePlainTextDictionary() {
			try {
				osw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			PlainTextDictionary dic = new PlainTextDictionary(fbos
					.getInputStream());
			return dic;
		}
	}

}
