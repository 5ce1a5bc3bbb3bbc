/*
 * Processes pushed intents one at a time on a worker thread, routing each by its message extra.
 * "Revoke" and "ReverseIdentifyConsumed" go to the asset manager's misc handler, while other
 * messages become push messages only when they carry an asset token. The receiver's wake lock is
 * released in a finally block, even when handling throws.
 */
package com.lanratec.eid.sdk.backend.gcm;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;

import com.lanratec.eid.sdk.backend.assets.PushMessage;
import com.lanratec.eid.sdk.backend.base.CoreApplication;
import com.lanratec.eid.sdk.backend.utils.Loggable;
import com.lanratec.eid.sdk.utils.BackendLogger;

public class GcmIntentService extends IntentService implements Loggable {
    public static final String TAG = GcmIntentService.class.getSimpleName();

    @Override
    public String getLogTag() {
        return this.getClass().getSimpleName();
    }

    public GcmIntentService() {
        // The name is given to the IntentService worker thread that runs onHandleIntent.
        super("GcmIntentServiceWorkerThread");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        BackendLogger.INSTANCE.d("onHandleIntent(" + intent + ")");
        BackendLogger.INSTANCE.d("Intent Message " + intent.getStringExtra(PushMessage.GCM_KEY_MESSAGE));

        try {
            String msg = intent.getStringExtra(PushMessage.GCM_KEY_MESSAGE);
            // A null or missing message lands in this branch, so it is dropped unless an asset
            // token is present.
            if (!"Revoke".equals(msg) &&
                    !"ReverseIdentifyConsumed".equals(msg)) {
                // Only messages carrying an asset become push messages
                if (hasAssetExtra(intent)) {
                    coreApplication().getAssetManager().createPushMessage(intent, this.getApplicationContext(), Activity.class);
                }
            } else {
                coreApplication().getAssetManager().handleMiscPush(intent, this.getApplicationContext());
            }
        } finally {
            // Release the power lock, so phone can get back to sleep.
            if (intent != null)
                GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private static boolean hasAssetExtra(Intent intent) {
        // Only the key's presence is checked, so a null value under it still counts.
        if (intent == null || !intent.hasExtra(PushMessage.GCM_KEY_ASSET_TOKEN)) {
            return false;
        }
        return true;

    }

    private CoreApplication coreApplication() {
        // Throws ClassCastException if the application is not a CoreApplication.
        return (CoreApplication) getApplication();
    }
}
