/*
 * Thin front for Checker. Each overload returns null at once for a non-positive suggestionsNumber.
 * Otherwise it forwards to the Checker overload with the same word source and turns any Throwable
 * into a null result, so null means no suggestions either way.
 */
package pdgf.util.text.suggest;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import pdgf.core.dbSchema.Element;

/**
 * Interfaces with the spell checker
 * Swallows exceptions
 */

public class MySpellChecker {
    public static String[] suggest(String wordForSuggestions,
            int           suggestionsNumber, String[] words) throws IOException {
        // Returning here skips building and indexing a dictionary when nothing was asked for, and
        // keeps a negative count away from Arrays.copyOf in Checker.
        if (suggestionsNumber <= 0) 
            return null;//nothing to do here
        
        try {
            return Checker.suggest(wordForSuggestions, suggestionsNumber, words);
        } catch(Throwable t) {
            return null;
        }
    }
    
    public static String[] suggest(String wordForSuggestions,
            int           suggestionsNumber, Element[] elements) throws IOException {
        if (suggestionsNumber <= 0) 
            return null;//nothing to do here
        
        try {
            return Checker.suggest(wordForSuggestions, suggestionsNumber, elements);
        } catch(Throwable t) {
            return null;
        }
    }

	public static String[] suggest(String wordForSuggestions,
			int suggestionsNumber, Object[] elements) throws IOException {
		if (suggestionsNumber <= 0) 
            return null;//nothing to do here
        
        try {
            // The Object[] static type selects Checker's Object[] overload even for a String[]
            // argument, so entries come from toString().
            return Checker.suggest(wordForSuggestions, suggestionsNumber, elements);
        } catch(Throwable t) {
            return null;
        }
	}

	public static String[] suggest(String wordForSuggestions,
			int suggestionsNumber, Map<String, ?> wordSrc) {
		if (suggestionsNumber <= 0) 
            return null;//nothing to do here
        
        try {
            return Checker.suggest(wordForSuggestions, suggestionsNumber, wordSrc);
        } catch(Throwable t) {
            return null;
        }
	}

	public static String[] suggest(String wordForSuggestions,
			int suggestionsNumber, List<Class> wordSrc) {
		if (suggestionsNumber <= 0) 
            return null;//nothing to do here
        
        try {
            return Checker.suggest(wordForSuggestions, suggestionsNumber, wordSrc);
        } catch(Throwable t) {
            return null;
        }
		
	}
}
