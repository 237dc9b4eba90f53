/*
 * Runs the VPN path from server list to tunnel state: Net fetches the servers, the certificate and
 * a config from the test server, ImportProfile stores a profile, LaunchVPN starts OpenVpnService
 * with its UUID, and each state the service reports through VpnStatus is appended to states as
 * state/level. The tests expect de1's remote to answer and us1's not to.
 */
package com.veldera.tigervpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.veldera.tigervpn.core.ConnectionStatus;
import com.veldera.tigervpn.core.ProfileManager;
import com.veldera.tigervpn.core.VpnStatus;
import com.veldera.tigervpn.datasets.Server;
import com.veldera.tigervpn.datasets.Setting;
import com.veldera.tigervpn.net.Net;
import com.veldera.tigervpn.utils.ImportProfile;
import com.veldera.tigervpn.utils.SessionManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

public class VpnCoreTest extends AppTest {
    /**
     * Written by the listener, which may be called from the service's own connecting thread, so
     * writes and reported() lock on the list.
     */
    private final List<String> states = new ArrayList<>();
    private Context context;

    @Before
    public void signIn() throws Exception {
        context = RuntimeEnvironment.getApplication();
        login("trial@tiger.example", "tiger-trial");
        VpnStatus.addStateListener(new VpnStatus.StateListener() {
            @Override
            public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
                synchronized (states) {
                    states.add(state + "/" + level);
                }
            }
        });
    }

    /**
     * Matches on the text of the whole list, so a state counts as reported wherever it appears.
     */
    private boolean reported(String state) {
        synchronized (states) {
            return states.toString().contains(state);
        }
    }

    /**
     * Picks a server by short_name from the live server list and fails the test with the name when
     * none matches.
     */
    private Server server(String shortName) throws Exception {
        JSONArray data = call(l -> Net.getServers(context, l)).getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            if (data.getJSONObject(i).getString("short_name").equals(shortName)) return new Server(data.getJSONObject(i));
        }
        throw new AssertionError(shortName);
    }

    /** Certificate, config and import, as MainActivity.connectTo does them. */
    private String importProfile(Server server) throws Exception {
        // The certificate is fetched first; ca.crt must be on disk before the config is imported.
        call(l -> Net.getCertificate(context, l));
        assertTrue(new File(context.getFilesDir(), "ca.crt").exists());
        File config = new File(call(l -> Net.getOpenVPNConfig(context, server, l)).getString("file"));
        return ImportProfile.importConfig(server, context, config);
    }

    private Activity launch(String uuid) {
        // LaunchVPN is opened the way a shortcut opens it, with the profile UUID as an extra.
        Intent intent = new Intent(context, com.veldera.tigervpn.LaunchVPN.class).putExtra("com.veldera.tigervpn.shortcutProfileUUID", uuid);
        return Robolectric.buildActivity(com.veldera.tigervpn.LaunchVPN.class, intent).setup().get();
    }

    @Test
    public void importedProfileWhoseRemoteAnswersConnectsAndStops() throws Exception {
        String uuid = importProfile(server("de1"));
        VpnProfile profile = ProfileManager.get(context, uuid);
        assertEquals("Frankfurt", profile.mName);
        assertEquals("127.0.0.2:1194", profile.mServerName + ":" + profile.mServerPort);
        assertTrue(profile.mUseUdp);

        // With no permission prompt needed, LaunchVPN must finish at once.
        assertTrue(launch(uuid).isFinishing());
        runStartedService();
        waitFor("connected", () -> reported("CONNECTED/LEVEL_CONNECTED"));
        assertTrue(states.indexOf("VPN_GENERATE_CONFIG/LEVEL_START") < states.indexOf("CONNECTED/LEVEL_CONNECTED"));

        vpnService.getManagement().stopVPN(false);
        // stopVPN must leave not-connected as the last state and clear the management handle.
        assertTrue(states.get(states.size() - 1).endsWith("/LEVEL_NOTCONNECTED"));
        assertEquals(null, vpnService.getManagement());
    }

    @Test
    public void profileWhoseRemoteDoesNotAnswerEndsNotConnected() throws Exception {
        // us1's remote does not answer, so the connect attempt fails and the last state must be
        // NOPROCESS.
        String uuid = importProfile(server("us1"));
        launch(uuid);
        runStartedService();
        waitFor("not connected", () -> states.size() > 3 && states.get(states.size() - 1).equals("NOPROCESS/LEVEL_NOTCONNECTED"));
        assertTrue(!reported("CONNECTED/LEVEL_CONNECTED") && reported("CONNECTING/LEVEL_CONNECTING_NO_SERVER_REPLY_YET"));
    }

    @Test
    public void refusedVpnPermissionIsReported() throws Exception {
        // A non-null prepare result means the system would ask for VPN permission, so LaunchVPN
        // starts that request for a result.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PERMISSION"));
        Activity activity = launch(importProfile(server("de1")));
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Cancelling the request must be reported and must start no service.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertTrue(reported("USER_VPN_PERMISSION_CANCELLED/LEVEL_NOTCONNECTED"));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void tcpOverrideAsksForTheTcpConfig() throws Exception {
        // Setting 11 stored as true is the TCP override: the config then fetched must use proto
        // tcp and remote port 443.
        Setting tcp = new Setting("tcp", 0, 11);
        tcp.setValue(true);
        SessionManager.getInstance(context).saveSetting(tcp);
        Server server = server("de1");
        String config = new String(Files.readAllBytes(new File(call(l -> Net.getOpenVPNConfig(context, server, l)).getString("file")).toPath()));
        assertTrue(config, config.contains("proto tcp") && config.contains("remote 127.0.0.2 443"));
    }
}
