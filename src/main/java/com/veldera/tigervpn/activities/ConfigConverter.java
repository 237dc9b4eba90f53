/*
 * Imports a config file named by the path of the intent's data URI. The new profile's UUID goes
 * back to the caller under LaunchVPN.EXTRA_PROFILE_UUID, and the activity closes straight away
 * either way.
 */
package com.veldera.tigervpn.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.veldera.tigervpn.utils.ImportProfile;
import com.veldera.tigervpn.utils.LaunchVPN;

import java.io.File;

/**
 * Imports the config file of an IMPORT_PROFILE intent; answers RESULT_OK with the profile's UUID.
 */
public class ConfigConverter extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        String uuid = null;
        // Any other action, a missing URI, or a URI without a path leaves uuid null, which answers
        // RESULT_CANCELED.
        if ("com.veldera.tigervpn.IMPORT_PROFILE".equals(getIntent().getAction()) && uri != null && uri.getPath() != null) {
            File file = new File(uri.getPath());
            // The file's name is passed as the import's name argument.
            uuid = ImportProfile.importConfig(this, file, file.getName());
        }
        if (uuid != null) {
            setResult(RESULT_OK, new Intent().putExtra(LaunchVPN.EXTRA_PROFILE_UUID, uuid));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
