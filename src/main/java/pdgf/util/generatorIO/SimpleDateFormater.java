/*
 * Formats a millisecond timestamp through a java.text.DateFormat, either built from a pattern or
 * passed in. It serves as the format step that DateFormaterWriteable.toString calls; each call
 * reuses the inherited cacheDate, so one instance serves one caller at a time.
 */
package pdgf.util.generatorIO;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;

final class SimpleDateFormater extends DateFormaterWriteable
{
	private DateFormat formater;
	private StringBuffer sb=new StringBuffer();
	private static final FieldPosition DONT_CARE_FIELD_POSITON;
	static
	{
		// holt sich die FieldPosition, die SimpleDateFormat intern verwendet
		final Object[] dump=new Object[1];
		// The one-argument format(Date) hands its own FieldPosition to this three-argument
		// overload, so the override records that object once, when the class loads.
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
	
	
	public static void main(String[] f)
	{
	}
	
	public SimpleDateFormater(String format)
	{
		this( new SimpleDateFormat(format));
	}

	public SimpleDateFormater(DateFormat formater)
	{
		this.formater=formater;
	}
	
	public String format(long l)
	{
		cacheDate.setTime(l);
		return formater.format(cacheDate);
	}

}
