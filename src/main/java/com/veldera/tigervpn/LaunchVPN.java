/*
 * A thin activity that passes the shortcut's profile UUID to the utils.LaunchVPN singleton and
 * relays to it the result of any activity started along the way.
 */
package com.veldera.tigervpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starts the profile named by the shortcut extra (BootActivity uses it), through
 * utils.LaunchVPN, and closes.
 */
public class LaunchVPN extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uuid = getIntent().getStringExtra("com.veldera.tigervpn.shortcutProfileUUID");
        // If startVPN returns false, the activity closes at once. Otherwise it stays open so that
        // onActivityResult can hand the result on and then finish.
        if (!com.veldera.tigervpn.utils.LaunchVPN.getInstance().startVPN(this, uuid)) finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request and result codes are passed on; the data intent is not.
        com.veldera.tigervpn.utils.LaunchVPN.getInstance().onActivityResult(requestCode, resultCode);
        finish();
    }
}
