/*
 * Drives the settings screens under Robolectric with the accounts of the test server: rows are
 * clicked by position in each screen's list, the activity each click starts is followed or built
 * from its intent, and results are fed back by hand so the calling screen reacts as after a real
 * return. A finished screen's change is checked on a fresh instance, which must read it back from
 * storage.
 */
package com.veldera.tigervpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;
import android.widget.ListView;

import com.veldera.tigervpn.activities.AccountActivity;
import com.veldera.tigervpn.activities.IntroActivity;
import com.veldera.tigervpn.activities.LogoutActivity;
import com.veldera.tigervpn.activities.MainActivity;
import com.veldera.tigervpn.activities.SettingsActivity;
import com.veldera.tigervpn.activities.SettingsSystemActivity;
import com.veldera.tigervpn.activities.SettingsTroubleshootingActivity;
import com.veldera.tigervpn.activities.SubmitReportActivity;
import com.veldera.tigervpn.activities.WebViewActivity;
import com.veldera.tigervpn.core.VpnStatus;
import com.veldera.tigervpn.fragments.FragmentServers;
import com.veldera.tigervpn.utils.SessionManager;

import io.intercom.android.sdk.Intercom;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SettingsTest extends AppTest {

    /**
     * Builds the row view from the adapter and hands it to performItemClick, so the list's click
     * listener runs without layout or touch; the position doubles as the row id.
     */
    private static void clickRow(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.listView);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Reads a fresh row view (no convertView) from the adapter, so the text reflects the adapter's
     * data at the moment of the call.
     */
    private static String rowText(Activity activity, int position, int id) {
        ListView list = (ListView) activity.findViewById(R.id.listView);
        return ((android.widget.TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void systemToggleIsSavedReadBackAndSortsMain() throws Exception {
        MainActivity main = openMain("trial@tiger.example", "tiger-trial");
        // Main must hold two fragments, and the servers fragment its four servers, before the list
        // order can be checked.
        waitFor("servers", () -> main.getSupportFragmentManager().getFragments().size() == 2
                && ((FragmentServers) main.getSupportFragmentManager().getFragments().get(0)).data.size() == 4);
        FragmentServers servers = (FragmentServers) main.getSupportFragmentManager().getFragments().get(0);
        assertEquals("Frankfurt", servers.data.get(0).verbose_name);
        main.findViewById(R.id.toolbar_settings).performClick();
        SettingsActivity settings = follow(main, SettingsActivity.class).get();
        clickRow(settings, 0);
        SettingsSystemActivity system = follow(settings, SettingsSystemActivity.class).get();
        // Row 1 of the system screen is the sort-by-city toggle, off at first; clicking it flips
        // it.
        assertEquals(system.getString(R.string.off), rowText(system, 1, R.id.value));
        clickRow(system, 1);
        system.finish();

        // A new instance reads the value back from storage: row 1 must now say on, and row 0 must
        // stay off.
        SettingsSystemActivity again = start(SettingsSystemActivity.class);
        assertEquals(again.getString(R.string.activity_settings_system_sort_by_city), rowText(again, 1, R.id.title));
        assertEquals(again.getString(R.string.on), rowText(again, 1, R.id.value));
        assertEquals(again.getString(R.string.off), rowText(again, 0, R.id.value));

        // Main never receives a result from the settings screen built by follow, so a cancelled
        // result is fed in; main is expected to re-sort on any return from settings, putting
        // Amsterdam first.
        shadowOf(main).receiveResult(new Intent(main, SettingsActivity.class), Activity.RESULT_CANCELED, null);
        waitFor("sorted", () -> servers.data.get(0).verbose_name.equals("Amsterdam"));
    }

    @Test
    public void logoutFromSettingsEndsOnIntroWithTheSessionCleared() throws Exception {
        MainActivity main = openMain("trial@tiger.example", "tiger-trial");
        String token = SessionManager.getInstance(main).getToken();
        main.findViewById(R.id.toolbar_settings).performClick();
        // The intent main started for a result is reused to build settings, so that settings'
        // result can later be routed back to main under the same request.
        Intent toSettings = shadowOf(main).getNextStartedActivityForResult().intent;
        SettingsActivity settings = org.robolectric.Robolectric.buildActivity(SettingsActivity.class, toSettings).setup().get();
        clickRow(settings, 5);
        Intent toLogout = shadowOf(settings).getNextStartedActivityForResult().intent;
        LogoutActivity logout = org.robolectric.Robolectric.buildActivity(LogoutActivity.class, toLogout).setup().get();
        logout.findViewById(R.id.button_logout).performClick();
        waitFor("logout", logout::isFinishing);
        assertFalse(SessionManager.getInstance(main).isLoggedIn());
        assertEquals("", SessionManager.getInstance(main).getToken());
        // The old token must be rejected by the server with 401, not only forgotten on the device.
        assertEquals(401, open(api.base() + "api/v3/account?api_key=" + token));
        assertEquals(null, Intercom.client().getRegisteredUser());

        // Results are passed back step by step: logout's result makes settings finish, and
        // settings' result makes main finish and open the intro.
        shadowOf(settings).receiveResult(toLogout, shadowOf(logout).getResultCode(), shadowOf(logout).getResultIntent());
        assertTrue(settings.isFinishing());
        shadowOf(main).receiveResult(toSettings, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertTrue(main.isFinishing());
        follow(main, IntroActivity.class);
    }

    @Test
    public void messagesOpenIntercomAndRateUsFallsBackToTheWebPage() throws Exception {
        SettingsActivity settings = start(SettingsActivity.class);
        clickRow(settings, 3);
        assertEquals("conversations", Intercom.client().getMessengerShown());

        // With activity checks on, starting an intent that no activity resolves fails, so only the
        // registered browser's http filter lets a page open; the rate-us row must fall back to the
        // http store page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
        clickRow(settings, 4);
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals("http://play.google.com/store/apps/details?id=com.veldera.tigervpn", opened.getDataString());
    }

    @Test
    public void troubleshootingShowsTheVersionAndOpensPagesAndChat() throws Exception {
        SettingsTroubleshootingActivity troubleshooting = start(SettingsTroubleshootingActivity.class);
        // The version row shows the app's version, 3.0, through the string_version format.
        assertEquals(troubleshooting.getString(R.string.string_version, "3.0"), text(troubleshooting, R.id.version));
        clickRow(troubleshooting, 2);
        WebViewActivity help = follow(troubleshooting, WebViewActivity.class).get();
        WebView page = (WebView) ((android.view.ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://guide.vpn-service.example", shadowOf(page).getLastLoadedUrl());
        clickRow(troubleshooting, 0);
        follow(troubleshooting, SubmitReportActivity.class);
        clickRow(troubleshooting, 3);
        assertEquals("composer", Intercom.client().getMessengerShown());
    }

    @Test
    public void reportReachesTheServerWithTheLogAndTheComment() throws Exception {
        login("trial@tiger.example", "tiger-trial");
        VpnStatus.logInfo("tunnel line one");
        SubmitReportActivity report = start(SubmitReportActivity.class);
        VpnStatus.logInfo("tunnel line two");
        // Line two is logged after the report screen opened; the regex below requires both lines,
        // in order, each after an HH:mm:ss time, with line two ending the log.
        idle(10);
        type(report, R.id.feedback_data, "It drops every hour");
        report.findViewById(R.id.submit).performClick();
        waitFor("sent", () -> alertText().contains(report.getString(R.string.log_sent_successful)));
        // The success alert must be confirmed before the report screen finishes.
        clickConfirm();
        assertTrue(report.isFinishing());
        JSONObject sent = api.account("trial@tiger.example").reports.get(0);
        assertEquals("It drops every hour", sent.getString("message"));
        String log = sent.getString("log");
        assertTrue(log, log.matches("(?s).*\\d\\d:\\d\\d:\\d\\d tunnel line one\n.*\\d\\d:\\d\\d:\\d\\d tunnel line two\n"));
    }

    @Test
    public void accountScreenShowsTrialOrPremiumAndOpensThePortal() throws Exception {
        login("trial@tiger.example", "tiger-trial");
        AccountActivity trial = start(AccountActivity.class);
        waitFor("account", () -> text(trial, R.id.accountType).equals("Free trial"));
        // The trial account has 7 in total and 5 left, shown through the traffic format strings.
        assertEquals(String.format(trial.getString(R.string.account_traffic_total), "7"), text(trial, R.id.totalTraffic));
        assertEquals(String.format(trial.getString(R.string.account_traffic_left), "5"), text(trial, R.id.traffic_left));
        trial.findViewById(R.id.button_manage).performClick();
        String url = shadowOf(trial).getNextStartedActivity().getStringExtra("URL");
        // The manage link logs in with the session token and names the plan URL-encoded, so the
        // space in Free Trial appears as %20.
        assertTrue(url, url.contains("/token-login/" + SessionManager.getInstance(trial).getToken() + "/pricing") && url.contains("Free%20Trial"));

        login("premium@tiger.example", "tiger-premium");
        AccountActivity premium = start(AccountActivity.class);
        waitFor("account", () -> text(premium, R.id.accountType).equals("Premium"));
        assertEquals(premium.getString(R.string.account_premium), text(premium, R.id.totalTraffic));
        // A premium account shows the premium text in place of a total and hides the traffic left.
        assertFalse(shown(premium, R.id.traffic_left));
        premium.findViewById(R.id.button_karma).performClick();
        assertTrue(shadowOf(premium).getNextStartedActivity().getStringExtra("URL").contains("/karma?"));
    }
}
