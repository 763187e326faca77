package pdgf.util.io.messaging;

import java.util.ArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public class Log4JObserverableAppender extends AppenderSkeleton implements MyObserverable{
  static Logger logger;
    
  /**
   * Static, so every appender instance shares one observer list and one changed flag.
   */
  private static final ArrayList<MyObserver> obs = new ArrayList<MyObserver>();
  private static boolean changed = false;

  @Override
  public void close() {
  }

  @Override
  public boolean requiresLayout() {
    // The raw LoggingEvent goes to observers, so no layout is applied.
    return false;
  }

  @Override
  protected void append(LoggingEvent event) {
    // Must come first: notifyObservers returns without notifying while changed is false.
    setChanged();
    notifyObservers(event);
  }

  @Override
  public synchronized void addObserver(MyObserver observer) {
    // Duplicates, judged by equals, are ignored.
    if (!obs.contains(observer)) {
      obs.add(observer);
    }    
  }

  @Override
  public synchronized void deleteObserver(MyObserver observer) {
    obs.remove(observer);    
  }

  @Override
  public void notifyObservers() {
    notifyObservers(null);
  }

  @Override
  public void notifyObservers(Object arg) {
    /** A temporary array buffer, used as a snapshot of the state of
     *  current Obs. */
    Object[] arrLocal;

    synchronized (this) {
      /* We don't want the Observer doing callbacks into
       * arbitrary code while holding its own Monitor.
       * The code where we extract each Obs from
       * the list and store the state of the Observer
       * needs synchronization, but notifying observers
       * does not (should not).  The worst result of any
       * potential race-condition here is that: 
       * 1) a newly-added Obs will miss a notification
       *    in progress
       * 2) a recently unregistered Obs will be wrongly notified
       *    when it doesn't care
       */
      if (!changed)
        return;
      // Snapshot taken under the lock; observers are then called outside it.
      arrLocal = obs.toArray();
      clearChanged();
    }

    // Observers are called newest first, in reverse order of registration.
    for (int i = arrLocal.length-1; i>=0; i--)
      ((MyObserver)arrLocal[i]).update(this, arg);   
  }

  @Override
  public synchronized void deleteObservers() {
    obs.clear();
  }

  @Override
  public synchronized void setChanged() {
    changed = true;
  }

  @Override
  public synchronized void clearChanged() {
    changed = false;  
  }

  @Override
  public synchronized boolean hasChanged() {
    return changed;
  }

  @Override
  public synchronized int countObservers() {
    return obs.size();
  }

}
