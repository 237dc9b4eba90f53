/*
 * Keeps one receiver registered on the application context for connectivity broadcasts.
 * setListener swaps in the single listener and reports the current state at once, and each
 * broadcast reports it again through notifyListener.
 */
package com.veldera.tigervpn.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells the screen in front whether the device is online: at once when it registers, and again on
 * every connectivity change.
 */
public class NetworkDetector extends BroadcastReceiver {
    private static NetworkDetector instance;
    private Context context;
    private NetworkStatus listener;

    public static NetworkDetector getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Compares against the application context, so calls from different activities share one
        // registration instead of registering again.
        if (instance == null || instance.context != app) {
            instance = new NetworkDetector();
            instance.context = app;
            app.registerReceiver(instance, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        return instance;
    }

    public void setListener(NetworkStatus listener) {
        this.listener = listener;
        notifyListener();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        notifyListener();
    }

    private void notifyListener() {
        // Nothing to report until a listener is set.
        if (listener == null) return;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            // getTypeName gives the network kind, such as "WIFI" or "MOBILE".
            listener.isOnline(info.getTypeName());
        } else {
            listener.isOffline();
        }
    }
}
