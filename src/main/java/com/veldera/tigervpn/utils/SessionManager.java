package com.veldera.tigervpn.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.veldera.tigervpn.Constants;
import com.veldera.tigervpn.datasets.Server;
import com.veldera.tigervpn.datasets.Setting;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in session and the app's settings. Both live in Constants.SHARED_PREFS, under the
 * keys that the older classes (BootActivity, NetworkUtils, SubmitBugActivity) read, so one login
 * serves both generations.
 */
public class SessionManager {
    private static final String PASSWORD = "password";
    private static final String INTERCOM_HASH = "intercom_hash";
    private static final String LAST_SERVER = "last_server";
    /**
     * Settings are kept as strings under this prefix plus the action number: action 3 goes under
     * setting_3.
     */
    private static final String SETTING = "setting_";

    private static SessionManager instance;
    private SharedPreferences preferences;

    public static SessionManager getInstance(Context context) {
        if (instance == null) instance = new SessionManager();
        // Each call rebinds from the application context, so the singleton never holds an
        // activity.
        instance.preferences = context.getApplicationContext().getSharedPreferences(Constants.SHARED_PREFS, Context.MODE_PRIVATE);
        return instance;
    }

    /**
     * The instance of the last getInstance(Context) call.
     */
    public static SessionManager getInstance() {
        // null until getInstance(Context) has been called once.
        return instance;
    }

    /**
     * Keeps a successful login: the account, the API token, the VPN credentials and the trial
     * flag.
     */
    public void saveLogin(String email, String password, JSONObject data) {
        // One apply, so all keys land together; optString gives "" for a missing field, optBoolean
        // false.
        preferences.edit()
                .putString(Constants.SHARED_PREFS_USER_MAIL, email)
                .putString(PASSWORD, password)
                .putString(Constants.SHARED_PREFS_TOKEN, data.optString("token"))
                .putString(Constants.SHARED_PREFS_VPN_USR, data.optString("vpn_username"))
                .putString(Constants.SHARED_PREFS_VPN_PWD, data.optString("vpn_password"))
                .putBoolean(Constants.SHARED_PREFS_ISTRIAL, data.optBoolean("is_trial_account"))
                .putBoolean(Constants.SHARED_PREFS_LOGGED_IN, true)
                .apply();
    }

    /**
     * Keeps the new account's credentials, so the tutorial can show the address and sign in.
     */
    public void saveRegistration(String email, String password) {
        // Sets no logged-in flag; isLoggedIn stays false until saveLogin.
        preferences.edit()
                .putString(Constants.SHARED_PREFS_USER_MAIL, email)
                .putString(PASSWORD, password)
                .apply();
    }

    public boolean isLoggedIn() {
        return preferences.getBoolean(Constants.SHARED_PREFS_LOGGED_IN, false);
    }

    public String getUsername() {
        // "" when nothing is stored.
        return preferences.getString(Constants.SHARED_PREFS_USER_MAIL, "");
    }

    public String getPassword() {
        return preferences.getString(PASSWORD, "");
    }

    public String getToken() {
        return preferences.getString(Constants.SHARED_PREFS_TOKEN, "");
    }

    public String getVPNUsername() {
        return preferences.getString(Constants.SHARED_PREFS_VPN_USR, "");
    }

    /**
     * Ends the session on this device; the settings stay.
     */
    public void clearData() {
        // Removes only session keys, the last server among them; setting_ entries stay across
        // logout.
        preferences.edit()
                .remove(Constants.SHARED_PREFS_USER_MAIL)
                .remove(PASSWORD)
                .remove(Constants.SHARED_PREFS_TOKEN)
                .remove(Constants.SHARED_PREFS_VPN_USR)
                .remove(Constants.SHARED_PREFS_VPN_PWD)
                .remove(Constants.SHARED_PREFS_ISTRIAL)
                .remove(Constants.SHARED_PREFS_LOGGED_IN)
                .remove(INTERCOM_HASH)
                .remove(LAST_SERVER)
                .apply();
    }

    /**
     * Stores each setting's default where no value is stored yet. Expert mode (pull-to-refresh) has
     * no switch in this version, so it defaults to on.
     */
    public void setDefaultValues() {
        SharedPreferences.Editor editor = preferences.edit();
        // Pairs of {action, default}; the defaults are stored as the strings "0" and "1".
        int[][] defaults = {{Setting.SORT_BY_NAME, 0}, {Setting.SHOW_FAVORITES_DEFAULT, 0}, {Setting.TCP_OVERRIDE, 0}, {Setting.EXPERT_MODE, 1}};
        for (int[] setting : defaults) {
            // Only missing keys get a default, so a user's choice is never overwritten.
            if (!preferences.contains(SETTING + setting[0])) editor.putString(SETTING + setting[0], String.valueOf(setting[1]));
        }
        editor.apply();
    }

    public String getSettingValue(int action) {
        // "" when never saved and setDefaultValues hasn't run.
        return preferences.getString(SETTING + action, "");
    }

    public String getSettingValue(Setting setting) {
        return getSettingValue(setting.action);
    }

    public void saveSetting(Setting setting) {
        preferences.edit().putString(SETTING + setting.action, setting.value).apply();
    }

    public String getIntercomHash() {
        return preferences.getString(INTERCOM_HASH, "");
    }

    public void saveIntercomHash(String hash) {
        preferences.edit().putString(INTERCOM_HASH, hash).apply();
    }

    /**
     * The server of the last successful connection, or null.
     */
    public Server getLastVPN() {
        String json = preferences.getString(LAST_SERVER, "");
        // Empty when nothing was saved or clearData removed it.
        if (json.length() == 0) return null;
        try {
            return new Server(new JSONObject(json));
        } catch (JSONException e) {
            Log.printStackTrace(e);
            return null;
        }
    }

    public void saveLastVPN(Server server) {
        // Stored as the server's JSON, which getLastVPN reads back.
        preferences.edit().putString(LAST_SERVER, server.toJSON()).apply();
    }
}
