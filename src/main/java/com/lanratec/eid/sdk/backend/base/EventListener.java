package com.lanratec.eid.sdk.backend.base;

import android.content.Context;

/**
 * Interface EventListener.
 */
public interface EventListener {
    /**
     * Result codes for onEvent. An Issue also supplies a description built from a Context, which
     * ToastRunnable shows to the user.
     */
    public static final int HANDLED = 2;
    public static final int IGNORED = 0;
    public static final int NOTED = 1;

    /**
     * Interface Compromise.
     */
    public interface Compromise extends Event {
    }

    /**
     * Interface Event.
     */
    public interface Event {
    }

    /**
     * Interface Issue.
     */
    public interface Issue extends Event {
        /**
         * Gets the description.
         * @param context context.
         * @return description.
         */
        String getDescription(Context context);
    }

    /**
     * Listens events.
     * @param event event.
     */
    int onEvent(Event event);
}
