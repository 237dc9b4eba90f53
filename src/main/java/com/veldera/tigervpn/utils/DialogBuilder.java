/*
 * Shows the older screens' dialogs through SweetAlert. A single static progress dialog is opened
 * and closed by the show/hide pair, while the warning, thanks and forced-logout dialogs are
 * created fresh on each call.
 */
package com.veldera.tigervpn.utils;

import android.content.Context;

import com.veldera.tigervpn.R;
import com.veldera.tigervpn.interfaces.OnCompleteListener;

import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * Dialogs of the older screens.
 */
public class DialogBuilder {
    /**
     * At most one progress dialog at a time; null when none is open.
     */
    private static SweetAlertDialog progressDialog;

    public static void showProgressDialog(Context context) {
        // Closes any earlier one first so it is not left open without a reference.
        hideProgressDialog();
        progressDialog = AlertManager.createWaitAlert(context, context.getString(R.string.please_wait));
        progressDialog.show();
    }

    public static void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        // Cleared even when not showing, so a later hide does nothing.
        progressDialog = null;
    }

    public static void stopPressingDialog(Context context) {
        new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(context.getString(R.string.stop_pressing_title))
                .setContentText(context.getString(R.string.stop_pressing_content))
                .show();
    }

    public static void submitBugDialog(Context context) {
        new SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText(context.getString(R.string.submit_bug_thanks_title))
                .setContentText(context.getString(R.string.submit_bug_thanks_content))
                .show();
    }

    /**
     * The session has ended on the server; OK tells the listener (status true).
     */
    public static void showForceLogoutAlert(Context context, final OnCompleteListener listener) {
        SweetAlertDialog dialog = new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(context.getString(R.string.force_logout_title))
                .setContentText(context.getString(R.string.force_logout_content))
                .setConfirmText(context.getString(R.string.ok))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        // Dismissed first, so the dialog is closed by the time the listener
                        // reacts.
                        sweetAlertDialog.dismiss();
                        listener.onComplete(true, null);
                    }
                });
        // Not cancelable, so leaving the dialog goes through OK and the listener.
        dialog.setCancelable(false);
        dialog.show();
    }
}
