/*
 * Stores each VpnProfile as a JSON string under its UUID in the vpn_profiles preferences, and
 * keeps the connected profile's UUID under one extra key in the same file. get rebuilds a profile
 * from its JSON and returns null when none is stored or the JSON cannot be parsed. Most methods
 * are static; saveProfile needs the instance from getInstance.
 */
package com.veldera.tigervpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.veldera.tigervpn.VpnProfile;
import com.veldera.tigervpn.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The imported profiles, kept across restarts in their own preferences file, and which one is
 * connected.
 */
public class ProfileManager {
    private static final String PREFS = "vpn_profiles";
    /**
     * This key shares the file with the profiles, whose keys are UUID strings, so it never matches
     * one of them.
     */
    private static final String CONNECTED = "connected_profile";
    private static ProfileManager instance;

    public static ProfileManager getInstance(Context context) {
        if (instance == null) instance = new ProfileManager();
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static VpnProfile get(Context context, String uuid) {
        String json = prefs(context).getString(uuid, null);
        // An unknown UUID returns null without any parsing.
        if (json == null) return null;
        try {
            return VpnProfile.fromJson(new JSONObject(json));
        } catch (JSONException e) {
            Log.printStackTrace(e);
            return null;
        }
    }

    public void saveProfile(Context context, VpnProfile profile) {
        try {
            // commit writes to disk before returning, and its result is ignored. The two
            // connected-profile calls below use apply, which returns before the write.
            prefs(context).edit().putString(profile.getUUID().toString(), profile.toJson().toString()).commit();
        } catch (JSONException e) {
            Log.printStackTrace(e);
        }
    }

    public static void setConnectedVpnProfile(Context context, VpnProfile profile) {
        // Stores only the UUID. get with that UUID fetches the profile itself, provided it was
        // saved first.
        prefs(context).edit().putString(CONNECTED, profile.getUUID().toString()).apply();
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        prefs(context).edit().remove(CONNECTED).apply();
    }
}
