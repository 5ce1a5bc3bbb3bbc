/*
 * Hands one answer from the UI to a waiting processor thread through a single-count latch.
 * Whichever of set, reject or cancel runs first releases every getter; later calls still write
 * their fields.
 */
package com.lanratec.eid.sdk.backend.processors;

import java.util.concurrent.CountDownLatch;

/**
 * A value that a processor waits for while the user gives it: the UI sets it, rejects it with a
 * reason, or cancels it. Every getter blocks until one of the three happened; rejected means
 * cancelled, while a rejection reason comes with no value.
 */
public class Rejectable<V, R> {

    private final CountDownLatch done = new CountDownLatch(1);
    private volatile V value;
    private volatile R rejection;
    private volatile boolean cancelled;

    public void set(V value) {
        this.value = value;
        done.countDown();
    }

    public void reject(R reason) {
        this.rejection = reason;
        done.countDown();
    }

    public void cancel() {
        cancelled = true;
        done.countDown();
    }

    /**
     * Null unless set was called.
     */
    public V getValue() throws InterruptedException {
        done.await();
        return value;
    }

    public R getRejection() throws InterruptedException {
        done.await();
        return rejection;
    }

    public boolean isRejected() throws InterruptedException {
        done.await();
        // True only after cancel; reject alone leaves this false.
        return cancelled;
    }

    /** Selector 2 answers isRejected() of args[0]. */
    public static Object dispatch(Object[] args, int key1, int key2, int seed) {
        try {
            // The sum of key1 and key2 picks the operation: 1 and 1, for example, give 2, which is
            // isRejected; any other sum throws IllegalArgumentException.
            switch (key1 + key2) {
                case 2:
                    return ((Rejectable<?, ?>) args[0]).isRejected();
                default:
                    throw new IllegalArgumentException("No operation " + (key1 + key2));
            }
        } catch (InterruptedException e) {
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
