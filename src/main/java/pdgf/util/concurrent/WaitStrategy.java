/*
 * Controls how threads wait, in two ways. doWait is a single backoff step whose countdown the
 * caller passes back each time, as BoundedConcurrentLinkedQueue does. The other methods coordinate
 * one slot through a shared Sequence, which initialize must supply together with a step.
 * waitForPut returns when the sequence equals seq and the slot is empty, and waitForTake when it
 * equals seq and the slot is full. notifyTakeWaiters marks the slot full; notifyPutWaiters marks
 * it empty and advances the sequence by the step.
 */
package pdgf.util.concurrent;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantLock;

public interface WaitStrategy {
	/**
	 * Starting countdown that the queue passes to doWait.
	 */
	final int DEFAULT_SPIN_TRIES = 100;

	void initialize(Sequence s, long addDeletaOnNotifyPutWaiters);

	void waitForPut(long seq) throws InterruptedException;

	void waitForTake(long seq) throws InterruptedException;

	public void notifyTakeWaiters();

	public void notifyPutWaiters();

	public int doWait(int counter);

	public static class YieldingWaitStrategy implements WaitStrategy {
		private static final int SPIN_TRIES = 100;
		private AtomicBoolean full = new AtomicBoolean(false);
		private Sequence bucketIndex;
		private long addDeletaOnNotifyPutWaiters;

		public YieldingWaitStrategy() {
		}

		@Override
		public void initialize(Sequence s, long addDeletaOnNotifyPutWaiters) {
			this.bucketIndex = s;
			this.addDeletaOnNotifyPutWaiters = addDeletaOnNotifyPutWaiters;
		}

		@Override
		public void waitForPut(long seq) throws InterruptedException {
			int counter = SPIN_TRIES;

			// Does not check interrupts, so it returns only when the sequence reaches seq and the
			// slot is empty.
			while (seq != this.bucketIndex.get() || full.get()) {
				counter = doWait(counter);
			}
		}

		/**
		 * Each call decrements without pausing until the counter reaches 0; from then on it stays
		 * at 0 and every call yields.
		 */
		public int doWait(int counter) {
			if (0 == counter) {
				Thread.yield();
			} else {
				--counter;
			}
			return counter;
		}

		@Override
		public void waitForTake(long seq) throws InterruptedException {
			int counter = SPIN_TRIES;

			while (seq != this.bucketIndex.get() || !full.get()) {
				counter = doWait(counter);
			}
		}

		@Override
		public void notifyTakeWaiters() {
			full.set(true);
		}

		@Override
		public void notifyPutWaiters() {
			// Clears the flag before advancing the sequence, so the putter whose seq now matches
			// already sees an empty slot.
			full.set(false);
			this.bucketIndex.addAndGet(this.addDeletaOnNotifyPutWaiters);
		}
	}

	public static class ParkWaitStrategy implements WaitStrategy {
		private static final int SPIN_TRIES = 200;
		private AtomicBoolean full = new AtomicBoolean(false);
		private Sequence bucketIndex;
		private long addDeletaOnNotifyPutWaiters;

		public ParkWaitStrategy() {
		}

		@Override
		public void initialize(Sequence s, long addDeletaOnNotifyPutWaiters) {
			this.bucketIndex = s;
			this.addDeletaOnNotifyPutWaiters = addDeletaOnNotifyPutWaiters;
		}

		@Override
		public void waitForPut(long seq) throws InterruptedException {
			int counter = SPIN_TRIES;

			while (seq != this.bucketIndex.get() || full.get()) {
				counter = doWait(counter);
			}
		}

		/**
		 * From 200 there are three phases: 100 calls that only decrement (200 to 101), 100 that
		 * also yield (100 to 1), then a 1 ns park on every call. The queue starts at 100, so it
		 * begins in the yield phase.
		 */
		public int doWait(int counter) {
			if (counter > 100) {
				--counter;
			} else if (counter > 0) {
				--counter;
				Thread.yield();
			} else {
				LockSupport.parkNanos(1L);
			}
			return counter;
		}

		@Override
		public void waitForTake(long seq) throws InterruptedException {
			int counter = SPIN_TRIES;

			while (seq != this.bucketIndex.get() || !full.get()) {
				counter = doWait(counter);
			}
		}

		@Override
		public void notifyTakeWaiters() {
			full.set(true);
		}

		@Override
		public void notifyPutWaiters() {
			full.set(false);
			this.bucketIndex.addAndGet(this.addDeletaOnNotifyPutWaiters);
		}
	}

	public static class SleepingWaitStrategy implements WaitStrategy {
		private static final int SPIN_TRIES = 200;
		private AtomicBoolean full = new AtomicBoolean(false);
		private Sequence bucketIndex;
		private long addDeletaOnNotifyPutWaiters;

		public SleepingWaitStrategy() {
		}

		@Override
		public void initialize(Sequence s, long addDeletaOnNotifyPutWaiters) {
			this.bucketIndex = s;
			this.addDeletaOnNotifyPutWaiters = addDeletaOnNotifyPutWaiters;
		}

		@Override
		public void waitForPut(long seq) throws InterruptedException {
			int counter = SPIN_TRIES;

			// Checks the flag before every pause, so an interrupt that lands during doWait's sleep
			// ends the wait on the next pass.
			while (seq != this.bucketIndex.get() || full.get()) {
				if (Thread.currentThread().isInterrupted()) {
					throw new InterruptedException();
				}
				counter = doWait(counter);
			}
		}

		/**
		 * Same phases as the parking strategy, but the last phase sleeps 1 ms per call.
		 */
		public int doWait(int counter) {
			if (counter > 100) {
				--counter;
			} else if (counter > 0) {
				--counter;
				Thread.yield();
			} else {
				// Interruption during the sleep restores the interrupt flag, so callers polling it
				// can stop waiting.
				try {
					Thread.sleep(1L);
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
				}
			}
			return counter;
		}

		@Override
		public void waitForTake(long seq) throws InterruptedException {
			int counter = SPIN_TRIES;

			while (seq != this.bucketIndex.get() || !full.get()) {
				if (Thread.currentThread().isInterrupted()) {
					throw new InterruptedException();
				}
				counter = doWait(counter);
			}
		}

		@Override
		public void notifyTakeWaiters() {
			full.set(true);
		}

		@Override
		public void notifyPutWaiters() {
			full.set(false);
			this.bucketIndex.addAndGet(this.addDeletaOnNotifyPutWaiters);
		}
	}

	public static class LockingWaitStrategy implements WaitStrategy {
		private ReentrantLock lock = new ReentrantLock();
		private Condition isEmpty = lock.newCondition();
		private Condition isFull = lock.newCondition();
		/**
		 * A plain boolean, because every read and write happens while the lock is held.
		 */
		private boolean full = false;
		private long addDeletaOnNotifyPutWaiters;
		private Sequence bucketIndex;

		public LockingWaitStrategy() {
		}

		@Override
		public void initialize(Sequence s, long addDeletaOnNotifyPutWaiters) {
			this.bucketIndex = s;
			this.addDeletaOnNotifyPutWaiters = addDeletaOnNotifyPutWaiters;
		}

		@Override
		public void waitForPut(long seq) throws InterruptedException {
			final Lock lock = this.lock;
			lock.lock();
			try {
				// signalAll wakes every putter, but only the one whose seq matches may go on; the
				// loop also covers spurious wake-ups.
				while (seq != this.bucketIndex.get() || full) {
					isEmpty.await();
				}
			} finally {
				lock.unlock();
			}
		}

		/**
		 * This strategy waits only on its conditions, so a BoundedConcurrentLinkedQueue using it
		 * throws this exception as soon as put or take has to wait.
		 */
		public int doWait(int counter) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void waitForTake(long seq) throws InterruptedException {
			final Lock lock = this.lock;
			lock.lock();
			try {
				while (seq != this.bucketIndex.get() || !full) {
					isFull.await();
				}
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void notifyTakeWaiters() {
			lock.lock();
			try {
				full = true;
				isFull.signalAll();
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void notifyPutWaiters() {
			lock.lock();
			try {
				// Both the sequence and the flag change under the lock before the signal, so a
				// woken waiter sees both when it rechecks.
				this.bucketIndex.addAndGet(this.addDeletaOnNotifyPutWaiters);
				full = false;
				isEmpty.signalAll();
			} finally {
				lock.unlock();
			}
		}

	}
}
