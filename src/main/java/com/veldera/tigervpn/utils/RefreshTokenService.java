package com.veldera.tigervpn.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by RefreshTokenReceiver: asks for a new API token (NetworkUtils stores it) and stops.
 */
public class RefreshTokenService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NetworkUtils.getNetworkUtils(this).AlarmRefresh(this);
        // Stops only if no newer start request has arrived since.
        stopSelf(startId);
        // Not restarted if the system kills it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
