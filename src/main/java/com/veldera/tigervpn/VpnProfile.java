/*
 * Holds one profile's connection settings and converts it to and from a JSONObject, the form in
 * which ProfileManager stores it. The constructor assigns a random UUID, and fromJson replaces it
 * with the stored value, so a profile keeps its identity across a save and a reload.
 */
package com.veldera.tigervpn;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A VPN profile imported from a config: what the engine needs to reach the server.
 */
public class VpnProfile {
    public String mName;
    private UUID mUuid;
    public String mServerName;
    public int mServerPort;
    public boolean mUseUdp;
    public String mCaFilename;
    public String mUsername;
    public String mPassword;

    public VpnProfile(String name) {
        mName = name;
        mUuid = UUID.randomUUID();
    }

    public UUID getUUID() {
        return mUuid;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("name", mName).put("uuid", mUuid.toString())
                .put("server", mServerName).put("port", mServerPort).put("udp", mUseUdp)
                .put("ca", mCaFilename).put("username", mUsername).put("password", mPassword);
    }

    public static VpnProfile fromJson(JSONObject json) {
        VpnProfile profile = new VpnProfile(json.optString("name", null));
        // UUID.fromString throws IllegalArgumentException when "uuid" is missing or is not a UUID,
        // and nothing here catches it.
        profile.mUuid = UUID.fromString(json.optString("uuid"));
        profile.mServerName = json.optString("server", null);
        // A missing port gives 0 and a missing udp gives false. The string fields, by contrast,
        // stay null when their keys are absent.
        profile.mServerPort = json.optInt("port");
        profile.mUseUdp = json.optBoolean("udp");
        profile.mCaFilename = json.optString("ca", null);
        profile.mUsername = json.optString("username", null);
        profile.mPassword = json.optString("password", null);
        return profile;
    }
}
