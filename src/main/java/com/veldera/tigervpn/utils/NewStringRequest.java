/*
 * A Volley StringRequest whose error listener is wrapped so that an HTTP 403 first offers a forced
 * logout dialog before the caller's own error handling runs. The wrapper is a static package-level
 * helper that other request types can share. Confirming the dialog clears the session, cancels the
 * alarm through MainActivity and opens LoginActivity.
 */
package com.veldera.tigervpn.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.veldera.tigervpn.activities.LoginActivity;
import com.veldera.tigervpn.activities.MainActivity;
import com.veldera.tigervpn.interfaces.OnCompleteListener;

public class NewStringRequest extends StringRequest {

    public NewStringRequest(final Context context, int method, String url, Response.Listener<String> listener, final Response.ErrorListener errorListener) {
        // The caller's listener is wrapped before it reaches Volley, so every error goes through
        // the 403 check.
        super(method, url, listener, withForcedLogout(context, errorListener));
    }

    /**
     * Every error reaches the caller's listener; a 403 (the session has ended) first forces a
     * logout. NewJsonObjectRequest uses it too.
     */
    static Response.ErrorListener withForcedLogout(final Context context, final Response.ErrorListener errorListener) {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                NetworkResponse networkResponse = volleyError.networkResponse;
                // Errors without an HTTP response, such as connection failures, carry no
                // networkResponse and skip the logout check.
                if (networkResponse != null) {
                    if (networkResponse.statusCode == 403) {
                        Log.e("Status forbidden: " + new String(networkResponse.data));
                        doForceLogout(context);
                    }
                }
                // Runs after the logout dialog is requested, whether or not the status was 403.
                errorListener.onErrorResponse(volleyError);
            }
        };
    }

    /**
     * Показывает алерт на повторную авторизацию, если активити
     * не завершается. Контекст должен быть контекстом активити.
     */
    private static void doForceLogout(final Context context){
        // The cast makes an activity context a precondition; the dialog is skipped when that
        // activity is already finishing.
        boolean finishing = ((Activity) context).isFinishing();
        if(!finishing) {
            DialogBuilder.showForceLogoutAlert(context, new OnCompleteListener() {
                @Override
                public void onComplete(boolean status, Object data) {
                    if (status) {
                        SessionManager.getInstance().clearData();
                        MainActivity.cancelAlarm(context);

                        Intent intent = new Intent(context, LoginActivity.class);
                        // These flags clear the existing task so that LoginActivity becomes the
                        // only screen after the logout.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(intent);
                    }
                }
            });
        }
    }

}
