package com.veldera.tigervpn.utils;

import android.content.Context;

import com.veldera.tigervpn.views.GdprAlert2;
import com.veldera.tigervpn.views.GdprAlert3;

import org.json.JSONObject;

/**
 * The GDPR prompt: the policy (GdprAlert2), then the yes/no question (GdprAlert3). The listener
 * gets the answer as its status.
 */
public class GdprManager {

    public static void showGdpr(final Context context, final boolean fromRegister, final OnCompleteListener listener) {
        // Whatever the policy dialog returns, the question follows.
        new GdprAlert2(context, new GdprAlert2.OnComplete() {
            @Override
            public void onComplete(boolean yes) {
                new GdprAlert3(context, fromRegister, new GdprAlert3.OnComplete() {
                    @Override
                    public void onComplete(boolean yes) {
                        // Only the question's answer reaches the listener, as its status, with an
                        // empty result object.
                        listener.onComplete(new JSONObject(), yes);
                    }
                }).show();
            }
        }).show();
    }
}
