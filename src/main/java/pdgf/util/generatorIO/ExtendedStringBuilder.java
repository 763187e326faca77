package pdgf.util.generatorIO;

/**
 * signalisiert die Faehigkeit, das interne char array herauszugeben
 * und den Inhalt zu leeren
 */
public interface ExtendedStringBuilder
{
	/**
	 * @return das interne char array
	 */
	public char[] getInternalValue();

	/**
	 * zum löschen des Inhalts
	 */
	public void clear();
}
