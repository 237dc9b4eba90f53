/*
 * Sends a password-recovery request for a typed email address and reports the outcome in a dialog.
 * Clicking the login button creates a wait dialog and passes the field text to
 * Net.recoverPassword. The callback then turns that same dialog into a success or error alert.
 * Confirming the success alert closes the screen, the sign-in link closes it at once, and the
 * NetworkStatus callbacks show or hide a no-internet banner.
 */
package com.veldera.tigervpn.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.veldera.tigervpn.R;
import com.veldera.tigervpn.net.Net;
import com.veldera.tigervpn.utils.AlertManager;
import com.veldera.tigervpn.utils.Log;
import com.veldera.tigervpn.utils.NetworkDetector;
import com.veldera.tigervpn.utils.NetworkStatus;
import com.veldera.tigervpn.utils.OnCompleteListener;

import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity implements NetworkStatus {

    /**
     * Holds the dialog currently on screen; each step replaces it with the dialog the AlertManager
     * call returns.
     */
    private SweetAlertDialog progresDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        setupView();
    }

    @Override
    public void onBackPressed() {
        // Finishes without setting a result; the sign-in link also leaves through here.
        finish();
    }

    private void setupView() {
        final EditText email = (EditText) findViewById(R.id.email_address);

        Button login = (Button) findViewById(R.id.button_login);

        LinearLayout signin = (LinearLayout) findViewById(R.id.button_signin);
        signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a fresh wait dialog on every click, replacing the one held in the field.
                progresDialog = AlertManager.createWaitAlert(ForgotPasswordActivity.this, getString(R.string.please_wait));
                try {
                    progresDialog.show();
                } catch (WindowManager.BadTokenException e) {
                    Log.printStackTrace(e);
                }
                // The address is sent exactly as typed.
                Net.recoverPassword(
                        email.getText().toString(),
                        new OnCompleteListener() {
                            @Override
                            public void onComplete(JSONObject result, boolean status) {

                                if (status) {
                                    // setSuccessAlert receives the wait dialog and its return
                                    // value is stored, so the confirm listener below attaches to
                                    // the dialog actually shown.
                                    progresDialog = AlertManager.setSuccessAlert(ForgotPasswordActivity.this,
                                            progresDialog,
                                            getString(R.string.forgot_password_success));
                                    progresDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            // The alert is dismissed before onBackPressed so it is
                                            // closed before the activity finishes.
                                            progresDialog.dismiss();
                                            onBackPressed();
                                        }
                                    });
                                }

                                else {
                                    // On failure the error alert stays up and the screen stays
                                    // open, so the address can be corrected and sent again.
                                    progresDialog = AlertManager.setErrorAlert(ForgotPasswordActivity.this,
                                            progresDialog,
                                            getString(R.string.something_went_wrong));
                                }
                            }
                        }
                );
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity with NetworkDetector on every resume so the banner callbacks
        // below reach it.
        NetworkDetector.getInstance(this).setListener(this);
    }

    @Override
    public void isOnline(String type) {
        findViewById(R.id.noInternet).setVisibility(View.GONE);
    }

    @Override
    public void isOffline() {
        findViewById(R.id.noInternet).setVisibility(View.VISIBLE);
    }
}
