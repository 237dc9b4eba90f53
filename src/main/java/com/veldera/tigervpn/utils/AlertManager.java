/*
 * Builds SweetAlert dialogs for a wait-then-result flow. createWaitAlert makes a progress dialog,
 * and the set* calls go through change, which reuses that same dialog for an error or success
 * message, so the caller keeps one reference across the whole request.
 */
package com.veldera.tigervpn.utils;

import android.content.Context;

import com.veldera.tigervpn.R;

import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * Wait, error and success dialogs. The set* calls turn the given (wait) dialog into the new kind
 * in place and return it.
 */
public class AlertManager {

    public static SweetAlertDialog createWaitAlert(Context context, String title) {
        SweetAlertDialog dialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
        dialog.setTitleText(title);
        // Not cancelable, so the user can't dismiss the wait before the result replaces it.
        dialog.setCancelable(false);
        return dialog;
    }

    public static SweetAlertDialog setErrorAlert(Context context, SweetAlertDialog dialog, String content) {
        return setErrorAlert(context, dialog, context.getString(R.string.error_title), content);
    }

    public static SweetAlertDialog setErrorAlert(Context context, SweetAlertDialog dialog, String title, String content) {
        return change(context, dialog, SweetAlertDialog.ERROR_TYPE, title, content);
    }

    public static SweetAlertDialog setSuccessAlert(Context context, SweetAlertDialog dialog, String content) {
        return change(context, dialog, SweetAlertDialog.SUCCESS_TYPE, context.getString(R.string.success_title), content);
    }

    private static SweetAlertDialog change(Context context, SweetAlertDialog dialog, int type, String title, String content) {
        dialog.changeAlertType(type);
        dialog.setTitleText(title);
        dialog.setContentText(content);
        dialog.setConfirmText(context.getString(R.string.ok));
        // Clears any confirm listener set earlier on this dialog, so OK does not rerun an old
        // action.
        dialog.setConfirmClickListener(null);
        // Undoes the wait dialog's setCancelable(false) now that there is a result to read.
        dialog.setCancelable(true);
        // Shows the dialog when the caller never showed it or it was dismissed; an open wait
        // dialog just changes in place.
        if (!dialog.isShowing()) dialog.show();
        return dialog;
    }

    public static void showRecommandedServer(Context context) {
        new SweetAlertDialog(context, SweetAlertDialog.NORMAL_TYPE)
                .setTitleText(context.getString(R.string.recommended_title))
                .setContentText(context.getString(R.string.recommended_content))
                .setConfirmText(context.getString(R.string.ok))
                .show();
    }
}
