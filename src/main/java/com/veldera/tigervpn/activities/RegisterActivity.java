/*
 * Signs a user up by email and password and tells the calling activity how it ended. onCreate
 * builds the form and asks GdprManager for consent, and its callback stores the opt-in flag. The
 * register button later sends that flag with the credentials through Net.register, behind a wait
 * dialog that turns into an error dialog on failure. Three exits set distinct results: back gives
 * RESULT_CANCELED with "close" false, success gives RESULT_CANCELED with "close" true and opens
 * the tutorial, and the sign-in link gives RESULT_OK. While resumed, the activity is the
 * NetworkDetector listener that toggles the offline banner.
 */
package com.veldera.tigervpn.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.veldera.tigervpn.R;
import com.veldera.tigervpn.net.Net;
import com.veldera.tigervpn.utils.AlertManager;
import com.veldera.tigervpn.utils.GdprManager;
import com.veldera.tigervpn.utils.NetworkDetector;
import com.veldera.tigervpn.utils.NetworkStatus;
import com.veldera.tigervpn.utils.OnCompleteListener;

import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity implements NetworkStatus {
    private EditText email, password;
    private SweetAlertDialog progresDialog;
    /**
     * Consent flag sent with the registration; it stays false until the GDPR callback sets it, so
     * a tap before that callback sends false.
     */
    private boolean gdpr_opt_in;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        setupView();

        GdprManager.showGdpr(this, true, new OnCompleteListener() {
            @Override
            public void onComplete(JSONObject response, boolean status) {
                gdpr_opt_in = status;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Return as (back) close the activity
        this.setResult(RESULT_CANCELED,new Intent().putExtra("close",false));
        finish();

        super.onBackPressed();
    }

    private void setupView() {
        email = (EditText) findViewById(R.id.email_address);
        password = (EditText) findViewById(R.id.password);
        Button registerButton = (Button) findViewById(R.id.button_register);

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progresDialog = AlertManager.createWaitAlert(RegisterActivity.this,
                        getString(R.string.please_wait));
                progresDialog.show();

                // The fields are read at tap time, and nothing here checks them for emptiness
                // before sending.
                Net.register(RegisterActivity.this,
                        email.getText().toString(),
                        password.getText().toString(),
                        gdpr_opt_in,
                        new OnCompleteListener() {
                            @Override
                            public void onComplete(JSONObject response, boolean status) {
                                if (status) {
                                    progresDialog.dismiss();
                                    goToTutorial();
                                } else {
                                    // The error text comes from the response's "error" key. A null
                                    // response or a missing or empty key falls back to the generic
                                    // message, e.g. a body without "error" shows
                                    // something_went_wrong.
                                    String error = "";
                                    if (response != null)
                                        error = response.optString("error");

                                    if (error.length() == 0)
                                        error = getString(R.string.something_went_wrong);

                                    // The returned dialog replaces progresDialog, so later uses
                                    // refer to the dialog now on screen.
                                    progresDialog = AlertManager.setErrorAlert(RegisterActivity.this,
                                            progresDialog, error);
                                }
                            }
                        });
            }
        });

        LinearLayout signIn = (LinearLayout) findViewById(R.id.button_signin);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToLogin();
            }
        });
    }

    private void goToTutorial() {
        // Return as (success) close the activity
        Intent intent = new Intent(this, TutorialActivity.class);
        // The "close" extra set to true is what separates a finished sign-up from a plain back
        // press, which sends false with the same result code.
        this.setResult(RESULT_CANCELED,new Intent().putExtra("close",true));
        startActivity(intent);
        finish();
    }

    private void goToLogin() {
        // Return as (login) close the activity
        this.setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering on each resume makes this screen the detector's listener again after another
        // screen has taken that role.
        NetworkDetector.getInstance(this).setListener(this);
    }

    @Override
    public void isOnline(String status) {
        findViewById(R.id.noInternet).setVisibility(View.GONE);
    }

    @Override
    public void isOffline() {
        findViewById(R.id.noInternet).setVisibility(View.VISIBLE);
    }
}
