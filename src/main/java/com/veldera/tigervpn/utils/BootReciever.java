/*
 * Starts BootActivity in a new task whenever a broadcast arrives and the autoconnect preference is
 * true; otherwise it does nothing.
 */
package com.veldera.tigervpn.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.veldera.tigervpn.Constants;

/**
 * Класс, отвечающий за реагирование
 * на включение телефона
 */
public class BootReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences mSharedPreferences = context.getSharedPreferences(Constants.SHARED_PREFS, Context.MODE_PRIVATE);
        if (mSharedPreferences.getBoolean(Constants.SHARED_PREFS_AUTOCONNECT, false)){
            // FLAG_ACTIVITY_NEW_TASK is needed because the receiver's context is not an activity.
            context.startActivity(new Intent(context, BootActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

}
