/*
 * Robolectric tests of the app's boot autoconnect, token refresh, statistics screen, bug report
 * and forced logout on an HTTP error, all against the seeded test API. The boot tests deliver the
 * boot broadcast straight to the receiver and build the BootActivity it started. Several of them
 * change the API's seed data, add a receiver or set preferences before that activity runs, so the
 * app reads the altered state. One test drives the whole autoconnect path by hand: config import,
 * handing the result back, launching the VPN and running the started service. Helpers read the
 * app's private preferences and make an address whose port 80 never answers.
 */
package com.veldera.tigervpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.widget.ListView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.veldera.tigervpn.activities.ConfigConverter;
import com.veldera.tigervpn.activities.LoginActivity;
import com.veldera.tigervpn.activities.StatsActivity;
import com.veldera.tigervpn.activities.SubmitBugActivity;
import com.veldera.tigervpn.core.ConnectionStatus;
import com.veldera.tigervpn.core.VpnStatus;
import com.veldera.tigervpn.utils.BootActivity;
import com.veldera.tigervpn.utils.BootReciever;
import com.veldera.tigervpn.utils.RefreshTokenReceiver;
import com.veldera.tigervpn.utils.RefreshTokenService;
import com.veldera.tigervpn.utils.SessionManager;
import com.veldera.tigervpn.utils.StatsObject;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

public class OlderClassesTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The app's private preference file, where the session, autoconnect flag and last-server
     * values are read and written.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences(Constants.SHARED_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the broadcast started no activity, as happens with autoconnect off;
     * otherwise the started intent must name BootActivity and is run through setup with that same
     * intent.
     */
    private ActivityController<BootActivity> bootController() {
        new BootReciever().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started == null) return null;
        assertEquals(BootActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(BootActivity.class, started).setup();
    }

    /**
     * Signs in with autoconnect on, as the settings leave it.
     */
    private void autoconnect(String email, String password) throws Exception {
        // Signs in first, then sets the flag with a synchronous commit so BootActivity reads it at
        // once.
        login(email, password);
        prefs().edit().putBoolean(Constants.SHARED_PREFS_AUTOCONNECT, true).commit();
    }

    private BootActivity boot() {
        ActivityController<BootActivity> boot = bootController();
        return boot == null ? null : boot.get();
    }

    /**
     * Port 80 of the address takes no connection, as with a server that drops the packets: its
     * queue is kept full.
     */
    private static ServerSocket silentServer(String address) throws Exception {
        // A backlog of one on the given loopback address; the server never accepts, so each
        // connect fills the queue until one times out after 200 ms, and from then on further
        // connects hang rather than being refused.
        ServerSocket server = new ServerSocket(80, 1, InetAddress.getByName(address));
        try {
            while (true) new Socket().connect(server.getLocalSocketAddress(), 200);
        } catch (SocketTimeoutException full) {
            return server;
        }
    }

    /**
     * Reads the whole file as UTF-8 text.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void bootWithAutoconnectConnectsToTheFastestTrialServer() throws Exception {
        login("trial@tiger.example", "tiger-trial");
        // With autoconnect still off, the boot receiver starts nothing, so no activity is built.
        assertEquals(null, boot());
        prefs().edit().putBoolean(Constants.SHARED_PREFS_AUTOCONNECT, true).putBoolean(Constants.SHARED_PREFS_NOTIFICATIONS, true).commit();
        // Zurich lists no coordinates; Amsterdam drops the ping's packets
        api.seed.getJSONArray("servers").getJSONObject(2).put("lat", "");
        api.seed.getJSONArray("servers").getJSONObject(1).put("ip_address", "127.0.0.6");
        ServerSocket silent = silentServer("127.0.0.6");
        BootActivity boot = boot();
        shadowOf(boot).getNextStartedActivityForResult(); // Robolectric lists the receiver's start here too
        // The activity asks for the config import only after it has written the credentials, CA
        // certificate and config files checked below.
        waitFor("import asked", () -> shadowOf(boot).peekNextStartedActivityForResult() != null);
        assertEquals("vt1001\nk8s2mq", read(new File(app.getFilesDir(), "pass.txt")));
        assertTrue(read(new File(app.getFilesDir(), "ca.crt")).startsWith("-----BEGIN CERTIFICATE-----"));
        // The config names the CA file and the credentials file by relative path, so both have to
        // sit beside it in the files directory.
        assertTrue(read(new File(app.getFilesDir(), "tigerVPN.ovpn")).contains("ca ca.crt\nauth-user-pass pass.txt\n"));

        Intent toImport = shadowOf(boot).getNextStartedActivityForResult().intent;
        ConfigConverter converter = Robolectric.buildActivity(ConfigConverter.class, toImport).setup().get();
        // The converter's result is handed back to BootActivity by the test itself, which then
        // starts LaunchVPN.
        shadowOf(boot).receiveResult(toImport, shadowOf(converter).getResultCode(), shadowOf(converter).getResultIntent());
        Intent launch = shadowOf(boot).getNextStartedActivity();
        // Setting up LaunchVPN with that intent starts the VPN service for the profile named by
        // the shortcut UUID extra; that profile must carry the account's VPN user name.
        Robolectric.buildActivity(LaunchVPN.class, launch).setup();
        VpnProfile profile = com.veldera.tigervpn.core.ProfileManager.get(app, launch.getStringExtra("com.veldera.tigervpn.shortcutProfileUUID"));
        assertEquals("vt1001", profile.mUsername);
        runStartedService();

        // BootActivity finishes once the connection is up.
        waitFor("connected", boot::isFinishing);
        silent.close();
        // the fastest of the trial servers that answer
        String last = prefs().getString(Constants.SHARED_PREFS_LAST_VPN, "") + " " + prefs().getString(Constants.SHARED_PREFS_LAST_VPN_FULL, "")
                + " " + prefs().getString(Constants.SHARED_PREFS_LAST_VPN_COUNTRY, "");
        // Zurich and Amsterdam are ruled out by the two seed changes above, which leaves
        // Frankfurt, stored as de1 with its city and country code.
        assertEquals("de1 Frankfurt DE", last);
        // The connection date is stored as today's date in yyyy-MM-dd form.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date()), prefs().getString(Constants.SHARED_PREFS_LAST_VPN_DATE, ""));
        assertTrue(prefs().getBoolean(Constants.SHARED_PREFS_LAST_VPN_STATUS, false));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 101 carries the connected server's full name, which is shown because the
        // notifications preference was turned on.
        assertEquals("Connected to: " + prefs().getString(Constants.SHARED_PREFS_LAST_VPN_FULL, ""), shadowOf(shadowOf(notifications).getNotification(101)).getContentText().toString());
    }

    @Test
    public void bootWhoseServerListFailsTurnsOnlyAutoconnectOff() throws Exception {
        // The server list fails for this account; afterwards only the autoconnect key is gone,
        // while the login and the stored VPN user name remain.
        autoconnect("expired@tiger.example", "tiger-expired");
        BootActivity boot = boot();
        waitFor("failed list", boot::isFinishing);
        assertEquals(app.getString(R.string.boot_error_message), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains(Constants.SHARED_PREFS_AUTOCONNECT));
        assertTrue(SessionManager.getInstance(app).isLoggedIn());
        assertEquals("vt1002", prefs().getString(Constants.SHARED_PREFS_VPN_USR, ""));
    }

    @Test
    public void bootGivesUpWhenItsServerIsGoneBeforeTheConfig() throws Exception {
        autoconnect("trial@tiger.example", "tiger-trial");
        // Runs when the app broadcasts SERVERS_OP and empties the seed's server list, so the later
        // config request no longer finds the chosen server.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    api.seed.put("servers", new JSONArray());
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
            }
        }, new IntentFilter(Constants.SERVERS_OP));
        BootActivity boot = boot();
        waitFor("gave up", boot::isFinishing);
        // No receiver for OPENVPN_OP remains registered, so giving up also unregisters it.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(receiver.intentFilter.hasAction(Constants.OPENVPN_OP));
        }
        // a server that is not found does not end the session
        assertTrue(SessionManager.getInstance(app).isLoggedIn());
        assertFalse(alertText().contains(app.getString(R.string.force_logout_content)));
    }

    @Test
    public void bootWhereNoTrialServerAnswersGivesUp() throws Exception {
        autoconnect("trial@tiger.example", "tiger-trial");
        api.seed.getJSONArray("servers").getJSONObject(0).put("ip_address", "127.0.0.9");
        api.seed.getJSONArray("servers").getJSONObject(1).put("ip_address", "127.0.0.9");
        BootActivity boot = boot();
        waitFor("gave up", boot::isFinishing);
    }

    @Test
    public void bootWhileTheVpnIsUpClosesAndItsListenerGoesWithIt() throws Exception {
        autoconnect("trial@tiger.example", "tiger-trial");
        // The VPN is marked connected before boot, so BootActivity finishes at once without
        // storing a last server.
        VpnStatus.updateStateString("CONNECTED", "", R.string.state_connected, ConnectionStatus.LEVEL_CONNECTED);
        ActivityController<BootActivity> boot = bootController();
        assertTrue(boot.get().isFinishing());
        assertFalse(prefs().contains(Constants.SHARED_PREFS_LAST_VPN));
        boot.pause().stop().destroy();
        prefs().edit().putBoolean(Constants.SHARED_PREFS_LAST_VPN_STATUS, true).commit();
        VpnStatus.updateStateString("NOPROCESS", "", R.string.state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED);
        idle(10);
        // The flag is set after destroy and still reads true after the NOPROCESS update, showing
        // the destroyed activity's state listener went with it.
        assertTrue(prefs().getBoolean(Constants.SHARED_PREFS_LAST_VPN_STATUS, false));
    }

    @Test
    public void refreshAlarmStoresANewToken() throws Exception {
        login("trial@tiger.example", "tiger-trial");
        String old = SessionManager.getInstance(app).getToken();
        // The alarm receiver only starts RefreshTokenService; the test builds that service from
        // the started intent and runs its start command.
        new RefreshTokenReceiver().onReceive(app, new Intent());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RefreshTokenService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(RefreshTokenService.class, started).create().startCommand(0, 1);
        waitFor("new token", () -> !SessionManager.getInstance(app).getToken().equals(old));
        // The new token is accepted by the account endpoint and the old one is refused with 401.
        assertEquals(200, open(api.base() + "api/v3/account?api_key=" + SessionManager.getInstance(app).getToken()));
        assertEquals(401, open(api.base() + "api/v3/account?api_key=" + old));
    }

    @Test
    public void statsShowTheLastThreeMonthsNewestFirstOrNoStats() throws Exception {
        login("trial@tiger.example", "tiger-trial");
        StatsActivity stats = start(StatsActivity.class);
        ListView list = (ListView) stats.findViewById(R.id.stats_list);
        waitFor("stats", () -> list.getAdapter() != null);
        // Three sessions are listed, with the newest start time first and the oldest last.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("2026-12-01T12:00:00Z", ((StatsObject) list.getAdapter().getItem(0)).getStart_time());
        assertEquals("2026-10-03T18:30:00Z", ((StatsObject) list.getAdapter().getItem(2)).getStart_time());
        android.view.View row = list.getAdapter().getView(1, null, list);
        assertEquals("de1.vpnservice.example", ((android.widget.TextView) row.findViewById(R.id.location)).getText().toString());
        // Row 1 shows the duration as days, hours, minutes and seconds and the volume in MB with
        // one decimal.
        assertEquals("0d 2h 0m 30s", ((android.widget.TextView) row.findViewById(R.id.session_duration)).getText().toString());
        assertEquals("94.0MB", ((android.widget.TextView) row.findViewById(R.id.session_volume)).getText().toString());
        assertFalse(shown(stats, R.id.no_stats));

        // A second account with no sessions gets the no-stats view.
        login("premium@tiger.example", "tiger-premium");
        StatsActivity none = start(StatsActivity.class);
        waitFor("no stats", () -> shown(none, R.id.no_stats));
    }

    @Test
    public void submitBugSendsTheLogOncePerFiveMinutes() throws Exception {
        login("trial@tiger.example", "tiger-trial");
        // A line is logged before the screen opens so that the sent report's log can be checked
        // for it.
        VpnStatus.logInfo("engine line");
        SubmitBugActivity bug = start(SubmitBugActivity.class);
        assertEquals("trial@tiger.example", text(bug, R.id.user_mail));
        type(bug, R.id.input_bug, "No connection after boot");
        bug.findViewById(R.id.btn_submit).performClick();
        waitFor("thanks", () -> alertText().contains(bug.getString(R.string.submit_bug_thanks_content)));
        JSONObject sent = api.account("trial@tiger.example").reports.get(0);
        assertEquals("No connection after boot", sent.getString("message"));
        assertTrue(sent.getString("log"), sent.getString("log").contains("engine line\n"));

        // A second submit straight away gets a warning dialog and sends nothing, so the account
        // still holds one report.
        bug.findViewById(R.id.btn_submit).performClick();
        assertEquals(SweetAlertDialog.WARNING_TYPE, ((SweetAlertDialog) dialog()).getAlertType());
        assertEquals(1, api.account("trial@tiger.example").reports.size());
    }

    @Test
    public void httpErrorForcesALogout() throws Exception {
        login("trial@tiger.example", "tiger-trial");
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // An alarm for RefreshTokenReceiver an hour ahead is scheduled so the test can show the
        // logout cancels it.
        alarms.set(AlarmManager.RTC, System.currentTimeMillis() + 3600000, PendingIntent.getBroadcast(app, 0, new Intent(app, RefreshTokenReceiver.class), 0));
        // A token the API does not know makes the stats request fail, which raises the forced
        // logout alert.
        prefs().edit().putString(Constants.SHARED_PREFS_TOKEN, "ended").commit();
        ActivityController<StatsActivity> stats = Robolectric.buildActivity(StatsActivity.class).setup();
        waitFor("force logout alert", () -> alertText().contains(app.getString(R.string.force_logout_content)));
        // Confirming the alert signs out, clears the refresh alarm and opens the login screen.
        clickConfirm();
        assertFalse(SessionManager.getInstance(app).isLoggedIn());
        assertEquals(null, shadowOf(alarms).getNextScheduledAlarm());
        Intent login = shadowOf(stats.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }
}
