/*
 * Turns a double into text with a fixed number of decimal places and caches that text until the
 * next setValue. The factories choose one of several nested implementations: a long cast for no
 * decimals, DecimalFormat with HALF_UP rounding, the FastDoubleToString path, or a tester running
 * both of the latter. Callers call setValue, then toString or toString(AppendableCache). The value
 * and cache fields make one instance unfit for concurrent use.
 */
package pdgf.util.io.generator;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import pdgf.util.Constants;
import pdgf.util.caching.AppendableCache;
import pdgf.util.caching.AppendableCacheAware;

import test.performance.Benchmarker.BenchmarkExecutor;
import test.performance.Benchmarker.Benchmarker;

/**
 * Number, die einen double mit fester Anzahl Nachkommastellen formatiert
 * und das Ergebnis bis zum naechsten setValue cacht.
 */
public abstract class DoubleFormaterWriteable extends Number implements WriteableDouble
{
	private static final boolean DEBUG = false;
	protected double value;
	protected String valueToString;

	/**
	 * The private constructor lets only the nested classes extend this type, so instances come
	 * only from the factories.
	 */
	private DoubleFormaterWriteable()
	{
	}

	/**
	 * @param exponent Anzahl Nachkommastellen; bei <=0 wird auf long abgeschnitten
	 * @return wiederverwendbarer Formater - aber bitte nicht mehrere Werte gleichzeitig darauf laufen lassen
	 */
	public static DoubleFormaterWriteable getDoubleFormater(int exponent)
	{
		// Zero or negative exponents skip rounding: the long cast drops the fraction toward zero,
		// so 2.7 gives "2" and -2.7 gives "-2".
		if(exponent<=0)
			return new DoubleFormaterLongCastIMPL();
		if(Constants.USE_FAST_DOUBLE_TO_STRING)
		{
			// DEBUG is a compile-time false, so this branch yields the fast implementation.
			if(DEBUG)
				return new DoubleFormaterTesterIMPL(exponent);
			else
				return new DoubleFormaterFastIMPL(exponent);
		}
		else
			return new DoubleFormaterDefaultIMPL(exponent);
	}
	
	
	/**
	 * As getDoubleFormater(int), with the DecimalFormat variant rounding by rm; with no decimal
	 * places that variant rounds instead of the truncating one.
	 */
	public static DoubleFormaterWriteable getDoubleFormater(int exponent, RoundingMode rm)
	{
		// For exponent <= 0 a DecimalFormat with pattern "0." replaces the long cast, so rm really
		// applies. For positive exponents rm reaches only the DecimalFormat variant; the fast and
		// tester variants ignore it.
		DoubleFormaterWriteable f = exponent <= 0 ? new DoubleFormaterDefaultIMPL(0) : getDoubleFormater(exponent);
		// The pattern "0." would otherwise always print the separator; with it switched off and
		// RoundingMode.HALF_UP, 2.5 prints as "3".
		if(f instanceof DoubleFormaterDefaultIMPL)
		{
			((DoubleFormaterDefaultIMPL) f).decimalFormat.setRoundingMode(rm);
			((DoubleFormaterDefaultIMPL) f).decimalFormat.setDecimalSeparatorAlwaysShown(false);
		}
		return f;
	}

	/**
	 * Object.clone copies field by field, so the copy shares the DecimalFormat or builder objects
	 * with the original, along with its current value and cached text.
	 */
	@Override
	public Writeable clone() throws CloneNotSupportedException
	{
		return (Writeable) super.clone();
	}

	private static class DoubleFormaterLongCastIMPL extends DoubleFormaterWriteable
	{
		protected String format(double d)
		{
			// Java's narrowing rules clamp doubles outside the long range to Long.MIN_VALUE or
			// Long.MAX_VALUE, and NaN becomes 0.
			return Long.toString((long)d);
		}
	}
	private static class DoubleFormaterDefaultBufAndDontCareIMPL extends DoubleFormaterWriteable
	{
		private DecimalFormat decimalFormat;
		private StringBuffer sb=new StringBuffer();
		private static final FieldPosition DONT_CARE_FIELD_POSITON;
		static
		{
			// holt sich die FieldPosition, die SimpleDateFormat intern verwendet
			final Object[] dump=new Object[1];
			new SimpleDateFormat()
			{
				public StringBuffer format(Date date, StringBuffer buffer, FieldPosition position)
				{
					super.format(date, buffer, position);
					dump[0]=position;
					return buffer;
				}
			}.format(new Date());
			DONT_CARE_FIELD_POSITON= (FieldPosition) dump[0];
		}
			
		/**
		 * Same pattern and rounding as DoubleFormaterDefaultIMPL.
		 */
		public DoubleFormaterDefaultBufAndDontCareIMPL(int decimal)
		{
			StringBuilder sb=new StringBuilder();
			
			sb.append(0);
			sb.append('.');
			for(int i=0;i<decimal;i++)
				sb.append(0);

			decimalFormat= new DecimalFormat(sb.toString(),new DecimalFormatSymbols(Constants.DEFAULT_LOCALE));
			decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
		}
		@Override
		public String format(double d)
		{
			return decimalFormat.format(d);
		}
	}
	private static class DoubleFormaterDefaultBufIMPL extends DoubleFormaterWriteable
	{
		private DecimalFormat decimalFormat;
		private StringBuffer sb=new StringBuffer();
		/**
		 * Same pattern and rounding as DoubleFormaterDefaultIMPL.
		 */
		public DoubleFormaterDefaultBufIMPL(int decimal)
		{
			StringBuilder sb=new StringBuilder();
			
			sb.append(0);
			sb.append('.');
			for(int i=0;i<decimal;i++)
				sb.append(0);

			decimalFormat= new DecimalFormat(sb.toString(),new DecimalFormatSymbols(Constants.DEFAULT_LOCALE));
			decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
		}
		@Override
		public String format(double d)
		{
			return decimalFormat.format(d);
		}
	}
	private static class DoubleFormaterDefaultIMPL extends DoubleFormaterWriteable
	{
		private DecimalFormat decimalFormat;
		/**
		 * Builds the pattern "0." followed by one zero per decimal place; for example, decimal 3
		 * gives "0.000". Every result therefore shows exactly that many places and at least one
		 * integer digit. With HALF_UP, 0.125 at two places becomes 0.13.
		 */
		public DoubleFormaterDefaultIMPL(int decimal)
		{
			StringBuilder sb=new StringBuilder();
			
			sb.append(0);
			sb.append('.');
			for(int i=0;i<decimal;i++)
				sb.append(0);

			// The symbols come from Constants.DEFAULT_LOCALE, so the decimal separator follows
			// that locale, not the JVM default.
			decimalFormat= new DecimalFormat(sb.toString(),new DecimalFormatSymbols(Constants.DEFAULT_LOCALE));
			decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
		}
		@Override
		public String format(double d)
		{
			return decimalFormat.format(d);
		}
	}

	private static class DoubleFormaterFastIMPL extends DoubleFormaterWriteable implements AppendableCacheAware
	{
		private StringBuilder buf;  
		private FastDoubleToString fdts;
		private int exponent;
		/**
		 * One StringBuilder and one FastDoubleToString are created per instance and reused on
		 * every call.
		 */
		private DoubleFormaterFastIMPL(int exponent)
		{
			this.exponent=exponent;
			buf= new StringBuilder();
			fdts= new FastDoubleToString();
		}

		/**
		 * @param d zu formatierender Wert
		 * @return formatierter Wert
		 */
		protected String format(double d)
		{
			StringBuilder buf=this.buf;
			// Clearing the shared builder keeps the previous call's digits out of the result.
			// toString then copies the text, so later reuse of the builder leaves the returned
			// String unchanged.
			buf.setLength(0);
			FastDoubleToString fdts=this.fdts;
			FastDoubleToString.appendFormatted(buf, d,exponent, '.', ',', Integer.MAX_VALUE, '-', '\uffff');
			return buf.toString();
		}
		
		@Override
		public void toString(AppendableCache cache)
		{
			// Reuses text already cached by toString(). Otherwise the digits go straight into the
			// cache without building a String; valueToString stays null, so a later toString()
			// still formats once.
			if(valueToString!=null)
			{
				cache.append(valueToString);
				return;
			}
			FastDoubleToString fdts=this.fdts;
			FastDoubleToString.appendFormatted(cache, value,exponent, '.', ',', Integer.MAX_VALUE, '-', '\uffff');
		}
	}
	
	/**
	 * vergleicht DecimalFormat- und FastDoubleToString-Ergebnis, meldet Unterschiede
	 * und liefert das DecimalFormat-Ergebnis
	 */
	private static class DoubleFormaterTesterIMPL extends DoubleFormaterWriteable
	{
		private DoubleFormaterWriteable def, fast;
		private DoubleFormaterTesterIMPL(int exponent)
		{
			def=new DoubleFormaterDefaultBufAndDontCareIMPL(exponent); 
			fast=new DoubleFormaterFastIMPL(exponent);
		}
		
		@Override
		protected String format(double d)
		{
			// Each value is formatted by both paths, so this variant costs both. Only the
			// DecimalFormat text becomes the cached string.
			String k=def.format(d), v=fast.format(d);
			if(!k.equals(v))
				System.out.println("format result dif! default: "+k+" fast: "+v+" original: "+d);
			return k;
		}
		
	}
	
	
	
	/**mache nix, rechne nix, bereite nix vor!
	 * 
	 * @param d
	 * @return dieses Objekt, damit es wiederverwendbar bleibt
	 */
	public DoubleFormaterWriteable setValue(double d)
	{
		// Clearing valueToString is what invalidates the cache; without it toString would keep
		// returning the previous value's text. Returning this allows setValue(d).toString() in one
		// expression.
		this.value = d;
		valueToString = null;
		return this;
	}
	public int intValue(){return (int) value;}
	/**
	 * The casts truncate toward zero, so 2.9 gives 2 and -2.9 gives -2.
	 */
	public long longValue(){return (long) value;}
	public float floatValue(){return (float) value;}
	public double doubleValue(){return value;}
	
	
	protected abstract String format(double d);

	/**
	 * @return number formatiert
	 */
	public String toString()
	{
		String r;
		// The cache is read into r and filled in the same step, so format runs only on the first
		// call after setValue. For example, setValue(1.5) followed by two toString calls runs
		// format once.
		if((r=valueToString)==null)
			r=(valueToString=format(value));
		return r;
	}
	
	/**
	 * runningTimePerBenchmark is 3000 (3*1000) and bechmarkIterations is 5; both are passed to
	 * BenchmarkExecutor.start.
	 */
	private static long runningTimePerBenchmark=3*1000L;
	private static int bechmarkIterations=5;
	public static void main(String[] args)
	{
		runBenchmark();
	}
	
	private static void runBenchmark()
	{
		
		// Each entry wraps one implementation in an anonymous Benchmarker. Its calc turns its long
		// argument into a double and returns setValue(d).toString(), so the caching path is
		// measured too. Every implementation except the long cast uses two decimal places.
		ArrayList<Benchmarker> benchmark= new ArrayList<Benchmarker>();

		
		benchmark.add(new Benchmarker<String>(DoubleFormaterLongCastIMPL.class.getSimpleName()," format by Long.toString((long)d)",.3)
		{
			DoubleFormaterWriteable dfw=new DoubleFormaterLongCastIMPL();		
			public String calc(long l)
			{
				double d= l/10000L;
				return dfw.setValue(d).toString();
			}
		});
		
		benchmark.add(new Benchmarker<String>(DoubleFormaterDefaultBufAndDontCareIMPL.class.getSimpleName(),"format with java.text.DecimalFormat and reuse StringBuffer and use DONT_CARE_FIELD_POSITION",.3)
		{
			DoubleFormaterWriteable dfw=new DoubleFormaterDefaultBufAndDontCareIMPL(2);		
			public String calc(long l)
			{
				double d= l/10000L;
				return dfw.setValue(d).toString();
			}
		});
		
		
		benchmark.add(new Benchmarker<String>(DoubleFormaterDefaultBufIMPL.class.getSimpleName(),"format with java.text.DecimalFormat and reuse StringBuffer",.3)
		{
			DoubleFormaterWriteable dfw=new DoubleFormaterDefaultBufIMPL(2);		
			public String calc(long l)
			{
				double d= l/10000L;
				return dfw.setValue(d).toString();
			}
		});
		
		
		benchmark.add(new Benchmarker<String>(DoubleFormaterDefaultIMPL.class.getSimpleName(),"format with java.text.DecimalFormat and reuse nothing",.3)
		{
			DoubleFormaterWriteable dfw=new DoubleFormaterDefaultIMPL(2);		
			public String calc(long l)
			{
				double d= l/10000L;
				return dfw.setValue(d).toString();
			}
		});
		

		benchmark.add(new Benchmarker<String>(DoubleFormaterFastIMPL.class.getSimpleName()," use FastDoubleToString algorithm with reused StringBuilder",.3)
		{
			DoubleFormaterWriteable dfw=new DoubleFormaterFastIMPL(2);		
			public String calc(long l)
			{
				double d= l/10000L;
				return dfw.setValue(d).toString();
			}
		});
		
		BenchmarkExecutor.start(benchmark.toArray(new Benchmarker[benchmark.size()]), runningTimePerBenchmark,bechmarkIterations);

		
	}
}
