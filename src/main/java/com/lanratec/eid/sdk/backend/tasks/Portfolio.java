/*
 * Weak references let callers' subscriptions be garbage-collected; unsubscribe and resubscribe
 * forward to each one still alive, and clean prunes the dead entries.
 */
package com.lanratec.eid.sdk.backend.tasks;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds weak references to subscriptions and unsubscribes, resubscribes or prunes them together.
 */
public final class Portfolio {

    /**
     * Collected entries stay in this list until clean runs, so it can grow across many adds.
     */
    private List<WeakReference<Subscription>> mSubscriptions = new LinkedList<>();

    public final void add(Subscription subscription) {
        // Duplicates aren't checked, so adding one subscription twice makes it receive each call
        // twice.
        mSubscriptions.add(new WeakReference<>(subscription));
    }

    public final void unsubscribe() {
        Iterator<WeakReference<Subscription>> it = mSubscriptions.iterator();
        while (it.hasNext()) {
            // get() returns null once the subscription was collected; such entries are skipped but
            // not removed.
            Subscription subscription = it.next().get();
            if (subscription != null) {
                subscription.unsubscribe();
            }
        }
    }

    public final void resubscribe() {
        Iterator<WeakReference<Subscription>> it = mSubscriptions.iterator();
        while (it.hasNext()) {
            Subscription subscription = it.next().get();
            if (subscription != null) {
                subscription.resubscribe();
            }
        }
    }

    /**
     * Removes references whose subscription has been collected.
     *
     * @return the number of removed references
     */
    public final int clean() {
        int removed = 0;
        Iterator<WeakReference<Subscription>> it = mSubscriptions.iterator();
        while (it.hasNext()) {
            if (it.next().get() != null) {
                continue;
            }
            // Removing through the iterator avoids the ConcurrentModificationException that a
            // direct list removal would raise mid-loop.
            it.remove();
            removed++;
        }
        return removed;
    }
}
