/*
 * Defines a long counter with two implementations. AtomicLongSequence gets every operation from
 * AtomicLong and adds only padding fields. LongSequence keeps its value in the middle of a
 * 15-element long array and reaches it through sun.misc.Unsafe at a byte offset computed once per
 * class. The value therefore has seven unused longs on each side. Its arithmetic is a
 * compare-and-swap retry loop over a volatile read.
 */
package pdgf.util.concurrent;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.concurrent.atomic.AtomicLong;

import sun.misc.Unsafe;

public interface Sequence {

    void set(long val);

    long get();

    long addAndGet(long delta);

    long getAndIncrement();

    static class AtomicLongSequence extends AtomicLong implements Sequence {
        /** Prevent false cache line sharing */
        @SuppressWarnings("unused")
        private long p1, p2, p3, p4, p5;
        @SuppressWarnings("unused")
        private long p6 = 7L;

        public long sumPaddingToPreventOptimisation() {
            return p1 + p2 + p3 + p4 + p5 + p6;
        }
    }

    static class LongSequence implements Sequence {

        private static final Unsafe THE_UNSAFE;
        private static final long valueOffset;

        static {
            try {
                // The instance is read from the static field theUnsafe by reflection; any failure
                // aborts class initialisation with a RuntimeException.
                PrivilegedExceptionAction<Unsafe> action = new PrivilegedExceptionAction<Unsafe>() {
                    public Unsafe run() throws Exception {
                        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
                        theUnsafe.setAccessible(true);
                        return (Unsafe) theUnsafe.get(null);
                    }
                };

                THE_UNSAFE = AccessController.doPrivileged(action);
            } catch (Exception e) {
                throw new RuntimeException("Unable to load unsafe", e);
            }

            // Byte offset of element 7; for example, with a base of 16 and a scale of 8 the value
            // sits at 16 + 8 * 7 = 72.
            int base = THE_UNSAFE.arrayBaseOffset(long[].class);
            int scale = THE_UNSAFE.arrayIndexScale(long[].class);

            // the value lives in the middle element of paddedValue,
            // surrounded by padding on both sides
            valueOffset = base + scale * 7;
        }

        /**
         * Only index 7 is ever read or written.
         */
        private final long[] paddedValue = new long[15];

        public LongSequence() {
            // putOrderedLong is a lazy store, like AtomicLong.lazySet, and set uses it too.
            setOrdered(0L);
        }

        public LongSequence(final long initialValue) {
            setOrdered(initialValue);
        }

        public long get() {
            // volatile read
            return THE_UNSAFE.getLongVolatile(paddedValue, valueOffset);
        }

        public void set(final long newValue) {
            THE_UNSAFE.putOrderedLong(paddedValue, valueOffset, newValue);
        }

        private void setOrdered(long ordered) {
            THE_UNSAFE.putOrderedLong(paddedValue, valueOffset, ordered);
        }

        public boolean compareAndSet(final long expect, final long update) {
            return THE_UNSAFE.compareAndSwapLong(this.paddedValue, valueOffset,
                    expect, update);
        }

        public String toString() {
            return Long.toString(get());
        }

        public long incrementAndGet() {
            return addAndGet(1L);
        }

        /**
         * Retries until no other thread changed the value between the read and the swap; overflow
         * wraps. For example, from 5 with an increment of 3 it swaps 5 for 8 and returns 8.
         */
        public long addAndGet(final long increment) {
            long currentValue, newValue;
            do {
                currentValue = get();
                newValue = currentValue + increment;
            } while (!compareAndSet(currentValue, newValue));

            return newValue;
        }

        /**
         * Same loop, but returns the value read before the increment: from 5 it stores 6 and
         * returns 5.
         */
        public long getAndIncrement() {
            long current, next;
            do {
                current = get();
                next = current + 1L;
            } while (!compareAndSet(current, next));

            return current;
        }
    }

}
