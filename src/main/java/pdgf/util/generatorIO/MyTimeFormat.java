package pdgf.util.generatorIO;

/**
 * MyTimeFormat: ersetzt hh, mm, ss und SSS im Format durch Stunden, Minuten,
 * Sekunden und Millisekunden der uebergebenen Dauer.
 */
final class MyTimeFormat extends DateFormaterWriteable
{
	private String format;

	public MyTimeFormat(String format)
	{
		this.format=format;
	}

	public String format(long l)
	{
		// Splits a duration in milliseconds: 3723004 with "hh:mm:ss.SSS" gives "01:02:03.004".
		int mil= (int) (l%1000);
		l/=1000;
		byte sec=(byte) (l%60);
		l/=60;
		byte min=(byte) (l%60);
		l/=60;
		// Hours are not wrapped at 24, so longer durations give more than two hour digits.
		l=(int)(l);
		String hourText=l<10?"0"+l:""+l , minuteText=min<10?"0"+min:""+min,secondText=sec<10?"0"+sec:""+sec,milliText;
		if(mil<10)
			milliText="00"+mil;
		else if(mil<100)
			milliText="0"+mil;
		else
			milliText=""+mil;

		return format.replace("hh",hourText).replace("mm",minuteText).replace("ss",secondText).replace("SSS",milliText);
	}
}
