/*
 * Observable contract: registers observers, tracks a changed flag and notifies observers with an
 * optional argument.
 */
package pdgf.util.io.messaging;

public interface MyObserverable {
	public void addObserver(MyObserver o);

	public void deleteObserver(MyObserver o);

	public void notifyObservers();

	public void notifyObservers(Object arg);

	public void deleteObservers();

	public void setChanged();

	public void clearChanged();

	public boolean hasChanged();

	public int countObservers();
}
