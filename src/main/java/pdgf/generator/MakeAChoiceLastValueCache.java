package pdgf.generator;

/**
 * Lets another generator read, as an int, a choice this cache recorded.
 */
public interface MakeAChoiceLastValueCache{

	public int getChoiceMax();
	public int getChoice();	
}
