package pdgf.util.io.generator;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import pdgf.util.caching.AppendableCache;

/*
 * Writeable that formats date values using a DateFormat.
 * The cached Date object is updated instead of creating new ones.
 */
public final class SimpleDateFormater extends DateFormaterWriteable {

	private DateFormat formater;
    private StringBuffer sb;
    
    private static final FieldPosition DONT_CARE_FIELD_POSITON;
    static {
    	// capture the FieldPosition that DateFormat.format(Date) passes internally, so it can be reused
    	final Object[] dump = new Object[1];
    	DateFormat myFormat = new SimpleDateFormat() {
			@Override
			public StringBuffer format(Date date, StringBuffer toAppendTo,
					FieldPosition fieldPosition) {
				super.format(date, toAppendTo, fieldPosition);
				dump[0] = fieldPosition;
				return toAppendTo;
			}    		
    	};
    	// Formatting once only triggers the override above; the produced text is discarded.
    	myFormat.format(new Date());
    	DONT_CARE_FIELD_POSITON = (FieldPosition) dump[0];
    }
    
    public static void main(String [] args) {

    }
    
    /**
     * generates output formated to given format
     * 
     * @param format The date format. syntax is the same as of simple date format
     * e.g. yyyy for 4 digit year
     */
    public SimpleDateFormater(String format) {
    	this(new SimpleDateFormat(format));
    	// Replaces the buffer made by the other constructor with one sized to the pattern length,
    	// as a capacity hint.
    	sb = new StringBuffer(format.length());

    }
    public SimpleDateFormater(DateFormat f) {
    	formater = f;
    	sb = new StringBuffer();
    }
    
    @Override
    public String format(long currentDate)
    {
		// cacheDate is overwritten on every call, so one instance serves one caller at a time.
		this.cacheDate.setTime(currentDate);
    	return formater.format(cacheDate);
    }
    
    public void formatToBuffer(long currentDate) {
    	StringBuffer sb=this.sb;
    	// Clears the previous call's output, so sb holds only this date.
    	sb.setLength(0);
		this.cacheDate.setTime(currentDate);
		formater.format(cacheDate, sb, DONT_CARE_FIELD_POSITON);
    }

	@Override
	public void toString(AppendableCache a) {
		// A preset valueToString takes precedence over formatting value.
		if(valueToString!=null)
		{
		    a.append(valueToString);
		}
		else
		{
			formatToBuffer(value);	
		    // sb is reused by the next formatToBuffer call.
		    a.append(sb);
		}
	}
	
	@Override
	public Writeable clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
