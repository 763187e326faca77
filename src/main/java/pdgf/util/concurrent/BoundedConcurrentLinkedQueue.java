/*
 * Adds blocking put and take to a ConcurrentLinkedQueue, with a capacity enforced by a separate
 * AtomicInteger count. Both methods retry in a loop, pausing through the WaitStrategy's doWait
 * with a countdown that starts at DEFAULT_SPIN_TRIES. Both throw InterruptedException once the
 * thread's interrupt flag is set. Only put and take adjust the count, so the inherited offer and
 * poll leave it unchanged. The timed, draining and remaining-capacity BlockingQueue methods throw
 * UnsupportedOperationException.
 */
package pdgf.util.concurrent;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class BoundedConcurrentLinkedQueue<E> extends ConcurrentLinkedQueue<E>
		implements BlockingQueue<E> {
	private final int capacity;
	private AtomicInteger size = new AtomicInteger(0);
	private WaitStrategy w;

	public BoundedConcurrentLinkedQueue(final int capacity,
			final WaitStrategy w) {
		this.capacity = capacity;
		this.w = w;
	}

	@Override
	public String toString() {
		return "capacity: " + this.capacity + " WaitStrat: "
				+ w.getClass().getName();
	}

	@Override
	public void put(final E event) throws InterruptedException {
		int couter = WaitStrategy.DEFAULT_SPIN_TRIES;
		// ConcurrentLinkedQueue.offer returns true for any non-null element, so in practice the
		// loop waits only on the count.
		while (this.size.get() >= this.capacity || !offer(event)) {
			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedException();
			}
			couter = w.doWait(couter);
		}
		this.size.incrementAndGet();
	}

	@Override
	public E take() throws InterruptedException {
		int couter = WaitStrategy.DEFAULT_SPIN_TRIES;
		E result;
		while ((result = poll()) == null) {
			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedException();
			}
			couter = w.doWait(couter);
		}
		// The count drops only after poll has actually removed an element.
		this.size.decrementAndGet();
		return result;
	}

	@Override
	public int drainTo(Collection<? super E> collection) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int drainTo(Collection<? super E> collection, int maxElements) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean offer(E e, long timeout, TimeUnit unit)
			throws InterruptedException {
		throw new UnsupportedOperationException();
	}

	@Override
	public E poll(long timeout, TimeUnit unit) throws InterruptedException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int remainingCapacity() {
		throw new UnsupportedOperationException();
	}
}
