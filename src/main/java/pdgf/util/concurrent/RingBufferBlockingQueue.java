/*
 * Each put draws a unique number from putSeq, waits on the slot's WaitStrategy until that slot may
 * take this number, stores the element and wakes takers. Each take mirrors this with takeSeq: it
 * waits, reads the slot, clears it and wakes putters. Producers and consumers share the buffer and
 * the slot strategies but no lock; all blocking and hand-over between threads goes through the
 * WaitStrategy calls.
 */
package pdgf.util.concurrent;

import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Bounded queue on a ring of slots. Put number s and take number s meet in slot s % capacity;
 * each slot has its own WaitStrategy whose sequence moves on by capacity once the slot is emptied.
 * Only put and take are supported.
 */
public class RingBufferBlockingQueue<E> extends AbstractQueue<E> implements BlockingQueue<E> {

    private final int capacity;
    private final String name;
    private final Object[] buffer;
    private final WaitStrategy[] slots;
    private final Sequence putSeq;
    private final Sequence takeSeq;

    public RingBufferBlockingQueue(int capacity, Class<? extends WaitStrategy> waitStrategy,
            Class<? extends Sequence> sequence, String name) {
        this.capacity = capacity;
        this.name = name;
        this.buffer = new Object[capacity];
        this.slots = new WaitStrategy[capacity];
        try {
            for (int i = 0; i < capacity; i++) {
                Sequence s = sequence.getDeclaredConstructor().newInstance();
                // Slot i's sequence starts at i, the first put number that maps to slot i.
                s.set(i);
                slots[i] = waitStrategy.getDeclaredConstructor().newInstance();
                slots[i].initialize(s, capacity);
            }
            putSeq = sequence.getDeclaredConstructor().newInstance();
            takeSeq = sequence.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + waitStrategy + " or " + sequence, e);
        }
    }

    @Override
    public void put(E e) throws InterruptedException {
        long s = putSeq.getAndIncrement();
        // With capacity 4, put number 6 and take number 6 both land in slot 2.
        int i = (int) (s % capacity);
        slots[i].waitForPut(s);
        // The element is stored only after waitForPut returns and before takers are notified, so a
        // woken taker never reads a slot that has not been filled yet.
        buffer[i] = e;
        slots[i].notifyTakeWaiters();
    }

    @Override
    @SuppressWarnings("unchecked")
    public E take() throws InterruptedException {
        long s = takeSeq.getAndIncrement();
        int i = (int) (s % capacity);
        slots[i].waitForTake(s);
        E e = (E) buffer[i];
        // Clearing the slot before notifyPutWaiters drops the queue's reference to the taken
        // element. If the slot were cleared after the notify, a woken putter's new element could
        // be wiped out.
        buffer[i] = null;
        slots[i].notifyPutWaiters();
        return e;
    }

    @Override
    public String toString() {
        // All slots use one strategy class, so the first slot names it.
        return (name == null ? "" : name + " ") + "capacity: " + capacity + " WaitStrat: " + slots[0].getClass().getName();
    }

    /**
     * AbstractQueue.add and addAll call offer, so they throw as well.
     */
    @Override
    public boolean offer(E e) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean offer(E e, long timeout, TimeUnit unit) {
        throw new UnsupportedOperationException();
    }

    @Override
    public E poll() {
        throw new UnsupportedOperationException();
    }

    @Override
    public E poll(long timeout, TimeUnit unit) {
        throw new UnsupportedOperationException();
    }

    @Override
    public E peek() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int remainingCapacity() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int drainTo(Collection<? super E> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int drainTo(Collection<? super E> c, int maxElements) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator<E> iterator() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int size() {
        throw new UnsupportedOperationException();
    }
}
