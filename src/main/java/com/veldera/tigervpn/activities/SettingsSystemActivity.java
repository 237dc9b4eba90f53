/*
 * Shows three on/off system preferences and saves each one as soon as it is toggled.
 * loadSavedSettings builds the three Setting objects and fills their values from SessionManager.
 * createSettings then puts those same objects in the adapter's list, so it must run second or the
 * list would hold nulls. A tap flips the value on the shared object, redraws the list and passes
 * the matching field to SessionManager.saveSetting. The saved value is the flipped one because the
 * field and the list entry are one object.
 */
package com.veldera.tigervpn.activities;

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
import com.veldera.tigervpn.utils.SessionManager;

import java.util.ArrayList;

public class SettingsSystemActivity extends AppCompatActivity implements NetworkStatus {
    /**
     * Kept as fields so the click handler can save them by action; the list rows are these same
     * instances.
     */
    private Setting sort_by_name, show_favorites_default, tcp_override;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        loadSavedSettings();

        createSettings();

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar_title.setText(getString(R.string.activity_settings_system_settings_title));
    }

    private void loadSavedSettings() {
        // Icon 0 means no drawable. The action numbers are the keys for the switch below and for
        // SessionManager lookups.
        sort_by_name = new Setting(getString(R.string.activity_settings_system_sort_by_city), 0, Setting.SORT_BY_NAME);
        show_favorites_default = new Setting(getString(R.string.activity_settings_system_show_favorites_default), 0, Setting.SHOW_FAVORITES_DEFAULT);
        tcp_override = new Setting(getString(R.string.activity_settings_system_tcp_override), 0, Setting.TCP_OVERRIDE);

        // Values are read once here, so a change stored elsewhere while this screen is open only
        // shows after it is recreated.
        sort_by_name.value = SessionManager.getInstance(this).getSettingValue(sort_by_name);
        show_favorites_default.value = SessionManager.getInstance(this).getSettingValue(show_favorites_default);
        tcp_override.value = SessionManager.getInstance(this).getSettingValue(tcp_override);
    }

    private void createSettings() {
        final ArrayList<Setting> settings = new ArrayList<>();

        // This order, with the TCP override first, is the display order. The click handler finds
        // entries by action, not by position.
        settings.add(tcp_override);
        settings.add(sort_by_name);
        settings.add(show_favorites_default);

        ListView listView = (ListView) findViewById(R.id.listView);
        final SettingsAdapter settingsAdapter = new SettingsAdapter(SettingsSystemActivity.this, settings, 2);
        listView.setAdapter(settingsAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The value is toggled, then redrawn, then saved. For example, a row showing true
                // becomes false, the adapter redraws it as off, and false is what gets stored.
                settings.get(position).setValue(!settings.get(position).getValue());
                settingsAdapter.notifyDataSetChanged();
                // An action outside these three cases would toggle on screen but never be saved.
                switch (settings.get(position).action) {
                    case Setting.SORT_BY_NAME:
                        SessionManager.getInstance(SettingsSystemActivity.this).
                                saveSetting(sort_by_name);
                        break;
                    case Setting.SHOW_FAVORITES_DEFAULT:
                        SessionManager.getInstance(SettingsSystemActivity.this).
                                saveSetting(show_favorites_default);
                        break;
                    case Setting.TCP_OVERRIDE:
                        SessionManager.getInstance(SettingsSystemActivity.this).
                                saveSetting(tcp_override);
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
