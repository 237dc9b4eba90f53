package com.veldera.tigervpn.utils;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * The JSON twin of NewStringRequest: a 403 forces a logout, and every error reaches the caller's
 * error listener.
 */
public class NewJsonObjectRequest extends JsonObjectRequest {

    public NewJsonObjectRequest(final Context context, int method, String url, JSONObject request, Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener) {
        super(method, url, request, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 403) NewStringRequest.doForceLogout(context);
                errorListener.onErrorResponse(volleyError);
            }
        });
    }
}
