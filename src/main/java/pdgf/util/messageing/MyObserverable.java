/*
 * Methods for registering and removing MyObserver callbacks, tracking a changed flag, and
 * notifying observers with or without an argument.
 */
package pdgf.util.messageing;

public interface MyObserverable{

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
