/*
 * Runs when the dialog's accept button is pressed: it calls the optional listener's accept
 * callback and then starts the activity named by the stored component from the given Activity.
 */
package com.lanratec.eid.sdk.backend.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * OK button handler: notifies the listener, if any, then opens the stored component.
 */
final class BatteryOptimizationAcceptListener implements DialogInterface.OnClickListener {

    /**
     * May be null, in which case only the launch happens.
     */
    private BatteryOptimizationUtil.OnBatteryOptimizationCompleted listener;

    private ComponentName component;

    private Activity activity;

    BatteryOptimizationAcceptListener(BatteryOptimizationUtil.OnBatteryOptimizationCompleted callbackListener,
            ComponentName componentName, Activity activity) {
        this.listener = callbackListener;
        this.component = componentName;
        this.activity = activity;
    }

    /**
     * The listener hears of acceptance before the launch, so it has already been called if
     * startActivity throws.
     */
    public final void onClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onBatteryOptimizationAccepted();
        }
        // An explicit intent with only a component and no action or extras; startActivity throws
        // ActivityNotFoundException if that component cannot be found.
        Intent intent = new Intent();
        intent.setComponent(component);
        activity.startActivity(intent);
    }
}
