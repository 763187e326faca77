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
		String stundesynnabe=l<10?"0"+l:""+l , synminute=min<10?"0"+min:""+min,synsekunde=sec<10?"0"+sec:""+sec,synmillisekunde;
		if(mil<10)
			synmillisekunde="00"+mil;
		else if(mil<100)
			synmillisekunde="0"+mil;
		else
			synmillisekunde=""+mil;

		return format.replace("hh",stundesynnabe).replace("mm",synminute).replace("ss",synsekunde).replace("SSS",synmillisekunde);
	}
}
