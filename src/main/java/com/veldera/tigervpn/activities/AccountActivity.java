/*
 * Shows the signed-in user's plan on an account screen and links out to web pages for managing the
 * plan and karma tasks. onCreate binds the views, shows a wait dialog and asks Net.accountInfo for
 * the account. The callback fills in the plan text, traffic lines and image, and stores whether
 * the account is a trial. The two buttons read that stored flag at click time to pick a URL
 * carrying the session token, then open it in WebViewActivity. Once onResume registers the
 * activity with NetworkDetector, the NetworkStatus callbacks show or hide a no-internet banner.
 */
package com.veldera.tigervpn.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.veldera.tigervpn.R;
import com.veldera.tigervpn.net.Net;
import com.veldera.tigervpn.utils.AlertManager;
import com.veldera.tigervpn.utils.DateUtils;
import com.veldera.tigervpn.utils.Log;
import com.veldera.tigervpn.utils.NetworkDetector;
import com.veldera.tigervpn.utils.NetworkStatus;
import com.veldera.tigervpn.utils.OnCompleteListener;
import com.veldera.tigervpn.utils.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends AppCompatActivity implements NetworkStatus {

    private SweetAlertDialog progressDialog;
    /**
     * Stays false until accountInfo succeeds, so clicking either button before the response
     * arrives, or after a failed request, builds the premium URL.
     */
    private boolean is_trial_account;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account);
        ImageView back_button = (ImageView) findViewById(R.id.back_button);
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView toolbar_text = (TextView) findViewById(R.id.toolbar_title);
        toolbar_text.setText(getString(R.string.account_title));
        final TextView accountType = (TextView) findViewById(R.id.accountType);
        final TextView totalTraffic = (TextView) findViewById(R.id.totalTraffic);
        final TextView traffic_left = (TextView) findViewById(R.id.traffic_left);
        final ImageView image = (ImageView) findViewById(R.id.image);
        final TextView user_logged_in = (TextView) findViewById(R.id.user_logged_in);
        user_logged_in.setText(SessionManager.getInstance(this).getUsername());

        final Button button_manage = (Button) findViewById(R.id.button_manage);
        final Button button_karma = (Button) findViewById(R.id.button_karma);

        // Kept in a field because the accountInfo callback dismisses it after onCreate has
        // returned.
        progressDialog = AlertManager.createWaitAlert(this, getString(R.string.please_wait));
        try {
            // show() can throw BadTokenException when the window is not attached; the exception is
            // only logged, so the request below still goes out.
            progressDialog.show();
        } catch (WindowManager.BadTokenException e) {
            Log.printStackTrace(e);
        }
        Net.accountInfo(this, new OnCompleteListener() {
            @Override
            public void onComplete(JSONObject result, boolean status) {
                // Dismissed on both success and failure; on failure the views keep whatever the
                // layout defines.
                progressDialog.dismiss();
                if (status) {
                    try {
                        // If any of these five keys is missing or has the wrong type,
                        // JSONException is thrown and logged, and every view stays untouched
                        // because no setText has run yet.
                        is_trial_account = result.getBoolean("is_trial_account");
                        String expires_at = result.getString("expires_at");
                        String date_now = result.getString("date_now");
                        int trial_days_allowed = result.getInt("trial_days_allowed");
                        String plan = result.getString("plan");

                        // The float from getTimeDifference is handed to getDaysLeft, and the int
                        // cast below truncates that result toward zero, so 4.7 days shows as "4".
                        float timeDifference = DateUtils.getTimeDifference(date_now);

                        if (is_trial_account) {
                            String days_left = "" + (int) DateUtils.getDaysLeft(expires_at, timeDifference);
                            accountType.setText(plan);
                            // Trial accounts show the allowed trial days in the total line and the
                            // remaining days in traffic_left, each through a format string with
                            // one placeholder.
                            totalTraffic.setText(String.format(getString(R.string.account_traffic_total), "" + trial_days_allowed));
                            traffic_left.setVisibility(View.VISIBLE);
                            traffic_left.setText(String.format(getString(R.string.account_traffic_left), days_left));
                            image.setImageResource(R.drawable.tiger_trial);
                        } else {
                            accountType.setText(plan);
                            totalTraffic.setText(getString(R.string.account_premium));
                            // GONE, unlike INVISIBLE, removes the remaining-days line from the
                            // layout for paid accounts.
                            traffic_left.setVisibility(View.GONE);
                            image.setImageResource(R.drawable.tiger_premium);
                        }
                    } catch (JSONException e) {
                        Log.printStackTrace(e);

                    }
                }
            }
        });

        button_manage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String URL;
                if (is_trial_account) {
                    // The token is read from SessionManager on each click, so the link uses
                    // whatever token is stored at that moment; the two branches differ only in the
                    // campaign part of the query.
                    URL = "https://www.account-portal.example/token-login/" + SessionManager.getInstance(AccountActivity.this).getToken() + "/pricing?utm_source=ANDROID_App_v3&utm_medium=Account%20Settings&utm_campaign=Android%20Free%20Trial%20-%20Manage%20Account";
                } else {
                    URL = "https://www.account-portal.example/token-login/" + SessionManager.getInstance(AccountActivity.this).getToken() + "/pricing?utm_source=ANDROID_App_v3&utm_medium=Account%20Settings&utm_campaign=Android%20Premium%20-%20Manage%20Account";
                }
                // The built address is passed to WebViewActivity under the "URL" extra key.
                Intent intent = new Intent(AccountActivity.this, WebViewActivity.class);
                intent.putExtra("URL", URL);
                startActivity(intent);
            }
        });

        button_karma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String URL;
                if (is_trial_account) {
                    // Built the same way as the manage link, but with the karma path in place of
                    // pricing.
                    URL = "https://www.account-portal.example/token-login/" + SessionManager.getInstance(AccountActivity.this).getToken() + "/karma?utm_source=ANDROID_App_v3&utm_medium=Account%20Settings&utm_campaign=Android%20Free%20Trial%20-%20Karma%20Tasks";
                } else {
                    URL = "https://www.account-portal.example/token-login/" + SessionManager.getInstance(AccountActivity.this).getToken() + "/karma?utm_source=ANDROID_App_v3&utm_medium=Account%20Settings&utm_campaign=Android%20Premium%20-%20Karma%20Tasks";
                }
                Intent intent = new Intent(AccountActivity.this, WebViewActivity.class);
                intent.putExtra("URL", URL);
                startActivity(intent);
            }
        });
    }

    /**
     * Hides the no-internet banner whatever connection type is reported.
     */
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
        // Re-registers this activity with the NetworkDetector singleton on every resume, which is
        // how isOnline and isOffline reach this screen.
        NetworkDetector.getInstance(this).setListener(this);
    }

    @Override
    public void onBackPressed() {
        // Reports RESULT_CANCELED to a caller that started this screen for a result.
        setResult(RESULT_CANCELED);
        finish();
    }
}
