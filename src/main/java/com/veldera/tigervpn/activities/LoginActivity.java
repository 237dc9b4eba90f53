/*
 * Logs in with a typed email and password and sends the user on to the next screen. Clicking login
 * shows a wait dialog and calls Net.login. On success the GDPR dialog may come first, then
 * goToMain opens MainActivity. On failure the wait dialog becomes an error alert that can offer to
 * resend the confirmation mail. Every exit sets a result for IntroActivity: RESULT_OK means switch
 * to registration, and RESULT_CANCELED with a "close" extra says whether IntroActivity should
 * finish too.
 */
package com.veldera.tigervpn.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.veldera.tigervpn.R;
import com.veldera.tigervpn.net.Net;
import com.veldera.tigervpn.utils.AlertManager;
import com.veldera.tigervpn.utils.GdprManager;
import com.veldera.tigervpn.utils.Log;
import com.veldera.tigervpn.utils.NetworkDetector;
import com.veldera.tigervpn.utils.NetworkStatus;
import com.veldera.tigervpn.utils.OnCompleteListener;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements NetworkStatus {

    /**
     * Kept as fields because resendEmail reads the email field after the login callback has run.
     */
    private EditText email, password;
    /**
     * Holds the dialog on screen at the moment; error and success alerts replace it with the
     * dialog AlertManager returns.
     */
    private SweetAlertDialog progresDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        setupView();
    }

    @Override
    public void onBackPressed() {
        // A "close" of false tells IntroActivity to stay open, since IntroActivity treats a
        // missing extra as true.
        setResult(RESULT_CANCELED, new Intent().putExtra("close", false));
        finish();
    }

    private void setupView() {
        email = (EditText) findViewById(R.id.email_address);
        password = (EditText) findViewById(R.id.password);

        Button login = (Button) findViewById(R.id.button_login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Creates a new wait dialog on each click.
                progresDialog = AlertManager.createWaitAlert(LoginActivity.this, getString(R.string.please_wait));
                progresDialog.show();
                Net.login(LoginActivity.this, email.getText().toString(),
                        password.getText().toString(), new OnCompleteListener() {
                            @Override
                            public void onComplete(JSONObject result, boolean status) {

                                if (status) {
                                    // The wait dialog is dismissed only on success; on failure it
                                    // is turned into the error alert instead.
                                    progresDialog.dismiss();
                                    try {
                                        // The GDPR flag below is read with getBoolean, which
                                        // throws for a value that is neither a boolean nor
                                        // "true"/"false". The catch only logs it, so the user
                                        // stays here with the wait dialog already closed.
                                        Log.d("result: " + result.toString());
                                        // As in IntroActivity, a missing key counts as not
                                        // acknowledged.
                                        boolean gdpr_ack = result.has("gdpr_acknowledged") && result.getBoolean("gdpr_acknowledged");

                                        if (!gdpr_ack) {
                                            GdprManager.showGdpr(LoginActivity.this, false, new OnCompleteListener() {
                                                @Override
                                                public void onComplete(JSONObject result, boolean status) {
                                                    // Unlike IntroActivity, this opens MainActivity only
                                                    // when the GDPR dialog reports success; otherwise
                                                    // the user stays on this screen.
                                                    if (status) {
                                                        goToMain();
                                                    }
                                                }
                                            });
                                        } else {
                                            goToMain();
                                        }

                                    } catch (JSONException e) {
                                        Log.printStackTrace(e);
                                    }
                                } else {
                                    // A null result gets the generic error alert in the else
                                    // branch below.
                                    if(result != null){
                                        try {
                                            // The server's "error" text is passed to the alert
                                            // along with the verify_email string. If "error" or
                                            // "for" is missing, the JSONException path replaces
                                            // this alert with the generic one.
                                            String error = result.getString("error");
                                            progresDialog = AlertManager.setErrorAlert(LoginActivity.this,
                                                    progresDialog,
                                                    getString(R.string.verify_email),
                                                    error);
                                            // Unconfirmed account: offer to resend the confirmation mail
                                            if (result.getString("for").contains("confirmation")) {
                                                // The cancel button becomes a resend action only
                                                // when "for" mentions confirmation; for other errors
                                                // no cancel button is set up here.
                                                progresDialog.setCancelText(getString(R.string.tutorial_3_resend));
                                                progresDialog.showCancelButton(true);
                                                progresDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                    @Override
                                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                        // Closes the error alert before resendEmail replaces
                                                        // the field with a new wait dialog.
                                                        progresDialog.dismiss();
                                                        resendEmail();
                                                    }
                                                });
                                            }
                                        } catch (JSONException e) {
                                            Log.printStackTrace(e);
                                            progresDialog = AlertManager.setErrorAlert(LoginActivity.this,
                                                    progresDialog,
                                                    getString(R.string.something_went_wrong));
                                        }
                                    }else{
                                        progresDialog = AlertManager.setErrorAlert(LoginActivity.this,
                                                progresDialog,
                                                getString(R.string.something_went_wrong));
                                    }
                                }
                            }
                        });
            }
        });

        TextView forgotPassword = (TextView) findViewById(R.id.forgot_password);
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started without a result, so finishing ForgotPasswordActivity just returns here.
                startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class));
            }
        });

        LinearLayout signup = (LinearLayout) findViewById(R.id.button_signup);
        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToRegister();
            }
        });
    }

    private void resendEmail() {
        // Builds a fresh wait dialog, which the callback turns into the success or error alert.
        progresDialog = AlertManager.createWaitAlert(this, getString(R.string.please_wait));
        progresDialog.show();

        // Uses the address now in the field, which is the one from the failed login unless it has
        // been edited since.
        Net.resendEmail(
                email.getText().toString(),
                new OnCompleteListener() {
                    @Override
                    public void onComplete(JSONObject result, boolean status) {
                        if (status) {
                            progresDialog = AlertManager.setSuccessAlert(LoginActivity.this,
                                    progresDialog,
                                    getString(R.string.resend_mail_ok));
                        }else{
                            progresDialog = AlertManager.setErrorAlert(LoginActivity.this,
                                    progresDialog,
                                    getString(R.string.something_went_wrong));
                        }
                    }
                }
        );
    }

    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // A "close" of true makes IntroActivity finish when it receives this cancel, so pressing
        // back in MainActivity does not lead to the intro.
        Intent result = new Intent();
        result.putExtra("close", true);
        // setResult must come before finish for the result to reach IntroActivity. startActivity
        // after finish still runs, because finish only schedules the end of the activity.
        setResult(RESULT_CANCELED, result);
        finish();
        startActivity(intent);
    }

    private void goToRegister() {
        // RESULT_OK asks IntroActivity to open the register screen in place of this one.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers with NetworkDetector on every resume so the banner callbacks reach this
        // screen.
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
