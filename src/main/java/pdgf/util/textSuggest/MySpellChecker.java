/*
 * Returns up to num_sugg entries similar to str, drawn from strings, Element names, object
 * toString values, map keys or class names. The work is delegated to Checker, which indexes the
 * entries into an in-memory Lucene spell checker. Every overload returns null instead of failing.
 */
package pdgf.util.textSuggest;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import pdgf.core.dbSchema.Element;

public class MySpellChecker
{

    public static String[] suggest(String str, int num_sugg, String[] vec)
            throws IOException
    {

      // Checked first, so a count of 0 or -3 returns null without building any index.
      if( num_sugg <= 0 ) {
        return(null);
      }
      
      try
      {
          return Checker.suggest(str,num_sugg,vec);
      }
      catch(Throwable e)
      {
          // Catching Throwable turns any failure, Errors included, into null, so no IOException
          // reaches the caller.
          return(null);
      }
    }
    
    public static String[] suggest(String str, int num_sugg, Element[] vec) throws IOException {
      if( num_sugg <= 0 ) {
        return(null);
      }
      
      try {
        // Entries come from each Element's getName.
        return Checker.suggest(str,num_sugg,vec);
      }catch(Throwable e) {
        return null;
      }
    }

    public static String[] suggest(String str, int num_sugg, Object[] vec)
            throws IOException
    {

      if( num_sugg <= 0 ) {
        return(null);
      }
      
      try
      {
          return Checker.suggest(str,num_sugg,vec);
      }
      catch(Throwable e)
      {
          return(null);
      }
    }

    public static String[] suggest(String str, int num_sugg, Map<String,?> vec)
    {

      if( num_sugg <= 0 ) {
        return(null);
      }
      
      try
      {
          // Only the map's keys become entries.
          return Checker.suggest(str,num_sugg,vec);
      }
      catch(Throwable e)
      {
          return(null);
      }
    }

    public static String[] suggest(String str, int num_sugg, List<Class> vec_list)
    {

      if( num_sugg <= 0 ) {
        return(null);
      }
      
      try
      {
          // Entries are fully qualified class names.
          return Checker.suggest(str,num_sugg,vec_list);
      }
      catch(Throwable e)
      {
          return(null);
      }
    }
}
