package com.veldera.tigervpn.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;

import com.veldera.tigervpn.R;
import com.veldera.tigervpn.core.ConnectionStatus;
import com.veldera.tigervpn.core.OpenVpnService;
import com.veldera.tigervpn.core.VpnStatus;

/**
 * Starts a saved profile: asks for the VPN permission when the system wants it, then starts the
 * engine. The asking activity forwards its results to onActivityResult.
 */
public class LaunchVPN {
    /**
     * Request code the asking activity must pass back to onActivityResult.
     */
    public static final int START_VPN_PROFILE = 70;
    public static final String EXTRA_PROFILE_UUID = "com.veldera.tigervpn.profileUUID";
    private static LaunchVPN instance;

    private Activity activity;
    private String profileUUID;

    public static LaunchVPN getInstance() {
        if (instance == null) instance = new LaunchVPN();
        return instance;
    }

    /**
     * @return true while the system asks the user for the VPN permission
     */
    public boolean startVPN(Activity activity, String profileUUID) {
        this.activity = activity;
        this.profileUUID = profileUUID;
        // prepare returns null once this app holds the VPN permission; otherwise an intent for the
        // system's prompt.
        Intent permission = VpnService.prepare(activity);
        if (permission != null) {
            activity.startActivityForResult(permission, START_VPN_PROFILE);
            return true;
        }
        // Permission already held: start at once as if the prompt had been approved.
        onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK);
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode) {
        // Ignores other request codes and any result after the activity was cleared.
        if (requestCode != START_VPN_PROFILE || activity == null) return;
        if (resultCode == Activity.RESULT_OK) {
            Intent intent = new Intent(activity, OpenVpnService.class);
            intent.putExtra(EXTRA_PROFILE_UUID, profileUUID);
            activity.startService(intent);
        } else {
            // A refused or cancelled prompt is reported as a VPN state, not an error.
            VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", R.string.state_user_vpn_permission_cancelled, ConnectionStatus.LEVEL_NOTCONNECTED);
        }
        // Releases the activity, so a repeated result does nothing and no screen is held.
        activity = null;
    }
}
