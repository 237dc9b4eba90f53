/*
 * The main screen: a tab pager of all servers and favorites, a connect toggle, a connection status
 * bar, and a trial or upgrade bottom bar driven by account data. onCreate reads the sort and
 * favorites settings, builds the views, loads the server list, shows the last used server as
 * disconnected, and starts listening for VPN state and account changes. connectTo runs in stages:
 * disconnect, wait, fetch a certificate, fetch a config, import it as a profile, then launch it
 * with a per-attempt listener that drives a progress dialog. The lasting stateListener keeps the
 * status bar and toggle in step with VpnStatus, while connectingTo, pingManager and the two
 * fragments' data lists are shared across these paths.
 */
package com.veldera.tigervpn.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.crashlytics.android.Crashlytics;
import com.veldera.tigervpn.R;
import com.veldera.tigervpn.adapters.MainPagerAdapter;
import com.veldera.tigervpn.core.ConnectionStatus;
import com.veldera.tigervpn.core.OpenVpnService;
import com.veldera.tigervpn.core.ProfileManager;
import com.veldera.tigervpn.core.VpnStatus;
import com.veldera.tigervpn.datasets.Server;
import com.veldera.tigervpn.datasets.Setting;
import com.veldera.tigervpn.fragments.FragmentFavorites;
import com.veldera.tigervpn.fragments.FragmentServers;
import com.veldera.tigervpn.net.Net;
import com.veldera.tigervpn.utils.AlertManager;
import com.veldera.tigervpn.utils.CacheUtils;
import com.veldera.tigervpn.utils.DateUtils;
import com.veldera.tigervpn.utils.DaysLeftTimer;
import com.veldera.tigervpn.utils.ImportProfile;
import com.veldera.tigervpn.utils.LaunchVPN;
import com.veldera.tigervpn.utils.Log;
import com.veldera.tigervpn.utils.NetworkDetector;
import com.veldera.tigervpn.utils.NetworkStatus;
import com.veldera.tigervpn.utils.OnCompleteListener;
import com.veldera.tigervpn.utils.PingManager;
import com.veldera.tigervpn.utils.PingServerListener;
import com.veldera.tigervpn.utils.RefreshTokenReceiver;
import com.veldera.tigervpn.utils.SessionManager;
import com.veldera.tigervpn.utils.SortByCityName;
import com.veldera.tigervpn.utils.TimeChangeReceiver;
import com.veldera.tigervpn.views.AnimatedToggle;
import com.veldera.tigervpn.views.CustomProgressBar;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.io.File;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements NetworkStatus {
    /**
     * Keeps a reference to the bound OpenVpnService so disconnectVPN can stop it through its
     * management interface. It is bound in onResume and unbound in onPause, so the reference is
     * null while paused or before the binding completes.
     */
    private final ServiceConnection openVPNServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            OpenVpnService.LocalBinder binder = (OpenVpnService.LocalBinder) service;
            openVpnService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            openVpnService = null;
        }
    };

    /**
     * Null until onServiceConnected runs; disconnectVPN checks it before use.
     */
    private OpenVpnService openVpnService;
    /**
     * Set back to true by startConfigImport for each new connection attempt, so each attempt
     * tolerates its own first LEVEL_NOTCONNECTED report.
     */
    private boolean firstNotConnected = true;
    /**
     * Listener for one connection attempt only; it is replaced on every startConfigImport and
     * removed once the attempt reaches a final state.
     */
    private VpnStatus.StateListener connectListener;
    /**
     * Listener for the lifetime of the screen: registered 300 ms after addListeners runs and
     * removed in onDestroy.
     */
    private VpnStatus.StateListener stateListener;
    /**
     * Server whose name the connection bar shows. At startup it is the last saved server;
     * connectTo replaces it before any network call.
     */
    private Server connectingTo;
    /**
     * Created in onCreate on the main thread, so every runnable posted through it, delayed or not,
     * runs on the UI thread.
     */
    private Handler postDelayHandler;
    private TextView bottombar_text;
    private CustomProgressBar bottombar_progress;
    private View bottombar, upgrade_now, premium_expired;
    private FragmentServers serverFragment;
    private FragmentFavorites favoritesFragment;
    private PingManager pingManager;
    private AnimatedToggle toggle;
    private ViewPager viewPager;
    /**
     * Setting string; the value "1" (case-insensitive) opens the favorites tab first.
     */
    private String show_favorites_default;
    /**
     * Setting string; the value "1" sorts both lists by city name. onActivityResult compares it
     * with the stored value to detect a change.
     */
    private String sort_by_name;

    /**
     * The order of steps matters: the settings are read before setupView and getServers use them,
     * and setupView creates the fragments and the bottom bar views that getServers and
     * setBottomBar fill.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        postDelayHandler = new Handler();

        getInitialSettings();

        setupView();

        getServers();

        initialConnectedBar();

        addListeners();

        setBottomBar();

        registerIntercom();
        // The listener is set on the shared receiver instance. Each time change fetches account
        // info again, so the days-left figures are recomputed against the new clock.
        TimeChangeReceiver.getInstance(this).register();
        TimeChangeReceiver.getInstance(this).setListener(new TimeChangeReceiver.TimeChangeListener() {
            @Override
            public void onTimeChange() {
                getAccountInfo(false);
            }
        });
    }

    /**
     * Cancels the pending alarm that fires RefreshTokenReceiver.
     */
    public static void cancelAlarm(Context context) {
        // Built from the same receiver component with request code 0, so it matches by Intent
        // equality any broadcast PendingIntent made that way. With flags 0, getBroadcast creates
        // one if none exists, and the final cancel discards that as well.
        PendingIntent alarm = PendingIntent.getBroadcast(context, 0, new Intent(context, RefreshTokenReceiver.class), 0);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarm);
        alarm.cancel();
    }

    /**
     * A failed request is ignored, so the bottom bar keeps its last state. fromRefresh is passed
     * through so that a refresh tap also reloads the server list.
     */
    private void getAccountInfo(final boolean fromRefresh) {
        Net.accountInfo(MainActivity.this, new OnCompleteListener() {
            @Override
            public void onComplete(JSONObject result, boolean status) {
                if(status) processAccountInfo(result, fromRefresh);
            }
        });
    }

    @Override
    protected void onResume() {
        // Binds on every resume to match the unbind in every onPause. BIND_AUTO_CREATE starts the
        // service if it is not already running.
        super.onResume();
        Intent intent = new Intent(this, OpenVpnService.class);
        intent.setAction("com.veldera.tigervpn.START_SERVICE");
        bindService(intent, openVPNServiceConnection, Context.BIND_AUTO_CREATE);
        // pingManager exists only after the first successful getServers. A restart happens only
        // once its first round has finished and there is at least one server to ping.
        if(pingManager != null && pingManager.pingDone && serverFragment.data.size() > 0) pingManager.restartPing();
        // Makes this screen receive isOnline and isOffline, which toggle the no-internet banner.
        NetworkDetector.getInstance(this).setListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unbindService(openVPNServiceConnection);
    }

    @Override
    protected void onDestroy() {
        // Stops the shared days-left timer and the time receiver so they stop calling back into
        // this finished screen.
        super.onDestroy();
        DaysLeftTimer.getInstance().stop();
        TimeChangeReceiver.getInstance(this).unregister();
        VpnStatus.removeStateListener(stateListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 100) {
            // Request 100 comes from the settings screen. data is only read when the result is
            // RESULT_OK, because of the short-circuit. An "action" extra of Setting.LOGOUT
            // disconnects, closes this screen and opens IntroActivity. A missing extra reads as -1.
            if(resultCode == RESULT_OK && data.getIntExtra("action", -1) == Setting.LOGOUT) {
                disconnectVPN();
                finish();
                startActivity(new Intent(MainActivity.this, IntroActivity.class));
            }
            else {
                // This branch covers a cancelled result and any action other than logout. It
                // reloads only when the stored sort flag differs from the cached one. For example,
                // a change from "0" to "1" stores "1" and calls getServers, which re-sorts both
                // lists.
                if(!SessionManager.getInstance(MainActivity.this).getSettingValue(Setting.SORT_BY_NAME).equalsIgnoreCase(sort_by_name)) {
                    sort_by_name = SessionManager.getInstance(this).getSettingValue(Setting.SORT_BY_NAME);
                    getServers();
                }
            }
        }
        // Every result is forwarded here, including results for other request codes, so LaunchVPN
        // receives the outcome of its own requests. It has to stay outside the request-100 branch.
        LaunchVPN.getInstance().onActivityResult(requestCode, resultCode);
    }

    private void getInitialSettings() {
        show_favorites_default = SessionManager.getInstance(this).getSettingValue(Setting.SHOW_FAVORITES_DEFAULT);
        sort_by_name = SessionManager.getInstance(this).getSettingValue(Setting.SORT_BY_NAME);
    }

    /**
     * The adapter order fixes the positions: servers at index 0 and favorites at index 1. The tab
     * listener and the search handler both rely on these indices.
     */
    private void setupView() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        serverFragment = new FragmentServers();
        favoritesFragment = new FragmentFavorites();
        MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(serverFragment);
        adapter.addFragment(favoritesFragment);
        viewPager.setAdapter(adapter);

        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(MainActivity.this, R.color.orange));
        // Converts 4.5 dp to pixels; the int cast truncates. At density 2.0 this gives 9 px, and
        // at density 1.5 it gives 6.75, which becomes 6 px.
        tabLayout.setSelectedTabIndicatorHeight((int) (4.5 * getResources().getDisplayMetrics().density));

        final int grey_color = ContextCompat.getColor(MainActivity.this, R.color.grey_5);
        final int black_color = ContextCompat.getColor(MainActivity.this, R.color.black);

        // Each tab inflates its own copy of the layout, so the text and image references below
        // point to separate views.
        LinearLayout serversTab = (LinearLayout) View.inflate(MainActivity.this, R.layout.element_tab_button, null);
        LinearLayout favoritesTab = (LinearLayout) View.inflate(MainActivity.this, R.layout.element_tab_button, null);

        final TextView serversTabText = (TextView) serversTab.findViewById(R.id.tab_text);
        final ImageView serversTabImage = (ImageView) serversTab.findViewById(R.id.tab_image);
        final TextView favoritesTabText = (TextView) favoritesTab.findViewById(R.id.tab_text);
        final ImageView favoritesTabImage = (ImageView) favoritesTab.findViewById(R.id.tab_image);

        // These starting colours mark the servers tab as selected.
        serversTabText.setTextColor(black_color);
        serversTabText.setText(getString(R.string.tab_servers));
        serversTabImage.setImageResource(R.drawable.ic_servers_black);

        favoritesTabText.setText(getString(R.string.tab_favorites));
        favoritesTabText.setTextColor(grey_color);
        favoritesTabImage.setImageResource(R.drawable.ic_heart_grey);

        tabLayout.getTabAt(0).setCustomView(serversTab);
        tabLayout.getTabAt(1).setCustomView(favoritesTab);

        // Only the value "1" switches to favorites; any other value keeps the servers tab.
        if(show_favorites_default.equalsIgnoreCase("1")) {
            if(tabLayout.getTabAt(1)!= null) viewPager.setCurrentItem(1);
        }

        // Swaps the black and grey text and icons between the two tabs. Only positions 0 and 1 are
        // handled.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 0:
                        serversTabText.setTextColor(black_color);
                        serversTabImage.setImageResource(R.drawable.ic_servers_black);
                        favoritesTabText.setTextColor(grey_color);
                        favoritesTabImage.setImageResource(R.drawable.ic_heart_grey);
                        break;
                    case 1:
                        serversTabText.setTextColor(grey_color);
                        serversTabImage.setImageResource(R.drawable.ic_servers_grey);
                        favoritesTabText.setTextColor(black_color);
                        favoritesTabImage.setImageResource(R.drawable.ic_heart_black);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        findViewById(R.id.toolbar_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 100 is the one onActivityResult checks for logout or a change to
                // the sort setting.
                startActivityForResult(new Intent(MainActivity.this, SettingsActivity.class), 100);
            }
        });
        toggle = (AnimatedToggle) findViewById(R.id.toggle);
        // Checking the toggle reconnects to the last or recommended server, and unchecking it
        // disconnects.
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    reconnectLastVPN();
                }
                else {
                    disconnectVPN();
                }
            }
        });

        final SearchView searchView = (SearchView) findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Any typing jumps to the servers tab, because only the servers adapter is
                // filtered.
                viewPager.setCurrentItem(0);
                // The adapter can still be null if the fragment has not built its views yet. The
                // resulting NullPointerException is logged, and that keystroke's filter is
                // skipped.
                try {
                    serverFragment.adapter.getFilter().filter(newText);
                }
                catch(NullPointerException e) {
                    Log.printStackTrace(e);
                }
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }
        });

        upgrade_now = findViewById(R.id.upgrade_now);

        bottombar = findViewById(R.id.bottombar);
        bottombar_text = (TextView) findViewById(R.id.bottombar_text);
        bottombar_progress = (CustomProgressBar) findViewById(R.id.progress);
        premium_expired = findViewById(R.id.account_expired);
    }

    private void getServers() {
        // A wait dialog covers the load and is dismissed whether the request succeeds or fails.
        final SweetAlertDialog progressDialog = AlertManager.createWaitAlert(this, getString(R.string.please_wait));
        progressDialog.show();

        Net.getServers(this, new OnCompleteListener() {
            @Override
            public void onComplete(JSONObject result, boolean status) {
                progressDialog.dismiss();
                // On failure the existing list and pingManager are left untouched.
                if (status) {
                    try {
                        JSONArray data = result.getJSONArray("data");
                        // The list is rebuilt from scratch each time. If parsing fails partway,
                        // the servers parsed so far remain, and favorites are still rebuilt below
                        // because that call sits outside the try.
                        serverFragment.data.clear();
                        for (int i = 0; i < data.length(); i++) {
                            Server server = new Server(data.getJSONObject(i));
                            serverFragment.data.add(server);
                        }
                        Log.d("servers number:" + serverFragment.data.size());
                        if(sort_by_name.equalsIgnoreCase("1")) {
                            Collections.sort(serverFragment.data, new SortByCityName());
                        }

                        // A new PingManager is created for every load, so pinging always covers
                        // the current list. Its callbacks go through runOnUiThread because they
                        // change views and adapters.
                        pingManager = new PingManager(serverFragment.data, new PingServerListener() {
                            @Override
                            public void onComplete(final Server server) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // When pinging finishes, any pull-to-refresh spinner still
                                        // running in either tab is stopped.
                                        if(serverFragment.swipeRefreshLayout.isRefreshing()) serverFragment.swipeRefreshLayout.setRefreshing(false);
                                        if(favoritesFragment.swipeRefreshLayout.isRefreshing()) favoritesFragment.swipeRefreshLayout.setRefreshing(false);
                                    }
                                });

                                Log.d("completed recommended, best is: " + server);
                            }

                            @Override
                            public void onServerUpdated(Server server) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Redraws the servers list as individual ping results
                                        // arrive.
                                        serverFragment.adapter.notifyDataSetChanged();
                                    }
                                });

                            }
                        });
                        serverFragment.adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        Log.printStackTrace(e);
                    }
                    getFavoritesServers();
                }
            }
        });
    }

    /**
     * Rebuilds favorites from the current server list. The same Server objects sit in both lists,
     * so a change to one shows in the other after a notify.
     */
    public void getFavoritesServers(){
        favoritesFragment.data.clear();
        for (Server s:serverFragment.data){
            if (s.isFavorite){
                favoritesFragment.data.add(s);
            }
        }
        // With three or more favorites the header is removed; with fewer it is shown. For example,
        // 2 favorites calls addHeader, and 3 calls removeHeader.
        if(favoritesFragment.data.size() >= 3){
            favoritesFragment.removeHeader();
        }
        else{
            favoritesFragment.addHeader();
        }

        // The favorites list is sorted separately, because filtering an already sorted list would
        // keep the order but the flag is checked here on its own.
        if(sort_by_name.equalsIgnoreCase("1")) {
            Collections.sort(favoritesFragment.data, new SortByCityName());
        }
        serverFragment.adapter.notifyDataSetChanged();
        favoritesFragment.adapter.notifyDataSetChanged();
    }

    /**
     * Requires pingManager, which is set only after a successful getServers.
     */
    public void refreshPing() {
        pingManager.pingIndividual();
    }

    private void addListeners() {
        stateListener = new VpnStatus.StateListener() {
            @Override
            public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
                // This runs on whatever thread VpnStatus reports from. setConnectedBar switches to
                // the UI thread itself, and the toggle changes are posted. Setting the toggle from
                // here only moves it: its change listener answers the user's taps alone.
                setConnectedBar(level.toString());
                if(level == ConnectionStatus.LEVEL_CONNECTED) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toggle.setChecked(true);
                        }
                    });
                }
                else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toggle.setChecked(false);
                        }
                    });
                }
            }

            @Override
            public void setConnectedVPN(String uuid) {

            }
        };
        // The lasting listener is registered after 300 ms through the UI-thread handler, not at
        // once.
        postDelayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                VpnStatus.addStateListener(stateListener);
            }
        }, 300);
    }

    /**
     * Starts by clearing the cache and disconnecting any current tunnel. The uncancelable dialog
     * then waits 3 seconds before the certificate request. The config is requested only after the
     * certificate succeeds. Any failure turns the dialog into an error and reloads account info,
     * so an expired trial or disabled VPN shows in the bottom bar.
     */
    public void connectTo(final Server server) {
        CacheUtils.clearCache(MainActivity.this);
        // Set first so the status bar names the new server while the old tunnel reports its
        // disconnect.
        connectingTo = server;
        disconnectVPN();
        final SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(Color.parseColor("#FBD155"));
        pDialog.setTitleText("Connecting...");
        pDialog.setCancelable(false);
        pDialog.show();
        pDialog.hideConfirmButton();
        pDialog.setContentText(getString(R.string.state_connecting));
        postDelayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Net.getCertificate(MainActivity.this, new OnCompleteListener() {
                    @Override
                    public void onComplete(JSONObject result, boolean status) {
                        if (status) {
                            Net.getOpenVPNConfig(MainActivity.this, server, new OnCompleteListener() {
                                @Override
                                public void onComplete(JSONObject result, boolean status) {
                                    try {
                                        if(status) {
                                            // The "file" value is a path to the downloaded config.
                                            // ImportProfile turns that file into a profile and
                                            // returns its UUID, which startVPN needs.
                                            File file = new File(result.getString("file"));
                                            String profileUUID = ImportProfile.importConfig(server, MainActivity.this, file);
                                            Log.d(profileUUID);
                                            startConfigImport(profileUUID, server, pDialog);
                                        }
                                        else {
                                            goToErrorDialog(pDialog);
                                            getAccountInfo(false);
                                        }
                                    } catch (JSONException e) {
                                        Log.printStackTrace(e);
                                        goToErrorDialog(pDialog);
                                        getAccountInfo(false);
                                    }

                                }
                            });
                        } else {
                            goToErrorDialog(pDialog);
                            getAccountInfo(false);
                        }
                    }
                });
            }
        }, 3000);
    }

    /**
     * The dialog's confirm button becomes a Cancel button that dismisses the dialog and
     * disconnects. The flag is reset before the launch so this attempt's first LEVEL_NOTCONNECTED
     * is tolerated. The listener is added after startVPN is called.
     */
    private void startConfigImport(String profileUUID, final Server server, final SweetAlertDialog pDialog) {
        pDialog.getButton(SweetAlertDialog.BUTTON_CONFIRM).setVisibility(View.VISIBLE);
        pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetDialog) {
                sweetDialog.dismiss();
                disconnectVPN();
            }
        });
        pDialog.setConfirmText("Cancel");
        firstNotConnected = true;
        LaunchVPN.getInstance().startVPN(MainActivity.this, profileUUID);
        connectListener = new VpnStatus.StateListener() {
            @Override
            public void updateState(final String state, String logmessage, final int localizedResId, final ConnectionStatus level) {
                Log.d("onConnect state:" + state + " level:" + level.toString());
                // Read here, on the reporting thread, before the flag is cleared below.
                final boolean first = firstNotConnected;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Every state update replaces the dialog text with that state's localized
                        // message.
                        pDialog.setContentText(getString(localizedResId));
                        // A cancelled permission request just closes the dialog. An authentication
                        // failure or exit turns it into an error.
                        if(state.equalsIgnoreCase("USER_VPN_PERMISSION_CANCELLED")) {
                            pDialog.dismiss();
                        }
                        else if(state.equalsIgnoreCase("AUTH_FAILED") || state.equalsIgnoreCase("EXITING")) {
                            goToErrorDialog(pDialog);
                        }
                        if(level == ConnectionStatus.LEVEL_NOTCONNECTED) {
                            if(!first) goToErrorDialog(pDialog);
                        }
                        else if(level == ConnectionStatus.LEVEL_CONNECTED) {
                            // The server is saved only on a real connection, which is what
                            // reconnectLastVPN later reads.
                            SessionManager.getInstance(MainActivity.this).saveLastVPN(server);
                            goToSuccessDialog(pDialog);
                        }
                    }
                });

                // A final state removes this attempt's listener. The flag is read before it is
                // cleared below, so in a sequence NOTCONNECTED, START, NOTCONNECTED, the first
                // report is kept listening and the second one ends the attempt.
                if(state.equalsIgnoreCase("USER_VPN_PERMISSION_CANCELLED") ||
                        state.equalsIgnoreCase("AUTH_FAILED") ||
                        state.equalsIgnoreCase("EXITING") ||
                        (level == ConnectionStatus.LEVEL_NOTCONNECTED && !firstNotConnected) || level == ConnectionStatus.LEVEL_CONNECTED) {
                    removeConnectListener();
                }

                // the first NOTCONNECTED state is ignored, later ones count as failures
                if(level == ConnectionStatus.LEVEL_NOTCONNECTED && firstNotConnected) {
                    firstNotConnected = false;
                }
            }

            @Override
            public void setConnectedVPN(String uuid) {

            }
        };
        VpnStatus.addStateListener(connectListener);
    }

    /**
     * Removal is delayed by 300 ms on the UI-thread handler instead of happening inside
     * updateState.
     */
    private void removeConnectListener() {
        postDelayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                VpnStatus.removeStateListener(connectListener);
            }
        }, 300);
    }

    /**
     * Marks the profile as disconnected in ProfileManager, then stops the tunnel, but only if the
     * service is bound and has a management interface. After 3 seconds setBottomBar rebinds its
     * buttons and fetches account info again.
     */
    private void disconnectVPN() {
        ProfileManager.getInstance(this);
        ProfileManager.setConntectedVpnProfileDisconnected(this);

        if(openVpnService != null && openVpnService.getManagement() != null) openVpnService.getManagement().stopVPN(false);
        postDelayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setBottomBar();
            }
        }, 3000);
    }

    /**
     * Prefers the last server that reached LEVEL_CONNECTED, then the best pinged server. If
     * neither exists, nothing is started and the toggle keeps its checked state.
     */
    private void reconnectLastVPN() {
        Server server = SessionManager.getInstance(this).getLastVPN();
        if(server != null) connectTo(server);
        else connectToRecommaned();
    }

    public void connectToRecommaned(){
        // Does nothing until pinging has produced a best server.
        if(pingManager != null && pingManager.getBestServer()!=null) connectTo(pingManager.getBestServer());
    }

    private void initialConnectedBar() {
        // Shows the last used server with a disconnected status until VpnStatus reports a state.
        connectingTo = SessionManager.getInstance(this).getLastVPN();
        setConnectedBar(ConnectionStatus.LEVEL_NOTCONNECTED.toString());
    }

    /**
     * Maps a ConnectionStatus name to one of three displays: connected, connecting or
     * disconnected. A level not listed leaves the bar as it was. The server line updates only when
     * connectingTo is set.
     */
    private void setConnectedBar(final String status) {
        final TextView connect_server = (TextView) findViewById(R.id.connect_server);
        final TextView connect_status = (TextView) findViewById(R.id.connect_status);
        final ImageView connect_status_icon = (ImageView) findViewById(R.id.connect_status_icon);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (connectingTo != null) {
                    String connectedServer = connectingTo.verbose_name + ", " + connectingTo.country;
                    connect_server.setText(connectedServer);
                }
                if (status.equalsIgnoreCase("LEVEL_CONNECTED")) {
                    connect_status.setText(getString(R.string.status_connected));
                    connect_status.setTextColor(Color.parseColor("#94D650"));
                    connect_status_icon.setImageResource(R.drawable.ic_locked);
                    connect_status_icon.setVisibility(View.VISIBLE);
                } else if (status.equalsIgnoreCase("LEVEL_CONNECTING_SERVER_REPLIED") ||
                        status.equalsIgnoreCase("LEVEL_CONNECTING_NO_SERVER_REPLY_YET") ||
                        status.equalsIgnoreCase("LEVEL_START") ||
                        status.equalsIgnoreCase("LEVEL_WAITING_FOR_USER_INPUT")) {
                    connect_status.setText(getString(R.string.status_connecting));
                    connect_status.setTextColor(Color.parseColor("#AAAAAA"));
                    connect_status_icon.setVisibility(View.GONE);
                } else if (status.equalsIgnoreCase("LEVEL_NONETWORK") ||
                        status.equalsIgnoreCase("LEVEL_NOTCONNECTED") ||
                        status.equals("LEVEL_AUTH_FAILED") ||
                        status.equals("UNKNOWN_LEVEL")) {
                    connect_status.setText(getString(R.string.status_disconnected));
                    connect_status_icon.setVisibility(View.VISIBLE);
                    connect_status.setTextColor(Color.parseColor("#EA4A45"));
                    connect_status_icon.setImageResource(R.drawable.ic_unlocked);
                }
            }
        });
    }

    /**
     * Opens an in-app web page. The address is built from a fixed site prefix, the current session
     * token and a path suffix; an empty suffix gives the plain token-login page.
     */
    private class GetMore implements View.OnClickListener{
        private String url;

        GetMore(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View v) {
            String URL = "https://www.tigervpn.com/token-login/" + SessionManager.getInstance(MainActivity.this).getToken() + url;
            Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
            intent.putExtra("URL", URL);
            startActivity(intent);
        }
    }

    /**
     * Rebinds the account and upgrade buttons, then fetches account info. It runs at startup and 3
     * seconds after each disconnect.
     */
    private void setBottomBar() {
        Button getMore = (Button) findViewById(R.id.get_more);
        Button browseOffers = (Button) findViewById(R.id.browse_offers);
        browseOffers.setOnClickListener(new GetMore("/trial-upgrade-android?utm_source=ANDROID_App_v3&utm_medium=Expired%20Trial&utm_campaign=Expired%20Trial%20-%20Upgrade%20Screen%20-%20Android"));
        getMore.setOnClickListener(new GetMore("/trial-upgrade-android?utm_source=ANDROID_App_v3&utm_medium=ServerSelectScreen&utm_campaign=Android%20Free%20Trial%20-%20Get%20More%20Data"));

        Button manageAccount = (Button) findViewById(R.id.manage_account);
        manageAccount.setOnClickListener(new GetMore(""));

        TextView refresh = (TextView) findViewById(R.id.refresh_payment_status);
        TextView refresh_trial = (TextView) findViewById(R.id.refresh_payment_status_trial);

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAccountInfo(true);
            }
        });

        refresh_trial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAccountInfo(true);
            }
        });

        getAccountInfo(false);
    }

    /**
     * All six keys are required. A missing or mistyped key throws JSONException, which is logged,
     * and then nothing on screen changes and the server list is not reloaded.
     */
    private void processAccountInfo(JSONObject result, boolean fromRefresh) {
        try {
            final boolean is_trial_account = result.getBoolean("is_trial_account");
            final boolean vpn_enabled = result.getBoolean("vpn_enabled");
            final String expires_at = result.getString("expires_at");
            final String date_now = result.getString("date_now");
            final int trial_days_allowed = result.getInt("trial_days_allowed");
            final String intercomHash = result.getString("intercom_android_hash");

            // The hash is saved before registerIntercom runs, so setUserHash there sends the new
            // value.
            if(!SessionManager.getInstance(MainActivity.this).getIntercomHash().equalsIgnoreCase(intercomHash)) {
                SessionManager.getInstance(MainActivity.this).saveIntercomHash(intercomHash);
                registerIntercom();
            }

            // Offset between the server's date_now and the device clock. Every days-left
            // calculation takes it into account.
            float timeDifference = DateUtils.getTimeDifference(date_now);
            if (is_trial_account) {
                bottombar.setVisibility(View.VISIBLE);
                bottombar_progress.setProgress(DateUtils.getDaysLeftAsPercent(expires_at, timeDifference, trial_days_allowed));

                // The int cast truncates, so 2.7 days left shows as "2".
                String days_left = "" + (int) DateUtils.getDaysLeft(expires_at, timeDifference);
                bottombar_text.setText(String.format(getString(R.string.days_left), days_left));

                // Later timer ticks redraw the bar. Days above zero with the VPN enabled keep the
                // progress bar; otherwise the upgrade view replaces it.
                DaysLeftTimer.getInstance().setListener(new DaysLeftTimer.OnComplete() {
                    @Override
                    public void onComplete(final int days_left, final int days_left_percentage) {
                            bottombar.setVisibility(View.VISIBLE);
                            bottombar_progress.setProgress(days_left_percentage);
                            bottombar_text.setText(String.format(getString(R.string.days_left), "" + days_left));
                        if (days_left > 0 && vpn_enabled) {
                            upgrade_now.setVisibility(View.GONE);
                            premium_expired.setVisibility(View.GONE);
                            bottombar.setVisibility(View.VISIBLE);
                        }
                        else {
                            upgrade_now.setVisibility(View.VISIBLE);
                            premium_expired.setVisibility(View.GONE);
                            bottombar.setVisibility(View.GONE);
                        }
                    }
                });
                // Started after the listener is set so its first result has a receiver.
                DaysLeftTimer.getInstance().set(expires_at, timeDifference, trial_days_allowed);

                // Sets visibility immediately, without waiting for a timer tick. For example,
                // vpn_enabled true with 0 days left shows upgrade_now and hides the bar.
                if (!vpn_enabled || DateUtils.getDaysLeft(date_now, expires_at) <= 0) {
                    upgrade_now.setVisibility(View.VISIBLE);
                    premium_expired.setVisibility(View.GONE);
                    bottombar.setVisibility(View.GONE);
                }
                else {
                    upgrade_now.setVisibility(View.GONE);
                    premium_expired.setVisibility(View.GONE);
                    bottombar.setVisibility(View.VISIBLE);
                }
            }
            else {
                // Paid accounts stop the shared timer so it cannot bring the trial bar back. Only
                // the expired notice can show, and only when the VPN is disabled.
                DaysLeftTimer.getInstance().stop();
                bottombar.setVisibility(View.GONE);
                upgrade_now.setVisibility(View.GONE);
                premium_expired.setVisibility(View.GONE);
                if (!vpn_enabled) {
                    premium_expired.setVisibility(View.VISIBLE);
                }
                else {
                    premium_expired.setVisibility(View.GONE);
                }
            }
            // Refresh taps also reload the servers, because account changes can change which
            // servers are available.
            if (fromRefresh) getServers();
        }
        catch(JSONException e) {
            Log.printStackTrace(e);
        }
    }

    /**
     * Reuses the progress dialog as an error, hides its button, and dismisses it after 2 seconds.
     * goToSuccessDialog follows the same pattern.
     */
    private void goToErrorDialog(final SweetAlertDialog pDialog) {
        pDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
        pDialog.setContentText(getString(R.string.something_went_wrong));
        pDialog.hideConfirmButton();
        postDelayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pDialog.dismiss();
            }
        }, 2000);
    }

    private void goToSuccessDialog(final SweetAlertDialog pDialog) {
        pDialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
        pDialog.hideConfirmButton();
        postDelayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pDialog.dismiss();
            }
        }, 2000);
    }

    /**
     * The user is identified with Intercom only when logged in. The Crashlytics user fields are
     * set in every case. It runs in onCreate and again whenever the account's Intercom hash
     * changes.
     */
    private void registerIntercom() {
        Log.d("Register Intercom");
        Log.d("Intercom email: " + SessionManager.getInstance(MainActivity.this).getUsername());
        Log.d("Intercom userid: " + SessionManager.getInstance(MainActivity.this).getVPNUsername());
        if(SessionManager.getInstance(MainActivity.this).isLoggedIn()) {
            Intercom.client().registerIdentifiedUser(new Registration().withEmail(SessionManager.getInstance(MainActivity.this).getUsername()).withUserId(SessionManager.getInstance(MainActivity.this).getVPNUsername()));
            Intercom.client().setUserHash(SessionManager.getInstance(MainActivity.this).getIntercomHash());
            Intercom.client().handlePushMessage();
        }

        Crashlytics.setUserEmail(SessionManager.getInstance(MainActivity.this).getUsername());
        Crashlytics.setUserName(SessionManager.getInstance(MainActivity.this).getVPNUsername());
    }

    /**
     * NetworkStatus callback: hides the no-internet banner; the connection type is not used.
     */
    @Override
    public void isOnline(String type) {
        findViewById(R.id.noInternet).setVisibility(View.GONE);
    }

    /**
     * NetworkStatus callback: shows the no-internet banner.
     */
    @Override
    public void isOffline() {
        findViewById(R.id.noInternet).setVisibility(View.VISIBLE);
    }
}
