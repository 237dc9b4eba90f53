/*
 * Holds one receiver for the clock, date and time-zone broadcasts. Register and unregister are
 * guarded by a flag, so a repeated call does nothing, and each broadcast is forwarded to the
 * single current listener.
 */
package com.veldera.tigervpn.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener when the device's clock, date or time zone is changed.
 */
public class TimeChangeReceiver extends BroadcastReceiver {
    private static TimeChangeReceiver instance;

    public interface TimeChangeListener {
        void onTimeChange();
    }

    private Context context;
    private TimeChangeListener listener;
    /**
     * Tracks registration, since unregisterReceiver throws on a receiver that is not registered.
     */
    private boolean registered;

    public static TimeChangeReceiver getInstance(Context context) {
        if (instance == null) instance = new TimeChangeReceiver();
        // The context is replaced only while unregistered, so unregister uses the context the
        // receiver was registered on.
        if (!instance.registered) instance.context = context.getApplicationContext();
        return instance;
    }

    public void register() {
        if (registered) return;
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        context.registerReceiver(this, filter);
        registered = true;
    }

    public void unregister() {
        if (!registered) return;
        context.unregisterReceiver(this);
        registered = false;
    }

    public void setListener(TimeChangeListener listener) {
        // Replaces any previous listener; null silences the callbacks.
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) listener.onTimeChange();
    }
}
