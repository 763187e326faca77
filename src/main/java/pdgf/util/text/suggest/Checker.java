/*
 * Builds a word list from objects, schema elements, strings, map keys or classes and returns the
 * entries most similar to a given word. The list is written as newline-separated text, wrapped as
 * a Lucene PlainTextDictionary, and indexed into a fresh in-memory spell checker. Each typed
 * suggest overload only picks the matching LuceneDictionaryBuilder method and hands the result to
 * the Dictionary overload, which does all the searching. Nothing is cached, so every call rebuilds
 * the index from its input.
 */
package pdgf.util.text.suggest;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.spell.Dictionary;
import org.apache.lucene.search.spell.PlainTextDictionary;
import org.apache.lucene.search.spell.SpellChecker;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;

import pdgf.common.io.FastByteArrayOutputStream;
import pdgf.core.dbSchema.Element;

/**
 * Uses lucene internal spell checker for suggestions
 */

class Checker {
    public static String[] suggest(String wordForSuggestions,
            int           suggestionsNumber, Object[] words) throws IOException {
        
        Dictionary dict = LuceneDictionaryBuilder.toLucenePlainTextDictionary(words);
        return suggest(wordForSuggestions, suggestionsNumber, dict);
    }
    
    public static String[] suggest(String wordForSuggestions,
            int           suggestionsNumber, Element[] elements) throws IOException {
        Dictionary dict = LuceneDictionaryBuilder.toLucenePlainTextDictionary(elements);
        return suggest(wordForSuggestions, suggestionsNumber, dict);
    }
    
    public static String[] suggest(String wordForSuggestions,
            int           suggestionsNumber, String[] words) throws IOException {
        Dictionary dict = LuceneDictionaryBuilder.toLucenePlainTextDictionary(words);
        return suggest(wordForSuggestions, suggestionsNumber, dict);
    }
    
    public static String[] suggest(String wordForSuggestions,
    		        int           suggestionsNumber, Map<String, ?> wordSrc) {
    	Dictionary dict = LuceneDictionaryBuilder.toLucenePlainTextDictionary(wordSrc);
    	return suggest(wordForSuggestions, suggestionsNumber, dict);
	}

	public static String[] suggest(String wordForSuggestions,
			int suggestionsNumber, List<Class> wordSrc) {
		Dictionary dict = LuceneDictionaryBuilder.toLucenePlainTextDictionary(wordSrc);
    	return suggest(wordForSuggestions, suggestionsNumber, dict);
	}

    /**
     * Failures of any kind are printed and end in a null return instead of an exception. This
     * includes Lucene errors and a negative suggestionsNumber, for which Arrays.copyOf throws
     * NegativeArraySizeException.
     */
    public static String[] suggest(String wordForSuggestions, int suggestionsNumber, Dictionary dict) {
        try {
            dict.getEntryIterator();

            
            // suggestSimilar is asked for at most 100 matches before the array is cut, so a
            // suggestionsNumber above 100 still yields no more than 100.
            int maxEntries = 100;
            // A new RAMDirectory is created per call, so results depend only on the dictionary
            // passed in.
            SpellChecker spellchecker = new SpellChecker(new  RAMDirectory());
            IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_4_9, new StandardAnalyzer(Version.LUCENE_4_9));
            spellchecker.indexDictionary(dict,iwc , false);
            // Matches arrive best first. With 7 matches and suggestionsNumber 3 the copy keeps the
            // first 3; with 2 matches and suggestionsNumber 5 it keeps both, since copyOf takes
            // the smaller length.
            String[] suggestions = spellchecker.suggestSimilar(wordForSuggestions, maxEntries);

            //return first suggestionsNumber entries
            suggestions = Arrays.copyOf(suggestions, Math.min(suggestionsNumber, suggestions.length));
            spellchecker.close();
            return  suggestions;
            
        } catch(Throwable e) {
            e.printStackTrace();
        }

        return null;
    }
    
    /**
     * The static methods convert a whole source in one call. An instance instead collects words
     * through append, and the no-argument toLucenePlainTextDictionary closes its writer, so that
     * call must come after every append.
     */
    public static class LuceneDictionaryBuilder {
        // collects words as lines of a plain text
    	FastByteArrayOutputStream fbos;
		OutputStreamWriter osw;
		
		public LuceneDictionaryBuilder() {
			this.fbos = new FastByteArrayOutputStream();
			this.osw = new OutputStreamWriter(fbos);
		}
		
		/**
		 * Writes text as one line; on an IOException the trace is printed and the word is dropped.
		 */
		public void append(String text) {
			try {
				osw.write(text);
				osw.write('\n');
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

    	static public Dictionary toLucenePlainTextDictionary(Object[] words) {
    		FastByteArrayOutputStream fbos = new FastByteArrayOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(fbos);
            
            try {
            	for (Object word : words) {
					// A null element throws NullPointerException, which is not an IOException, so
					// it leaves this method unhandled.
					osw.write(word.toString());
					osw.write('\n');
				}
            	// Closing flushes characters still held in the writer's encoder into fbos; reading
            	// the buffer before that could lose trailing entries.
            	osw.close();
            } catch (IOException e) {
            	e.printStackTrace();
            }
            
            return new PlainTextDictionary(fbos.getInputStream());
    	}

    	static public Dictionary toLucenePlainTextDictionary(Element[] elements) {
    		FastByteArrayOutputStream fbos = new FastByteArrayOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(fbos);
            
            try {
            	for (Element e : elements) {
					osw.write(e.getName());
					osw.write('\n');
				}
            	osw.close();
            } catch (IOException e) {
            	e.printStackTrace();
            }
            
            return new PlainTextDictionary(fbos.getInputStream());
    	}
    	
		public static Dictionary toLucenePlainTextDictionary(List<Class> wordSrc) {
			FastByteArrayOutputStream fbos = new FastByteArrayOutputStream();
	        OutputStreamWriter osw = new OutputStreamWriter(fbos);
	        
	        try {
            	for (Class clazz : wordSrc) {
					// Example: a class pdgf.generator.Foo contributes both pdgf.generator.Foo and
					// Foo, so either spelling can be suggested; classes outside pdgf. add only
					// their full name.
					osw.write(clazz.getName());
					osw.write('\n');
					if (clazz.getName().startsWith("pdgf.")) {
						osw.write(clazz.getSimpleName());
						osw.write('\n');
					}
				}
            	osw.close();
            } catch (IOException e) {
            	e.printStackTrace();
            }
            
            return new PlainTextDictionary(fbos.getInputStream());
		}
		
		public static Dictionary toLucenePlainTextDictionary(Map<String, ?> wordSrc) {
			FastByteArrayOutputStream fbos = new FastByteArrayOutputStream();
	        OutputStreamWriter osw = new OutputStreamWriter(fbos);
	        
	        try {
            	// Only the keys become entries; map values are never read.
            	for (String string : wordSrc.keySet()) {
					osw.write(string);
					osw.write('\n');
				}
            	osw.close();
            } catch (IOException e) {
            	e.printStackTrace();
            }
            
            return new PlainTextDictionary(fbos.getInputStream());
		}

		/**
		 * Private, yet reachable from Checker.suggest(String[]) because Checker encloses this
		 * class.
		 */
		private static PlainTextDictionary  toLucenePlainTextDictionary(String[] words) {
			FastByteArrayOutputStream fbos = new FastByteArrayOutputStream();
	        OutputStreamWriter osw = new OutputStreamWriter(fbos);
	        
	        try {
            	for (String string : words) {
					osw.write(string);
					osw.write('\n');
				}
            	osw.close();
            } catch (IOException e) {
            	e.printStackTrace();
            }
            
            return new PlainTextDictionary(fbos.getInputStream());
		}
		
		/**
		 * Closing the writer here flushes it, after which further append calls hit an IOException
		 * that append only prints.
		 */
		private PlainTextDictionary  toLucenePlainTextDictionary() {

			try {
				osw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
            
            return new PlainTextDictionary(fbos.getInputStream());
		}
	}


}
