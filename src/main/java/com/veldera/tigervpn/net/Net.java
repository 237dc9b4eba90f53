/*
 * Builds v3 API requests from Constants.API_BASE and hands each one to a JSONReader along with its
 * method, URL, parameters and listener. Calls that change local state wrap the caller's listener:
 * login and register save the session first, setFavorite updates the Server, and getCertificate
 * and getOpenVPNConfig write files into the app's files directory before passing the outcome on.
 * Authenticated calls send the stored token as api_key, read from SessionManager when the call is
 * made.
 */
package com.veldera.tigervpn.net;

import android.content.Context;
import android.util.Pair;

import com.veldera.tigervpn.Constants;
import com.veldera.tigervpn.datasets.Server;
import com.veldera.tigervpn.datasets.Setting;
import com.veldera.tigervpn.utils.Log;
import com.veldera.tigervpn.utils.OnCompleteListener;
import com.veldera.tigervpn.utils.SessionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account and VPN API of the current screens. Every call reaches its listener on the main
 * thread through JSONReader.
 */
public class Net {
    /**
     * Ends with a slash, so endpoint names are appended directly. For example, API + "login" gives
     * the base followed by api/v3/login.
     */
    private static final String API = Constants.API_BASE + "api/v3/";

    /**
     * Takes arguments as key, value, key, value and so on. An odd count throws
     * ArrayIndexOutOfBoundsException when it reaches the last key.
     */
    private static ArrayList<Pair<String, String>> params(String... keysAndValues) {
        ArrayList<Pair<String, String>> list = new ArrayList<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            list.add(new Pair<>(keysAndValues[i], keysAndValues[i + 1]));
        }
        return list;
    }

    private static String token(Context context) {
        return SessionManager.getInstance(context).getToken();
    }

    public static void login(final Context context, final String email, final String password, final OnCompleteListener listener) {
        new JSONReader(JSONReader.POST, API + "login", params("email", email, "password", password), new OnCompleteListener() {
            @Override
            public void onComplete(JSONObject result, boolean status) {
                // Saved only on success, and before the caller hears the result, so the caller
                // sees the session already stored.
                if (status) SessionManager.getInstance(context).saveLogin(email, password, result);
                listener.onComplete(result, status);
            }
        });
    }

    public static void register(final Context context, final String email, final String password, boolean gdprOptIn, final OnCompleteListener listener) {
        // The opt-in is sent as "1" or "0", the same encoding acceptGdpr uses for accept.
        new JSONReader(JSONReader.POST, API + "register", params("email", email, "password", password, "gdpr_opt_in", gdprOptIn ? "1" : "0"), new OnCompleteListener() {
            @Override
            public void onComplete(JSONObject result, boolean status) {
                if (status) SessionManager.getInstance(context).saveRegistration(email, password);
                listener.onComplete(result, status);
            }
        });
    }

    public static void resendEmail(String email, OnCompleteListener listener) {
        // Sends no api_key, like recoverPassword, so it works without a stored token.
        new JSONReader(JSONReader.POST, API + "resend-confirmation", params("email", email), listener);
    }

    public static void recoverPassword(String email, OnCompleteListener listener) {
        new JSONReader(JSONReader.POST, API + "recover-password", params("email", email), listener);
    }

    public static void logout(Context context, OnCompleteListener listener) {
        new JSONReader(JSONReader.POST, API + "logout", params("api_key", token(context)), listener);
    }

    public static void acceptGdpr(Context context, boolean accept, OnCompleteListener listener) {
        new JSONReader(JSONReader.POST, API + "gdpr", params("api_key", token(context), "accept", accept ? "1" : "0"), listener);
    }

    public static void getServers(Context context, OnCompleteListener listener) {
        new JSONReader(JSONReader.GET, API + "servers", params("api_key", token(context)), listener);
    }

    /**
     * Asks the server to flip the server's favorite mark, and keeps the answer on the Server.
     */
    public static void setFavorite(Context context, final Server server, final OnCompleteListener listener) {
        // The favorite parameter asks for the opposite of the current mark: "0" when the server is
        // already a favorite, "1" otherwise.
        new JSONReader(JSONReader.POST, API + "favorite", params("api_key", token(context),
                "short_name", server.short_name, "favorite", server.isFavorite ? "0" : "1"), new OnCompleteListener() {
            @Override
            public void onComplete(JSONObject result, boolean status) {
                // Takes the server's reply, not the flipped value. A reply without is_favorite
                // sets it to false.
                if (status) server.isFavorite = result.optBoolean("is_favorite");
                listener.onComplete(result, status);
            }
        });
    }

    public static void accountInfo(Context context, OnCompleteListener listener) {
        new JSONReader(JSONReader.GET, API + "account", params("api_key", token(context)), listener);
    }

    /**
     * Stores the CA certificate as ca.crt in the app's files, where the configs name it.
     */
    public static void getCertificate(final Context context, final OnCompleteListener listener) {
        new JSONReader(JSONReader.GET, API + "certificate", params("api_key", token(context)), new OnCompleteListener() {
            @Override
            public void onComplete(JSONObject result, boolean status) {
                // A failed write turns a successful reply into status false. The listener still
                // receives the server's reply.
                if (status) status = write(new File(context.getFilesDir(), "ca.crt"), result.optString("certificate"));
                listener.onComplete(result, status);
            }
        });
    }

    /**
     * Writes the server's config next to ca.crt and answers {"file": path}. Setting 11 (TCP
     * override) asks for the TCP config.
     */
    public static void getOpenVPNConfig(final Context context, final Server server, final OnCompleteListener listener) {
        // getSettingValue must return non-null here. "1" selects tcp, and any other value selects
        // udp.
        String proto = SessionManager.getInstance(context).getSettingValue(Setting.TCP_OVERRIDE).equals("1") ? "tcp" : "udp";
        new JSONReader(JSONReader.GET, API + "config", params("api_key", token(context),
                "short_name", server.short_name, "proto", proto), new OnCompleteListener() {
            @Override
            public void onComplete(JSONObject result, boolean status) {
                JSONObject answer = result;
                if (status) {
                    // Named after the server's short_name, so fetching the same server again
                    // overwrites its file.
                    File file = new File(context.getFilesDir(), server.short_name + ".ovpn");
                    status = write(file, result.optString("config"));
                    try {
                        // Once the request succeeds, the listener gets only the path, even when
                        // the write failed (status is then false). A failed request passes the
                        // server's reply unchanged.
                        answer = new JSONObject().put("file", file.getAbsolutePath());
                    } catch (JSONException e) {
                        Log.printStackTrace(e);
                    }
                }
                listener.onComplete(answer, status);
            }
        });
    }

    public static void submitReport(Context context, String log, String message, int reply, OnCompleteListener listener) {
        JSONObject request = new JSONObject();
        try {
            request.put("log", log).put("message", message).put("reply", reply);
        } catch (JSONException e) {
            Log.printStackTrace(e);
        }
        // The report goes as a JSON body, with the token in the query string instead of the
        // parameter list.
        new JSONReader(JSONReader.POST, API + "report?api_key=" + token(context), request, listener);
    }

    /**
     * Replaces any existing file and writes the text as UTF-8. IO errors are logged and returned
     * as false rather than thrown.
     */
    private static boolean write(File file, String text) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            Log.printStackTrace(e);
            return false;
        }
    }
}
