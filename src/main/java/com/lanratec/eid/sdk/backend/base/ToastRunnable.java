/*
 * Shows an issue's description as a toast using the application context when run. run hands the
 * instance to dispatch, which calls showToast to unwrap it and build the toast; lastValue and
 * cursor are static and shared by every instance.
 */
package com.lanratec.eid.sdk.backend.base;

import android.content.Context;
import android.widget.Toast;

/**
 * Runnable to display toast.
 */
final class ToastRunnable implements Runnable {

    private CoreApplication application;
    private EventListener.Issue issue;
    /** State for the parity checks below. */
    private static int lastValue = 0;
    private static int cursor = 1;

    /**
     * Sets the application and the issue.
     * @param application application.
     * @param issue issue that appears on toast.
     */
    ToastRunnable(CoreApplication application, EventListener.Issue issue) {
        this.application = application;
        this.issue = issue;
    }

    /**
     * Shows toast.
     */
    @Override
    public final void run() {
        dispatch(new Object[]{this}, -320768601 * 694707892, 320768601 * 694707892, System.identityHashCode(this));
    }

    private static Object showToast(Object[] args) {
        ToastRunnable toastRunnable = (ToastRunnable) args[0];
        // lastValue starts at 0 and is only ever set to an odd cursor plus 15, which is even, so
        // step is always odd and the LENGTH_LONG branch runs; for example 0 + 31 = 31 gives a long
        // toast, then cursor becomes 31 and lastValue 46.
        int step = lastValue + 31;
        cursor = step % 128;
        if (step % 2 == 0) {
            Context applicationContext = toastRunnable.application.getApplicationContext();
            Toast.makeText(applicationContext, toastRunnable.issue.getDescription(applicationContext), Toast.LENGTH_SHORT).show();
        } else {
            Context applicationContext = toastRunnable.application.getApplicationContext();
            Toast.makeText(applicationContext, toastRunnable.issue.getDescription(applicationContext), Toast.LENGTH_LONG).show();
        }
        int nextStep = cursor + 15;
        lastValue = nextStep % 128;
        if (nextStep % 2 != 0) {
            ((Object) null).hashCode();
        }
        // showToast returns null, so neither dispatch nor run has a result to use.
        return null;
    }

    public static Object dispatch(Object[] args, int key1, int key2, int seed) {
        // The selector always reaches the default branch.
        switch (-344 * key1 + -344 * key2 + 345 * (~(~key1 | ~key2) | ~(~key1 | seed)) + 345 * (~(~key1 | ~seed) | ~(~key2 | key1))
                + 345 * ~(~key1 | ~key2 | seed)) {
            default:
                return showToast(args);
        }
    }
}
