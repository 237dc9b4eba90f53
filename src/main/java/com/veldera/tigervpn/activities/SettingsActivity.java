/*
 * Lists the top-level settings rows and routes a tap by the row's Setting action number rather
 * than by its position. createSettings builds six rows, hands them to SettingsAdapter and keeps
 * the same list for the click handler to look up the tapped action. Four rows start another
 * screen, while the messages and rate-us rows call Intercom or the store. The logout screen is
 * started for a result under LOGOUT_CODE, and onActivityResult forwards a successful logout to
 * this screen's caller and closes it. On every resume the activity becomes the NetworkDetector
 * listener that shows or hides the offline banner.
 */
package com.veldera.tigervpn.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.veldera.tigervpn.R;
import com.veldera.tigervpn.adapters.SettingsAdapter;
import com.veldera.tigervpn.datasets.Setting;
import com.veldera.tigervpn.utils.NetworkDetector;
import com.veldera.tigervpn.utils.NetworkStatus;

import io.intercom.android.sdk.Intercom;

import java.util.ArrayList;

/**
 * Top-level settings menu. When logout completes it returns RESULT_OK with "action"
 * Setting.LOGOUT to its caller.
 */
public class SettingsActivity extends AppCompatActivity implements NetworkStatus {
    /**
     * Request code that ties the logout screen's result to this activity; onActivityResult ignores
     * any other code.
     */
    private final int LOGOUT_CODE = 400;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        createSettings();

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar_title.setText(getString(R.string.activity_settings_title));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled logout or any other result code leaves this screen open.
        if (requestCode == LOGOUT_CODE && resultCode == RESULT_OK) {
            // The logout row's own action number, so the caller receives the same code the menu
            // uses.
            setResult(RESULT_OK, new Intent().putExtra("action", Setting.LOGOUT));
            finish();
        }
    }

    private void createSettings(){
        // The list is final because the click listener reads it to map a tapped position to its
        // action. The add order here is the display order.
        final ArrayList<Setting> settings = new ArrayList<>();
        settings.add(new Setting(getString(R.string.activity_settings_system_settings_title), R.drawable.ic_system_settings, Setting.SYSTEM_SETTINGS));
        settings.add(new Setting(getString(R.string.activity_settings_troubleshooting_title), R.drawable.ic_troubleshooting, Setting.TROUBLESHOOTING));
        settings.add(new Setting(getString(R.string.activity_settings_account_settings_title), R.drawable.ic_account_settings, Setting.ACCOUNT_SETTINGS));

        settings.add(new Setting(getString(R.string.settings_messages), R.drawable.ic_chatbubbles2, Setting.MESSAGES));
        settings.add(new Setting(getString(R.string.rate_us), R.drawable.ic_heart_grey_2, Setting.RATE_US));
        settings.add(new Setting(getString(R.string.activity_settings_logout), R.drawable.ic_logout, Setting.LOGOUT));

        ListView listView = (ListView) findViewById(R.id.listView);
        SettingsAdapter settingsAdapter = new SettingsAdapter(SettingsActivity.this, settings, 1);
        listView.setAdapter(settingsAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Because the switch is on action, reordering the rows above needs no change here.
                // An action with no case is ignored.
                switch (settings.get(position).action){
                    case Setting.SYSTEM_SETTINGS:
                        startActivity(new Intent(SettingsActivity.this, SettingsSystemActivity.class));
                        break;
                    case Setting.TROUBLESHOOTING:
                        startActivity(new Intent(SettingsActivity.this, SettingsTroubleshootingActivity.class));
                        break;
                    case Setting.ACCOUNT_SETTINGS:
                        startActivity(new Intent(SettingsActivity.this, AccountActivity.class));
                        break;
                    case Setting.LOGOUT:
                        // Started for a result so the outcome returns to onActivityResult under
                        // LOGOUT_CODE.
                        startActivityForResult(new Intent(SettingsActivity.this, LogoutActivity.class), LOGOUT_CODE);
                        break;
                    case Setting.MESSAGES:
                        Intercom.client().displayConversationsList();
                        break;
                    case Setting.RATE_US:
                        // The store link is built from this app's own package name, so it opens
                        // the page for the installed app.
                        final Uri uri = Uri.parse("market://details?id=" + getPackageName());
                        final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        // NO_HISTORY keeps the store screen out of the back stack once the user
                        // leaves it.
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            // No store app installed, open the store page in a browser
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id="
                                            + getPackageName())));
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void isOnline(String status) {
        findViewById(R.id.noInternet).setVisibility(View.GONE);
    }

    @Override
    public void isOffline() {
        findViewById(R.id.noInternet).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registering on each resume makes this screen the banner's owner again after returning
        // from a child screen.
        NetworkDetector.getInstance(this).setListener(this);
    }
}
