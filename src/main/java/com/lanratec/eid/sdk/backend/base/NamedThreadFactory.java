/*
 * Creates threads named from a fixed prefix plus a running count, for use wherever a ThreadFactory
 * is accepted. newThread passes itself and the runnable through dispatch to createThread, which
 * builds and names the thread.
 */
package com.lanratec.eid.sdk.backend.base;

import androidx.annotation.NonNull;

import java.util.concurrent.ThreadFactory;

/**
 * Thread factory with names.
 */
final class NamedThreadFactory implements ThreadFactory {

    private String namePrefix;
    private int threadCount;

    /** State for the parity checks below. */
    private static int cursor = 0;
    private static int nextCursor = 1;

    /**
     * Sets the name prefix.
     * @param namePrefix name prefix.
     */
    NamedThreadFactory(String namePrefix) {
        this.namePrefix = namePrefix;
        this.threadCount = 0;
    }

    /**
     * Creates a new thread.
     * @param r runnable.
     * @return thread.
     */
    @Override
    public final Thread newThread(@NonNull Runnable r) {
        // The key and identity-hash arguments only feed the switch selector in dispatch; the
        // returned thread is not started, so the caller must start it.
        return (Thread) dispatch(new Object[]{this, r}, -117369579 * -771143739, 117369579 * -771143739, System.identityHashCode(this));
    }

    private static Object createThread(Object[] args) {
        NamedThreadFactory namedThreadFactory = (NamedThreadFactory) args[0];
        Runnable runnable = (Runnable) args[1];
        // The count is raised before naming, so with prefix "bg" the first thread is "bg:1" and
        // the second "bg:2".
        namedThreadFactory.threadCount = namedThreadFactory.threadCount + 1;
        Thread thread = new Thread(runnable);
        thread.setName(namedThreadFactory.namePrefix + ":" + namedThreadFactory.threadCount);
        // cursor is never assigned in this class and stays 0, so step is always 23, which is odd
        // and leaves the branch below untaken.
        int step = cursor + 23;
        nextCursor = step % 128;
        if (step % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return thread;
    }

    public static Object dispatch(Object[] args, int key1, int key2, int seed) {
        // The selector always reaches the default branch.
        switch (302 * key1 + 603 * key2 + -602 * (key2 | ~(~key1 | ~seed)) + -301 * (~(~key1 | ~key2) | ~(~key1 | seed) | ~(~seed | key1 | key2))
                + 301 * ~(~seed | key2)) {
            default:
                return createThread(args);
        }
    }
}
