package com.lanratec.eid.sdk.backend.channels;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;

/**
 * Turns network callbacks into broadcasts on one action; receivers tell gain from loss only by the
 * boolean "noConnectivity" extra.
 */
final class NetworkStateReceiver$1 extends ConnectivityManager.NetworkCallback {
    private Context context;
    private NetworkStateReceiver receiver;

    NetworkStateReceiver$1(NetworkStateReceiver receiver, Context context) {
        this.receiver = receiver;
        this.context = context;
    }

    @Override
    public final void onAvailable(Network network) {
        // False marks an available network, reusing the key of the platform's noConnectivity
        // extra.
        Intent localNetworkAvailable = new Intent("com.example.CONNECTIVITY_ACTION_LOLLIPOP");
        localNetworkAvailable.putExtra("noConnectivity", false);
        this.context.sendBroadcast(localNetworkAvailable);
    }

    @Override
    public final void onLost(Network network) {
        // Sent for each lost network, even if another one is still connected.
        Intent localNetworkAvailable = new Intent("com.example.CONNECTIVITY_ACTION_LOLLIPOP");
        localNetworkAvailable.putExtra("noConnectivity", true);
        this.context.sendBroadcast(localNetworkAvailable);
    }
}
