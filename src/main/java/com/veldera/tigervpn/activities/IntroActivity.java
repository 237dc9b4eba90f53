/*
 * Entry screen that either resumes a stored session or lets the user choose to register or log in.
 * onCreate resets the demo flag and the session defaults. If SessionManager reports a login, it
 * repeats Net.login with the stored username and password and opens MainActivity, showing the GDPR
 * dialog first when the response has no acknowledgement. The login and register screens are
 * started for a result, and onActivityResult uses the result code and a "close" extra to switch
 * between them or to finish this screen.
 */
package com.veldera.tigervpn.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.veldera.tigervpn.R;
import com.veldera.tigervpn.application.TigerVpnApplication;
import com.veldera.tigervpn.net.Net;
import com.veldera.tigervpn.utils.AlertManager;
import com.veldera.tigervpn.utils.Constants;
import com.veldera.tigervpn.utils.GdprManager;
import com.veldera.tigervpn.utils.OnCompleteListener;
import com.veldera.tigervpn.utils.SessionManager;

import org.json.JSONObject;

public class IntroActivity extends FragmentActivity {

    /**
     * Request codes that onActivityResult uses to tell which child screen returned.
     */
    private final int REGISTER_CODE = 200;
    private final int LOGIN_CODE = 300;

    private SweetAlertDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        Button register = (Button) findViewById(R.id.button_register);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToRegister();
            }
        });

        Button login = (Button) findViewById(R.id.button_login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToLogin();
            }
        });

        // Set to false each time this screen is created, before any login starts.
        Constants.isDemo = false;
        progressDialog = AlertManager.createWaitAlert(this, getString(R.string.please_wait));
        SessionManager.getInstance(this).setDefaultValues();

        // Signed in before: log in again with the stored credentials
        if (SessionManager.getInstance(this).isLoggedIn()) {
            progressDialog.show();

            Net.login(this, SessionManager.getInstance(this).getUsername(),
                    SessionManager.getInstance(this).getPassword(),
                    new OnCompleteListener() {
                @Override
                public void onComplete(JSONObject result, boolean status) {
                    // The dialog closes for both outcomes; a failed automatic login just leaves
                    // the register and login buttons usable.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (status) {

                        // optBoolean gives false when the key is missing or is not a boolean, so
                        // those accounts see the GDPR dialog.
                        boolean gdpr_ack = result.optBoolean("gdpr_acknowledged", false);

                        if (!gdpr_ack) {
                            GdprManager.showGdpr(IntroActivity.this, false,
                                    new OnCompleteListener() {
                                        @Override
                                        public void onComplete(JSONObject result, boolean status) {
                                            // Opens MainActivity whatever status the GDPR dialog
                                            // reports.
                                            goToMain();
                                        }
                                    });
                        } else {
                            goToMain();
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        TigerVpnApplication application = (TigerVpnApplication) getApplication();
        // Fetches the app tracker on every start; the returned object is not kept.
        application.getTracker(TigerVpnApplication.TrackerName.APP_TRACKER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // LoginActivity returns RESULT_OK from its sign-up link, which opens registration here.
        if (requestCode == LOGIN_CODE && resultCode == RESULT_OK) {
            goToRegister();
        }

        // getBooleanExtra defaults to true. A cancel whose "close" extra is false (the login back
        // button) keeps this screen, and true (login reached MainActivity) finishes it. A null
        // Intent never finishes it.
        if (requestCode == LOGIN_CODE && resultCode == RESULT_CANCELED && (data != null) && data.getBooleanExtra("close", true)) {
            finish();
        }

        // RESULT_OK from the register screen opens login, mirroring the login case above.
        if (requestCode == REGISTER_CODE && resultCode == RESULT_OK) {
            goToLogin();
        }

        if (requestCode == REGISTER_CODE && resultCode == RESULT_CANCELED && (data != null) && data.getBooleanExtra("close", true)) {
            finish();
        }
    }

    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finished after starting MainActivity so that pressing back there does not return to this
        // screen.
        finish();
    }

    private void goToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, LOGIN_CODE);
    }

    private void goToRegister() {
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivityForResult(intent, REGISTER_CODE);
    }
}
