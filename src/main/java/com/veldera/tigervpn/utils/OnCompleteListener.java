/*
 * Callback: a JSON result plus a boolean status.
 */
package com.veldera.tigervpn.utils;

import org.json.JSONObject;

public interface OnCompleteListener {
    void onComplete(JSONObject result, boolean status);
}
