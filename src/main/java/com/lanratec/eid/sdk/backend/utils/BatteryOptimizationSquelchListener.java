/*
 * Forwards the dialog's "Do not show again" click to the listener's onBatteryOptimizationSquelched
 * callback and does nothing when no listener was given; the dialog and button arguments are not
 * used.
 */
package com.lanratec.eid.sdk.backend.utils;

import android.content.DialogInterface;

/**
 * Handles "Do not show again". Nothing is stored here; remembering the choice is up to the
 * listener.
 */
final class BatteryOptimizationSquelchListener implements DialogInterface.OnClickListener {

    private BatteryOptimizationUtil.OnBatteryOptimizationCompleted listener;

    BatteryOptimizationSquelchListener(BatteryOptimizationUtil.OnBatteryOptimizationCompleted callbackListener) {
        this.listener = callbackListener;
    }

    public final void onClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onBatteryOptimizationSquelched();
        }
    }
}
