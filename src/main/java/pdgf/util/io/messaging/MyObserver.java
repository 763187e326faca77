/*
 * Callback that receives the observable that changed and an optional argument.
 */
package pdgf.util.io.messaging;

public interface MyObserver {
	public void update(MyObserverable o, Object arg);
}
