/*
 * Troubleshooting menu: four support rows plus a line showing the app's version name.
 * createSettings builds the rows and a click handler that routes each tap by the row's action
 * number. A tap goes to the report screen, to WebViewActivity with a page address in the "URL"
 * extra, or to Intercom's message composer. setVersion fills the version line from the package
 * manager. On each resume this screen becomes the NetworkDetector listener that toggles the
 * offline banner.
 */
package com.veldera.tigervpn.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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

public class SettingsTroubleshootingActivity extends AppCompatActivity implements NetworkStatus {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_troubleshooting);

        createSettings();
        setVersion();

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar_title.setText(getString(R.string.activity_settings_troubleshooting_title));
    }

    private void setVersion() {
        TextView versionText = (TextView) findViewById(R.id.version);
        PackageInfo pInfo;
        // Starts empty so a failed lookup leaves the version line hidden rather than showing a
        // blank version.
        String version = "";
        try {
            // Looks up this app's own package, and flags 0 asks for no extra package details.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The version fills the format argument of string_version. For example, a versionName of
        // "2.4" is inserted into that text and the line is shown.
        versionText.setText(getString(R.string.string_version, version));
        // An empty version hides the line entirely instead of leaving the bare label.
        versionText.setVisibility(version.equalsIgnoreCase("") ? View.GONE : View.VISIBLE);
    }

    private void createSettings() {
        // Final so the click handler can map a tapped position to its row; the add order is the
        // display order.
        final ArrayList<Setting> settings = new ArrayList<>();
        settings.add(new Setting(getString(R.string.activity_settings_troubleshooting_submit_report), R.drawable.ic_submit_report, Setting.SUBMIT_REPORT));
        settings.add(new Setting(getString(R.string.activity_settings_troubleshooting_vpn_status), R.drawable.ic_vpn_status, Setting.VPN_STATUS));
        settings.add(new Setting(getString(R.string.activity_settings_troubleshooting_help), R.drawable.ic_help, Setting.HELP));
        settings.add(new Setting(getString(R.string.activity_settings_troubleshooting_chat), R.drawable.ic_chatbubbles, Setting.CHAT));

        ListView listView = (ListView) findViewById(R.id.listView);
        SettingsAdapter settingsAdapter = new SettingsAdapter(SettingsTroubleshootingActivity.this, settings, 3);
        listView.setAdapter(settingsAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are routed by action, so reordering the list above needs no change here.
                switch (settings.get(position).action) {
                    case Setting.SUBMIT_REPORT:
                        startActivity(new Intent(SettingsTroubleshootingActivity.this, SubmitReportActivity.class));
                        break;
                    case Setting.VPN_STATUS:
                        // Both web rows open WebViewActivity and differ only in the address put
                        // under the "URL" extra.
                        Intent statusIntent = new Intent(SettingsTroubleshootingActivity.this, WebViewActivity.class);
                        statusIntent.putExtra("URL", "http://status.vpn-service.example");
                        startActivity(statusIntent);
                        break;
                    case Setting.HELP:
                        Intent guideIntent = new Intent(SettingsTroubleshootingActivity.this, WebViewActivity.class);
                        guideIntent.putExtra("URL", " http://guide.vpn-service.example");
                        startActivity(guideIntent);
                        break;
                    case Setting.CHAT:
                        // Opens the support message composer through Intercom's shared client; no
                        // result comes back to this screen.
                        Intercom.client().displayMessageComposer();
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
        NetworkDetector.getInstance(this).setListener(this);
    }
}
