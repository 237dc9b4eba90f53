package com.veldera.tigervpn.utils;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * The JSON twin of NewStringRequest, with its error handling: a 403 forces a logout, and every
 * error reaches the caller's error listener.
 */
public class NewJsonObjectRequest extends JsonObjectRequest {

    public NewJsonObjectRequest(Context context, int method, String url, JSONObject request, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Wraps errorListener before handing it to Volley, so the 403 handling runs on every error
        // of this request.
        super(method, url, request, listener, NewStringRequest.withForcedLogout(context, errorListener));
    }
}
