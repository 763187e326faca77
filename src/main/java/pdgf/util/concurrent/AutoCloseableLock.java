/*
 * Lets a Lock be held in a try-with-resources block: a locking method acquires the lock and
 * returns an AutoCloseable whose close() releases it. AutoCloseableLock wraps the lock once and
 * can be reused, and its static lock methods build a fresh wrapper per call.
 * DualUseAutoCloseableLock is itself a Lock that forwards every call to its delegate, and its
 * autoLock methods return one shared AutoUnlocker. In both, close() calls unlock() with no check,
 * so the calling thread must already hold the lock.
 */
package pdgf.util.concurrent;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AutoCloseableLock implements AutoCloseable {
	private Lock lock;

	public AutoCloseableLock(Lock l) {
		this.lock = l;
	}

	/**
	 * Does not acquire the lock, so call lock() or lockInterruptibly() before using the result as
	 * a resource.
	 */
	public static AutoCloseableLock instance(Lock l) {
		return new AutoCloseableLock(l);
	}

	public static AutoCloseableLock lock(Lock l) {
		AutoCloseableLock newLock = new AutoCloseableLock(l);
		l.lock();
		return newLock;
	}

	/**
	 * If the wait is interrupted, InterruptedException propagates with nothing held, so there is
	 * nothing to close.
	 */
	public static AutoCloseableLock lockInterruptibly(Lock l)
			throws InterruptedException {
		AutoCloseableLock newLock = new AutoCloseableLock(l);
		l.lockInterruptibly();
		return newLock;
	}

	public Lock getLock() {
		return this.lock;
	}

	public AutoCloseableLock lock() {
		this.lock.lock();
		return this;
	}

	public AutoCloseableLock lockInterruptibly() throws InterruptedException {
		this.lock.lockInterruptibly();
		return this;
	}

	@Override
	public void close() {
		this.lock.unlock();
	}

	public static class DualUseAutoCloseableLock implements Lock {
		Lock delegate;
		AutoUnlocker autoUnlocker;

		class AutoUnlocker implements AutoCloseable {
			private Lock lock;

			public AutoUnlocker(Lock l) {
				this.lock = l;
			}

			@Override
			public void close() {
				this.lock.unlock();
			}
		}

		public DualUseAutoCloseableLock(Lock l) {
			this.delegate = l;
			// The AutoUnlocker holds only the delegate, so this one instance serves every autoLock
			// caller and each close() releases one hold.
			this.autoUnlocker = new AutoUnlocker(l);
		}

		@Override
		public void lock() {
			this.delegate.lock();
		}

		@Override
		public void lockInterruptibly() throws InterruptedException {
			this.delegate.lockInterruptibly();
		}

		public AutoUnlocker autoLock() {
			this.delegate.lock();
			return autoUnlocker;
		}

		public AutoUnlocker autoLockInterruptibly() throws InterruptedException {
			this.delegate.lockInterruptibly();
			return autoUnlocker;
		}

		@Override
		public boolean tryLock() {
			return this.delegate.tryLock();
		}

		@Override
		public boolean tryLock(long time, TimeUnit unit)
				throws InterruptedException {
			return this.delegate.tryLock(time, unit);
		}

		@Override
		public void unlock() {
			this.delegate.unlock();
		}

		@Override
		public Condition newCondition() {
			return this.delegate.newCondition();
		}
	}

	/**
	 * Shows the three acquire-and-release styles on one ReentrantLock; each try block takes one
	 * hold and releases it.
	 */
	public static void main(String[] args) {
		Lock originalLock = new ReentrantLock();
		AutoCloseableLock autoLock = AutoCloseableLock.instance(originalLock);
		Condition c = autoLock.getLock().newCondition();
		c = autoLock.getLock().newCondition();
		DualUseAutoCloseableLock dualAutoLock = new DualUseAutoCloseableLock(
				originalLock);
		try (AutoCloseableLock l = autoLock.lock()) {
		}
		try (AutoCloseableLock l = AutoCloseableLock.lock(originalLock)) {
		}
		try (DualUseAutoCloseableLock.AutoUnlocker l = dualAutoLock.autoLock()) {
		}
	}
}
