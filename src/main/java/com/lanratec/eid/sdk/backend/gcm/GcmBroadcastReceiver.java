package com.lanratec.eid.sdk.backend.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.lanratec.eid.sdk.backend.utils.Loggable;
import com.lanratec.eid.sdk.utils.BackendLogger;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver implements Loggable {

    @Override
    public String getLogTag() {
        return this.getClass().getSimpleName();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BackendLogger.INSTANCE.d("GcmBroadcastReceiver onReceive");

        // Explicitly specify that GcmIntentService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());

        // Start the service, keeping the device awake while it is launching.
        BackendLogger.INSTANCE.i("Received pending request notification");

        // The incoming intent itself is redirected to GcmIntentService, so the same object reaches
        // the service. The wake lock taken here stays held until the service passes that intent to
        // completeWakefulIntent.
        startWakefulService(context, (intent.setComponent(comp)));
    }

    /**
     * Fire-and-forget: nothing waits for or checks a reply to these broadcasts.
     */
    public static void ensureConnection(Context context) {
        // Send the GTalk and MCS heartbeat broadcasts
        context.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
        context.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
    }
}
