/*
 * Logs network gain and loss. register() first registers this receiver, not exported, for one
 * action, then a default-network callback that sends that action with "noConnectivity" false on
 * gain and true on loss; onReceive reads the extra back and logs it.
 */
package com.lanratec.eid.sdk.backend.channels;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;

import com.lanratec.eid.sdk.utils.BackendLogger;

/**
 * Follows the network: register() has the system's network callbacks broadcast gain and loss on
 * one action, which this receiver hears.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    public void register(final Context context) {
        // The receiver is registered before the callback so that the first broadcast, which may
        // come at once when a network is already available, is heard.
        context.registerReceiver(this, new IntentFilter("com.example.CONNECTIVITY_ACTION_LOLLIPOP"),
                Context.RECEIVER_NOT_EXPORTED);
        /*
         * Turns network callbacks into broadcasts on one action; receivers tell gain from loss only by the
         * boolean "noConnectivity" extra.
         */
        context.getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public final void onAvailable(Network network) {
                Intent localNetworkAvailable = new Intent("com.example.CONNECTIVITY_ACTION_LOLLIPOP");
                localNetworkAvailable.putExtra("noConnectivity", false);
                context.sendBroadcast(localNetworkAvailable);
            }

            @Override
            public final void onLost(Network network) {
                Intent localNetworkAvailable = new Intent("com.example.CONNECTIVITY_ACTION_LOLLIPOP");
                localNetworkAvailable.putExtra("noConnectivity", true);
                context.sendBroadcast(localNetworkAvailable);
            }
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without the extra counts as available, since the default is false.
        BackendLogger.INSTANCE.i("Network " + (intent.getBooleanExtra("noConnectivity", false) ? "lost" : "available"));
    }
}
