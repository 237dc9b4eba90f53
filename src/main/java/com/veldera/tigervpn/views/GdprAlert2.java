/*
 * Shows a dialog that cannot be cancelled, loads a bundled HTML page into a scrolling view, and
 * keeps its confirm button disabled until the user scrolls to the bottom. The bottom-reached
 * listener enables the button, turns its text white and hides the scroll hint. Tapping the button
 * reports agreement through OnComplete, then dismisses the dialog. onCreate must run before
 * onStart, because onStart animates the content view that onCreate looks up.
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

import com.veldera.tigervpn.R;

public class GdprAlert2 extends AlertDialog {

    /**
     * Receives the user's decision; this dialog only ever passes true.
     */
    public interface OnComplete {
        /**
         * @param yes - whether user agreed or not
         */
        void onComplete(boolean yes);
    }
    /**
     * The window's content view, found in onCreate; onStart plays the modal-in animation on it and
     * the modal-out listener hides it.
     */
    private View mDialogView;
    private final OnComplete onComplete;

    public GdprAlert2(Context context, OnComplete onComplete) {
        super(context);
        this.onComplete = onComplete;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.alert_gdpr_2);
        // Back presses and outside taps cannot close the dialog, so the button is the exit this
        // class offers.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        if (getWindow() != null) {
            // Clearing these flags lets the dialog window take focus and input-method interaction.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mDialogView = getWindow().getDecorView().findViewById(android.R.id.content);
        }

        final Button button = (Button) findViewById(R.id.button);
        // The button starts disabled, with pale text, until the bottom-reached listener below
        // runs.
        button.setEnabled(false);
        button.setTextColor(Color.parseColor("#A0CDFE"));
        final View scrollWrapper = findViewById(R.id.scrollWrapper);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onComplete != null) {
                    // The callback fires before dismiss, so the caller gets the answer while the
                    // dialog is still up.
                    onComplete.onComplete(true);
                }
                dismiss();
            }
        });


        final InteractiveScrollView content = (InteractiveScrollView) findViewById(R.id.content);
        content.loadUrl("file:///android_asset/gdpr.html");
        // This listener is the only code that enables the button, so agreeing requires scrolling
        // the whole page.
        content.setOnBottomReachedListener(new InteractiveScrollView.OnBottomReachedListener() {
            @Override
            public void onBottomReached() {
                button.setEnabled(true);
                scrollWrapper.setVisibility(View.GONE);
                button.setTextColor(Color.WHITE);

            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        AnimationSet mModalInAnim = (AnimationSet) OptAnimationLoader.loadAnimation(getContext(), R.anim.modal_in);
        mDialogView.startAnimation(mModalInAnim);
    }

    @Override
    protected void onStop() {
        // Stopping is routed through animation(); here the superclass onStop is called only from
        // the modal-out end listener.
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
                mDialogView.setVisibility(View.GONE);
                // Posting defers the superclass stop until after the animation callback returns.
                mDialogView.post(new Runnable() {
                    @Override
                    public void run() {
                        GdprAlert2.super.onStop();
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
                    // Fades the window from opaque to clear; for example, at interpolatedTime 0.25
                    // the alpha is 0.75, over the 120 ms duration.
                    wlp.alpha = 1 - interpolatedTime;
                    getWindow().setAttributes(wlp);
                }
            }.setDuration(120);
        }
    }
}
