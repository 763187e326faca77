/*
 * Holds one millisecond timestamp as a Number and produces its text lazily. setValue stores the
 * value and drops the cached string; the first toString afterwards asks the subclass's format for
 * the text and keeps it until the next setValue. toString(AppendableCache) appends that same
 * cached text.
 */
package pdgf.util.io.generator;

import java.text.DateFormat;
import java.util.Date;

import pdgf.util.Constants;
import pdgf.util.caching.AppendableCache;
import pdgf.util.caching.AppendableCacheAware;

public abstract class DateFormaterWriteable extends Number implements WriteableLong, AppendableCacheAware
{
	protected Date cacheDate = new Date();
	protected long value;
	protected String valueToString;

	public static DateFormaterWriteable getDateFormater(String format)
	{
		// A null pattern falls back to Constants.DATE_FORMAT_DEFAULT instead of reaching the
		// SimpleDateFormat constructor.
		if(format==null)
			format = Constants.DATE_FORMAT_DEFAULT;
		return new SimpleDateFormater(format);
	}


	public static DateFormaterWriteable getDateFormater(DateFormat format)
	{
		return new SimpleDateFormater(format);
	}

    /***
     * 
     * @param l Zeitpunkt in Millisekunden
     * @return Date Formatiert
     */
    public abstract String format(long l);

    
	/**
	 * mache nix, rechne nix, bereite nix vor!
	 * @param l
	 * @return dieses Objekt, damit es wiederverwendbar bleibt
	 */
	public DateFormaterWriteable setValue(long l)
	{
		this.value = l;
		valueToString = null;
		return this;
	}
		
	/**
	 * @return number formatiert
	 */
	public String toString()
	{
		if(valueToString==null)
			valueToString=format(value);
		return valueToString;
	}
		
	public void toString(AppendableCache a)
	{
		a.append(toString());
	}

	@Override
	public Writeable clone() throws CloneNotSupportedException
	{
		return (Writeable) super.clone();
	}

	public int intValue(){return (int) value;}
	public long longValue(){return value;}
	/**
	 * A float has a 24-bit mantissa, so timestamps above 2^24 ms lose their low-order digits here;
	 * doubleValue keeps them exactly up to 2^53.
	 */
	public float floatValue(){return value;}
	public double doubleValue(){return value;}
}
