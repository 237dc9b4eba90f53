/*
 * Shows a yes/no consent dialog that cannot be cancelled. How it handles the answer depends on
 * from_register. If that flag is set, each button reports its answer through OnComplete and
 * dismisses at once. Otherwise, a wait dialog appears and Net.acceptGdpr sends the answer; only on
 * success are both dialogs closed and the answer reported, while on failure the wait dialog
 * becomes an error alert and this dialog stays open for another tap. progresDialog is shared
 * between the click handlers and their network callbacks.
 */
package com.veldera.tigervpn.views;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.widget.Button;

import cn.pedant.SweetAlert.OptAnimationLoader;
import cn.pedant.SweetAlert.SweetAlertDialog;

import com.veldera.tigervpn.R;
import com.veldera.tigervpn.net.Net;
import com.veldera.tigervpn.utils.AlertManager;
import com.veldera.tigervpn.utils.OnCompleteListener;

import org.json.JSONObject;

public class GdprAlert3 extends AlertDialog {

    /**
     * Receives true from the yes button and false from the no button.
     */
    public interface OnComplete {
        /**
         * @param yes - whether user agreed or not
         */
        void onComplete(boolean yes);
    }

    /**
     * Wait dialog for the request in flight; each tap creates a new one, and a failure replaces it
     * with the alert returned by setErrorAlert.
     */
    private SweetAlertDialog progresDialog;
    private View mDialogView;
    private final OnComplete onComplete;
    /**
     * When true, the answer is only handed to the caller and no request is sent from here.
     */
    private boolean from_register;

    public GdprAlert3(Context context, boolean from_register, OnComplete onComplete) {
        super(context);
        this.onComplete = onComplete;
        this.from_register = from_register;

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.alert_gdpr_3);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        if (getWindow() != null) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mDialogView = getWindow().getDecorView().findViewById(android.R.id.content);
        }

        Button yes = (Button) findViewById(R.id.yes);
        Button no = (Button) findViewById(R.id.no);

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Registration path: the callback runs before dismiss, with no network call.
                if (from_register) {
                    if (onComplete != null) {
                        onComplete.onComplete(true);
                    }
                    dismiss();
                } else {
                    progresDialog = AlertManager.createWaitAlert(getContext(),
                            getContext().getString(R.string.please_wait));
                    progresDialog.show();

                    // The answer goes to the server first; the callback decides whether to close
                    // the dialog or show an error.
                    Net.acceptGdpr(getContext(), true, new OnCompleteListener() {
                        @Override
                        public void onComplete(JSONObject response, boolean success) {
                            if (success) {
                                // On success, the wait dialog and this dialog close before the
                                // caller is told, the reverse of the registration path's order.
                                progresDialog.dismiss();
                                dismiss();
                                if (onComplete != null) {
                                    onComplete.onComplete(true);
                                }
                            } else {
                                // On failure, this dialog stays open so the user can tap yes or no
                                // again, and the field now holds the alert on screen.
                                progresDialog = AlertManager.setErrorAlert(getContext(),
                                        progresDialog,
                                        getContext()
                                                .getString(R.string.something_went_wrong));
                            }
                        }
                    });

                }
            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirrors the yes handler but passes false.
                if (from_register) {
                    if (onComplete != null) {
                        onComplete.onComplete(false);
                    }
                    dismiss();
                } else {
                    progresDialog = AlertManager.createWaitAlert(getContext(),
                            getContext().getString(R.string.please_wait));
                    progresDialog.show();

                    // A refusal is also sent to the server, so outside registration a "no" is
                    // recorded the same way as a "yes".
                    Net.acceptGdpr(getContext(), false, new OnCompleteListener() {
                        @Override
                        public void onComplete(JSONObject response, boolean success) {
                            if (success) {
                                progresDialog.dismiss();
                                // As in the yes path, both dialogs close before the caller's
                                // callback runs.
                                dismiss();

                                if (onComplete != null) {
                                    onComplete.onComplete(false);
                                }
                            } else {
                                progresDialog = AlertManager.setErrorAlert(getContext(),
                                        progresDialog,
                                        getContext()
                                                .getString(R.string.something_went_wrong));
                            }
                        }
                    });

                }
            }
        });


    }

    @Override
    protected void onStart() {
        super.onStart();
        AnimationSet mModalInAnim = (AnimationSet) OptAnimationLoader.loadAnimation(getContext(), R.anim.modal_in);
        // mDialogView is set in onCreate, so onCreate has to run before this.
        mDialogView.startAnimation(mModalInAnim);
    }

    @Override
    protected void onStop() {
        // Stopping goes through animation(); the superclass onStop is called only from the
        // modal-out end listener.
        animation();
    }

    private void animation() {
        AnimationSet mModalOutAnim = (AnimationSet) OptAnimationLoader.loadAnimation(getContext(),
                R.anim.modal_out);
        mModalOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hides the content view, then posts the superclass stop so it runs after this
                // callback returns.
                mDialogView.setVisibility(View.GONE);
                mDialogView.post(new Runnable() {
                    @Override
                    public void run() {
                        GdprAlert3.super.onStop();
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        if (getWindow() != null) {
            new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    WindowManager.LayoutParams wlp = getWindow().getAttributes();
                    // Window alpha falls linearly with interpolatedTime; for example, at 0.5 the
                    // window is half transparent.
                    wlp.alpha = 1 - interpolatedTime;
                    getWindow().setAttributes(wlp);
                }
            }.setDuration(120);
        }
    }
}
