/*
 * Confirms and carries out sign-out for the current user. The wait dialog is built once in
 * onCreate. Each click on the logout button shows it and calls Net.logout, and the callback clears
 * the stored session, logs out of Intercom, closes the dialog and finishes with RESULT_OK.
 * Pressing back finishes with RESULT_CANCELED, and the NetworkStatus callbacks show or hide a
 * no-internet banner.
 */
package com.veldera.tigervpn.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.veldera.tigervpn.R;
import com.veldera.tigervpn.net.Net;
import com.veldera.tigervpn.utils.AlertManager;
import com.veldera.tigervpn.utils.NetworkDetector;
import com.veldera.tigervpn.utils.NetworkStatus;
import com.veldera.tigervpn.utils.OnCompleteListener;
import com.veldera.tigervpn.utils.SessionManager;

import io.intercom.android.sdk.Intercom;

import org.json.JSONObject;

public class LogoutActivity extends AppCompatActivity implements NetworkStatus {

    private SweetAlertDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_logout);

        Button logout = (Button) findViewById(R.id.button_logout);

        // Built once and reused, so repeated clicks show the same dialog.
        progressDialog = AlertManager.createWaitAlert(this, getString(R.string.please_wait));

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog.show();
                Net.logout(LogoutActivity.this,
                        new OnCompleteListener() {
                    @Override
                    public void onComplete(JSONObject result, boolean status) {
                        // Runs without checking status, so the local session and the Intercom user
                        // are cleared even when the server call fails.
                        SessionManager.getInstance(LogoutActivity.this).clearData();

                        Intercom.client().logout();

                        progressDialog.dismiss();
                        // RESULT_OK tells the caller that sign-out happened, as opposed to the
                        // RESULT_CANCELED sent on back.
                        setResult(RESULT_OK);
                        finish();

                    }
                });
            }
        });

        ImageView back_button = (ImageView) findViewById(R.id.back_button);
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView toolbar_text = (TextView) findViewById(R.id.toolbar_title);
        toolbar_text.setText(getString(R.string.logout_button));

        TextView user_logged_in = (TextView) findViewById(R.id.user_logged_in);
        // Shows the username from SessionManager so the user sees which account will be signed
        // out.
        user_logged_in.setText(SessionManager.getInstance(this).getUsername());
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void isOnline(String type) {
        findViewById(R.id.noInternet).setVisibility(View.GONE);
    }

    @Override
    public void isOffline() {
        findViewById(R.id.noInternet).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers with NetworkDetector on each resume so the banner callbacks reach this
        // screen.
        NetworkDetector.getInstance(this).setListener(this);
    }
}
