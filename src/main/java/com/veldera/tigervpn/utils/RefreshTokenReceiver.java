/*
 * Starts RefreshTokenService each time it receives a broadcast, passing along no extras from the
 * incoming intent.
 */
package com.veldera.tigervpn.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RefreshTokenReceiver extends BroadcastReceiver {
    public RefreshTokenReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, RefreshTokenService.class);
        context.startService(i);
        Log.d("started service from alarm receiver");
    }
}
