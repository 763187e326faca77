/*
 * A callback that an observable invokes, passing itself and an argument.
 */
package pdgf.util.messageing;

public interface MyObserver {
  public void update(MyObserverable obs, Object arg);
}
