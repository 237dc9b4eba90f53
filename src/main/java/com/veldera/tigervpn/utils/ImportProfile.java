/*
 * Parses an OpenVPN config line by line into a new VpnProfile, starting from port 1194 over UDP,
 * and saves it through ProfileManager only when a remote host was found. Later directives
 * overwrite earlier ones. The two helpers turn a relative path into one beside the config and read
 * the username and password from a credentials file.
 */
package com.veldera.tigervpn.utils;

import android.content.Context;

import com.veldera.tigervpn.VpnProfile;
import com.veldera.tigervpn.core.ProfileManager;
import com.veldera.tigervpn.datasets.Server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Imports an .ovpn config into a saved profile. Reads what the engine uses: the remote host and
 * port, the protocol, and the CA and credentials files (relative names resolve next to the
 * config).
 */
public class ImportProfile {

    /**
     * @return the new profile's UUID, or null when the config can't be read or names no remote
     */
    public static String importConfig(Server server, Context context, File file) {
        // Names the profile after the server's verbose_name.
        return importConfig(context, file, server.verbose_name);
    }

    public static String importConfig(Context context, File file, String name) {
        VpnProfile profile = new VpnProfile(name);
        profile.mServerPort = 1194;
        profile.mUseUdp = true;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] words = line.trim().split("\\s+");
                // Keys on the first word; a blank line splits to one empty word and matches no
                // case.
                switch (words[0]) {
                    case "remote":
                        if (words.length > 1) profile.mServerName = words[1];
                        // A non-numeric port throws NumberFormatException, caught below, so the
                        // import returns null.
                        if (words.length > 2) profile.mServerPort = Integer.parseInt(words[2]);
                        // For example "remote host1 443 tcp-client" gives host1, port 443 and TCP.
                        if (words.length > 3) profile.mUseUdp = words[3].startsWith("udp");
                        break;
                    case "proto":
                        // A proto line after remote overrides remote's protocol, and vice versa.
                        if (words.length > 1) profile.mUseUdp = words[1].startsWith("udp");
                        break;
                    case "ca":
                        if (words.length > 1) profile.mCaFilename = resolve(file, words[1]).getAbsolutePath();
                        break;
                    case "auth-user-pass":
                        if (words.length > 1) readCredentials(profile, resolve(file, words[1]));
                        break;
                }
            }
        } catch (IOException | NumberFormatException e) {
            Log.printStackTrace(e);
            return null;
        }
        // A readable config without a usable remote line saves nothing.
        if (profile.mServerName == null) return null;
        ProfileManager.getInstance(context).saveProfile(context, profile);
        return profile.getUUID().toString();
    }

    private static File resolve(File config, String name) {
        File file = new File(name);
        return file.isAbsolute() ? file : new File(config.getParentFile(), name);
    }

    private static void readCredentials(VpnProfile profile, File file) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            // A file shorter than two lines leaves the missing fields null.
            profile.mUsername = reader.readLine();
            profile.mPassword = reader.readLine();
        }
    }
}
