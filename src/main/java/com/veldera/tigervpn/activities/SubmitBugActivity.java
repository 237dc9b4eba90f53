/*
 * Lets the user send a bug description along with a log, at most once per five-minute window. The
 * time of the last send is kept in shared preferences under SHARED_PREFS_SENT_BUG_TIME, so the
 * limit holds across restarts of this screen. A send disables the submit button and calls
 * NetworkUtils.sendLog. submitBugReceiver, listening for DEBUG_LOG_OP, re-enables the button and
 * shows either a toast with the error text or the confirmation dialog.
 */
package com.veldera.tigervpn.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.veldera.tigervpn.Constants;
import com.veldera.tigervpn.R;
import com.veldera.tigervpn.utils.DialogBuilder;
import com.veldera.tigervpn.utils.Log;
import com.veldera.tigervpn.utils.NetworkUtils;
import com.veldera.tigervpn.utils.VisualUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SubmitBugActivity extends ActionBarActivity {

    Button btn_submit;
    int elapsedTime = 0;
    /**
     * Supplies the stored user e-mail and the time of the last send.
     */
    private SharedPreferences mSharedPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_bug);
        mSharedPrefs = getSharedPreferences(Constants.SHARED_PREFS, Context.MODE_PRIVATE);

        // Registered before any send can happen so the reply is caught; unregistered in onDestroy.
        registerReceiver(submitBugReceiver, new IntentFilter(Constants.DEBUG_LOG_OP));
        setupToolbar();
        final EditText bug_text = (EditText) findViewById(R.id.input_bug);
        btn_submit = (Button) findViewById(R.id.btn_submit);
        TextView user_mail = (TextView) findViewById(R.id.user_mail);
        TextView found_bug_tag = (TextView) findViewById(R.id.found_bug_tag);
        TextView found_bug_explanation = (TextView) findViewById(R.id.found_bug_explanation);
        VisualUtils.changeFontBold(this, found_bug_tag);
        VisualUtils.changeEditFontRegular(this, bug_text);
        VisualUtils.changeFontRegular(this, found_bug_explanation);
        VisualUtils.changeFontRegular(this, user_mail);
        VisualUtils.changeButtonFontBold(this, btn_submit);
        // Shows the stored e-mail, or an empty label if none was saved.
        user_mail.setText(mSharedPrefs.getString(Constants.SHARED_PREFS_USER_MAIL, ""));

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long time = System.currentTimeMillis();
                // An empty stored value means no report has been sent yet, so the first send never
                // waits.
                if (mSharedPrefs.getString(Constants.SHARED_PREFS_SENT_BUG_TIME, "").equals("")) {
                    btn_submit.setClickable(false);
                    // The timestamp is saved before the request, so a send that later fails still
                    // starts the five-minute window.
                    mSharedPrefs.edit().putString(Constants.SHARED_PREFS_SENT_BUG_TIME, String.valueOf(time)).apply();
                    NetworkUtils.getNetworkUtils(SubmitBugActivity.this).sendLog(SubmitBugActivity.this, bug_text.getText().toString(), 0);
                } else {
                    // allow one report every five minutes
                    if (time - Long.parseLong(mSharedPrefs.getString(Constants.SHARED_PREFS_SENT_BUG_TIME, "")) >= 300000) {
                        // Example: last send at 1,000,000 ms. A click at 1,200,000 gives 200,000 <
                        // 300,000 and shows the stop dialog. A click at 1,300,000 gives exactly
                        // 300,000 and sends again.
                        btn_submit.setClickable(false);
                        mSharedPrefs.edit().putString(Constants.SHARED_PREFS_SENT_BUG_TIME, String.valueOf(time)).apply();
                        NetworkUtils.getNetworkUtils(SubmitBugActivity.this).sendLog(SubmitBugActivity.this, bug_text.getText().toString(), 0);
                    } else {
                        // Inside the window no request is made and the button stays clickable; the
                        // user only gets a dialog.
                        DialogBuilder.stopPressingDialog(SubmitBugActivity.this);
                    }
                }

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(submitBugReceiver);
    }

    private BroadcastReceiver submitBugReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "error" extra defaults to false here, so an intent without it counts as
            // success.
            boolean error = intent.getBooleanExtra("error", false);
            if (error) {
                // The button is re-enabled in both branches, so the user can retry once the time
                // window allows it.
                btn_submit.setClickable(true);
                Toast.makeText(SubmitBugActivity.this, intent.getStringExtra("error_text"), Toast.LENGTH_SHORT).show();
            } else {
                btn_submit.setClickable(true);
                DialogBuilder.submitBugDialog(SubmitBugActivity.this);
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_text);
        setSupportActionBar(toolbar);
        Log.d("toolbar children: " + toolbar.getChildCount());
        TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar_title.setText(R.string.activity_submit_bug_name);
        VisualUtils.changeFontBold(this, toolbar_title);
        Drawable upArrow = getResources().getDrawable(R.drawable.settings_back_btn);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bReturn;

        // The toolbar's up arrow behaves the same as the system back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            bReturn = true;
        } else {
            bReturn = super.onOptionsItemSelected(item);
        }

        return bReturn;
    }
}
