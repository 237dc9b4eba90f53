/*
 * Robolectric tests of the main screen after signing in through the base class helpers. They cover
 * the servers and favorites tabs loaded from the test API, search filtering, favorites kept in
 * step with the API account, and row taps that start a connection through the VPN service. They
 * also cover the toggle, error and progress dialogs, state updates from another thread or after
 * the screen is destroyed, the trial account bar after a clock change, and the no-internet banner.
 * The main field holds the activity opened by open(), and every fragment lookup reads it, so each
 * test opens the screen first.
 */
package com.veldera.tigervpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.veldera.tigervpn.activities.MainActivity;
import com.veldera.tigervpn.core.ConnectionStatus;
import com.veldera.tigervpn.core.VpnStatus;
import com.veldera.tigervpn.datasets.Server;
import com.veldera.tigervpn.datasets.Setting;
import com.veldera.tigervpn.fragments.FragmentFavorites;
import com.veldera.tigervpn.fragments.FragmentServers;
import com.veldera.tigervpn.utils.SessionManager;
import com.veldera.tigervpn.views.CustomProgressBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MainScreenTest extends AppTest {
    private MainActivity main;

    /**
     * Overloads the base class's one-argument open(url); storing the activity in main is what lets
     * servers() and favorites() find their fragments.
     */
    private MainActivity open(String email, String password) throws Exception {
        main = openMain(email, password);
        return main;
    }

    private FragmentServers servers() {
        return fragment(FragmentServers.class);
    }

    private FragmentFavorites favorites() {
        return fragment(FragmentFavorites.class);
    }

    /**
     * Returns the first attached fragment of the given class from the support fragment manager; if
     * none is there yet the test fails with an AssertionError naming the class instead of
     * returning null.
     */
    private <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError(type.getName());
    }

    /**
     * Needs the fragment's view to exist already; both tabs are expected to lay out a ListView
     * with the id listView.
     */
    private static ListView list(Fragment fragment) {
        return (ListView) fragment.getView().findViewById(R.id.listView);
    }

    /**
     * The seeded data holds four servers, and the load is asynchronous, so the tests poll the
     * count before checking anything.
     */
    private void waitForList() throws Exception {
        waitFor("servers", () -> servers().data.size() == 4);
    }

    /**
     * Turns each server into its name and ping, so Zurich with ping 42 becomes "Zurich 42", and
     * the tests compare the list's toString, such as "[Amsterdam 12, Frankfurt 30, New York 999,
     * Zurich 42]".
     */
    private static List<String> cities(List<Server> list) {
        List<String> names = new ArrayList<>();
        for (Server server : list) names.add(server.verbose_name + " " + server.ping);
        return names;
    }

    /**
     * Stores a setting keyed by the action number passed as the third constructor argument; tests
     * call this before opening the screen so MainActivity finds the value already saved.
     */
    private void setting(int action, boolean on) {
        Setting setting = new Setting("", 0, action);
        setting.setValue(on);
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).saveSetting(setting);
    }

    @Test
    public void listLoadsBothTabsSortedByCityWithPingsAndRefresh() throws Exception {
        setting(5, true);
        setting(6, true);
        open("trial@tiger.example", "tiger-trial");
        waitForList();
        // The pager must open on its second page, index 1, rather than the first.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        // Ends once no server other than New York still shows 999; New York keeps 999 in the
        // asserted result, so it is cut out before the check.
        waitFor("pings", () -> !cities(servers().data).toString().replace("New York 999", "").contains(" 999"));
        String list = cities(servers().data).toString();
        // Rows are ordered by city name, and a measured ping has one to three digits, so
        // "[Amsterdam 12, Frankfurt 30, New York 999, Zurich 45]" would match.
        assertTrue(list, list.matches("\\[Amsterdam \\d{1,3}, Frankfurt \\d{1,3}, New York 999, Zurich \\d{1,3}\\]"));
        // Pings are stripped so that only the single favorite city is compared, whatever value it
        // measured.
        assertEquals("[Amsterdam]", cities(favorites().data).toString().replaceAll(" \\d+", ""));
        // A fresh row for adapter position 0, built without a recycled view, shows how the adapter
        // binds the first server's ping with the " ms" suffix.
        TextView ping = (TextView) servers().adapter.getView(0, null, list(servers())).findViewById(R.id.ping);
        assertEquals(servers().data.get(0).ping + " ms", ping.getText().toString());

        assertTrue(servers().swipeRefreshLayout.isEnabled());
        // Sets the indicator on by hand, as a pull gesture would, then calls refreshPing directly;
        // the wait proves the refresh turns the indicator off when it finishes.
        servers().swipeRefreshLayout.setRefreshing(true);
        main.refreshPing();
        waitFor("refresh ends", () -> !servers().swipeRefreshLayout.isRefreshing());
    }

    @Test
    public void typingFiltersTheServersTab() throws Exception {
        open("trial@tiger.example", "tiger-trial");
        waitForList();
        ((SearchView) main.findViewById(R.id.searchView)).setQuery("zur", false);
        // The adapter filters asynchronously, so the count is polled; "zur" matching "Zurich"
        // shows the match ignores case.
        waitFor("filter", () -> servers().adapter.getCount() == 1);
        assertEquals("Zurich", servers().adapter.getFilteredData().get(0).verbose_name);
        ((SearchView) main.findViewById(R.id.searchView)).setQuery("", false);
        // An empty query brings back all four rows.
        waitFor("all again", () -> servers().adapter.getCount() == 4);
    }

    @Test
    public void heartMakesAFavoriteOnTheServerAndInTheFavoritesTab() throws Exception {
        open("trial@tiger.example", "tiger-trial");
        waitForList();
        // The seeded account starts with exactly one favorite.
        assertEquals(1, favorites().data.size());
        // Clicking the heart on adapter row 0 adds that server both to the API account and to the
        // favorites tab; the assertion below shows that in this default order row 0 is de1.
        servers().adapter.getView(0, null, list(servers())).findViewById(R.id.fav_button).performClick();
        waitFor("favorite", () -> favorites().data.size() == 2);
        assertTrue(api.account("trial@tiger.example").favorites.contains("de1"));

        // The favorites adapter's row 0 is de1 now, so its heart removes it again locally and on
        // the API account.
        favorites().adapter.getView(0, null, list(favorites())).findViewById(R.id.fav_button).performClick();
        waitFor("cleared", () -> favorites().data.size() == 1);
        assertFalse(api.account("trial@tiger.example").favorites.contains("de1"));
    }

    /**
     * Sends a down and up pair at the row's centre 50 ms apart, so the ListView maps the point to
     * a position itself, header row included, unlike performItemClick; idling 500 ms lets the
     * deferred click run.
     */
    private static void tap(ListView list, View row) {
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
    }

    @Test
    public void favoritesHeaderTapIsNoItemAndARowTapConnects() throws Exception {
        open("trial@tiger.example", "tiger-trial");
        // Two children are expected: the header row and the one seeded favorite.
        waitFor("favorites", () -> list(favorites()).getChildCount() == 2);
        ListView list = list(favorites());
        android.app.Dialog before = dialog();
        tap(list, list.getChildAt(0));
        // A tap on the header must not open a dialog, so the latest dialog is still the same
        // object as before.
        assertEquals(before, dialog());
        tap(list, list.getChildAt(1));
        assertEquals("Connecting...", ((TextView) dialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void recommendedServerConnectsAndTheToggleDisconnectsAndReconnects() throws Exception {
        open("trial@tiger.example", "tiger-trial");
        waitForList();
        waitFor("pings", () -> !cities(servers().data).toString().contains("Frankfurt 999"));
        ListView list = list(servers());
        // Row 0 is the recommended server; clicking it starts connecting, and the test then runs
        // the recorded service start itself.
        list.getChildAt(0).performClick();
        waitFor("engine started", this::serviceStarted);
        runStartedService();
        waitFor("connected", () -> text(main, R.id.connect_status).equals(main.getString(R.string.status_connected)));
        waitFor("success dialog", () -> ((SweetAlertDialog) dialog()).getAlertType() == SweetAlertDialog.SUCCESS_TYPE);
        // Four seconds of looper time give any reconnect caused by the toggle following the
        // connected state enough time to queue a new service start.
        idle(4000);
        assertFalse("the state moving the toggle must not reconnect", serviceStarted());
        Server last = SessionManager.getInstance(main).getLastVPN();
        // The recommended server has one of these three short names.
        assertTrue(last.short_name.matches("de1|nl1|ch1"));
        assertEquals(last.verbose_name + ", " + last.country, text(main, R.id.connect_server));

        // The first toggle click disconnects; the second reconnects to the last server kept in the
        // session, which must stay the same.
        main.findViewById(R.id.toggle).performClick();
        waitFor("disconnected", () -> text(main, R.id.connect_status).equals(main.getString(R.string.status_disconnected)));

        main.findViewById(R.id.toggle).performClick();
        waitFor("engine started again", this::serviceStarted);
        runStartedService();
        waitFor("connected again", () -> text(main, R.id.connect_status).equals(main.getString(R.string.status_connected)));
        assertEquals(last.short_name, SessionManager.getInstance(main).getLastVPN().short_name);
    }

    @Test
    public void unreachableServerEndsInTheErrorDialog() throws Exception {
        open("trial@tiger.example", "tiger-trial");
        waitForList();
        ListView list = list(servers());
        // Data index 3 is New York, and the click position is one higher, 4, to step past the
        // list's leading header row.
        int position = servers().data.indexOf(servers().data.get(3)) + 1;
        assertEquals("New York", servers().data.get(3).verbose_name);
        list.performItemClick(null, position, position);
        waitFor("engine started", this::serviceStarted);
        runStartedService();
        waitFor("error", () -> alertText().contains(main.getString(R.string.something_went_wrong)));
        // A failed connection stores no last server.
        assertEquals(null, SessionManager.getInstance(main).getLastVPN());
    }

    @Test
    public void firstNotConnectedFromTheEngineThreadIsNoError() throws Exception {
        open("trial@tiger.example", "tiger-trial");
        waitForList();
        // an earlier start of the engine is still under way when the user picks a server
        VpnStatus.updateStateString("CONNECTING", "", R.string.state_connecting, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        list(servers()).getChildAt(0).performClick();
        waitFor("engine started", this::serviceStarted);
        // The NOPROCESS update comes from a separate thread while the earlier CONNECTING state is
        // still current; the screen must keep its progress dialog and show no error.
        Thread engine = new Thread(() -> VpnStatus.updateStateString("NOPROCESS", "", R.string.state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED));
        engine.start();
        engine.join();
        // Idling runs anything the update posted to the main looper before the dialog type is
        // checked.
        idle(100);
        assertEquals(SweetAlertDialog.PROGRESS_TYPE, ((SweetAlertDialog) dialog()).getAlertType());
    }

    @Test
    public void closedMainNoLongerFollowsTheVpnState() throws Exception {
        // The controller, not only the activity, is kept so the test can drive the lifecycle
        // through to destroy.
        ActivityController<MainActivity> controller = mainController("trial@tiger.example", "tiger-trial");
        idle(400);
        CompoundButton toggle = (CompoundButton) controller.get().findViewById(R.id.toggle);
        controller.pause().stop().destroy();
        VpnStatus.updateStateString("CONNECTED", "", R.string.state_connected, ConnectionStatus.LEVEL_CONNECTED);
        idle(100);
        // The toggle reference outlives the activity; it staying unchecked after CONNECTED shows
        // the destroyed screen no longer listens to the VPN state.
        assertFalse(toggle.isChecked());
    }

    @Test
    public void accountBarFollowsTheAccountAndAClockChange() throws Exception {
        open("trial@tiger.example", "tiger-trial");
        waitFor("trial bar", () -> shown(main, R.id.bottombar));
        // The seeded trial shows 5 days left and the progress bar at 78.
        assertEquals(String.format(main.getString(R.string.days_left), "5"), text(main, R.id.bottombar_text));
        assertEquals(78, ((CustomProgressBar) main.findViewById(R.id.progress)).getProgress());
        assertFalse(shown(main, R.id.upgrade_now) || shown(main, R.id.account_expired));

        // Moving the trial start six days earlier and broadcasting a clock change makes the app
        // reload the account; with 5 days left before, 5 - 6 = -1 puts the trial past its end, so
        // the upgrade view replaces the bar.
        api.account("trial@tiger.example").trialStart -= 6L * 24 * 60 * 60 * 1000;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        waitFor("upgrade view", () -> shown(main, R.id.upgrade_now));
        assertFalse(shown(main, R.id.bottombar));

        main.findViewById(R.id.browse_offers).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        // The offers button opens an in-app web page whose URL extra carries the session token in
        // a token-login path.
        assertTrue(web.getStringExtra("URL").contains("/token-login/" + SessionManager.getInstance(main).getToken() + "/trial-upgrade-android"));

        // Finishing the first screen lets open() sign in as another account and open a fresh
        // MainActivity within the same test.
        main.finish();
        open("lapsed@tiger.example", "tiger-lapsed");
        waitFor("expired view", () -> shown(main, R.id.account_expired));
        assertFalse(shown(main, R.id.bottombar) || shown(main, R.id.upgrade_now));
    }

    @Test
    public void noInternetBannerFollowsTheNetwork() throws Exception {
        open("trial@tiger.example", "tiger-trial");
        assertFalse(shown(main, R.id.noInternet));
        Context app = RuntimeEnvironment.getApplication();
        // Clearing the active network and then broadcasting the connectivity action is how the
        // banner's receiver learns the network is gone.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(10);
        assertTrue(shown(main, R.id.noInternet));
    }
}
