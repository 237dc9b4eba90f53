package com.veldera.tigervpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.veldera.tigervpn.activities.IntroActivity;
import com.veldera.tigervpn.activities.MainActivity;
import com.veldera.tigervpn.api.ApiServer;
import com.veldera.tigervpn.core.OpenVpnService;
import com.veldera.tigervpn.core.VpnStatus;
import com.veldera.tigervpn.net.Net;
import com.veldera.tigervpn.utils.LaunchVPN;
import com.veldera.tigervpn.utils.NetworkUtils;
import com.veldera.tigervpn.utils.OnCompleteListener;
import com.veldera.tigervpn.utils.TimeChangeReceiver;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Test base: the API replacement with fresh seed data (started before any app class reads the
 * API-base setting), and the app's JVM-wide singletons set back, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ApiServer api;
    protected OpenVpnService vpnService;

    @Before
    public void startApi() throws Exception {
        // Started first, so every app class that reads the API base afterwards reads this server's
        // address.
        api = ApiServer.start();
        // These singletons outlive a test in the JVM. Nulling them keeps one test's instances, and
        // the application they hold, out of the next test.
        setStatic(NetworkUtils.class, "mInstance", null);
        setStatic(TimeChangeReceiver.class, "instance", null);
        ((List<?>) getStatic(VpnStatus.class, "stateListeners")).clear();
        ((List<?>) getStatic(VpnStatus.class, "logListeners")).clear();
        Application app = RuntimeEnvironment.getApplication();
        // A null prepare result means VpnService.prepare asks for no consent screen, so a connect
        // goes straight on to starting the service.
        ShadowVpnService.setPrepareResult(null);
        vpnService = Robolectric.buildService(OpenVpnService.class).create().get();
        // A bindService to OpenVpnService then gets this instance's binder. The app thus talks to
        // the same service object that runStartedService drives.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVpnService.class),
                vpnService.onBind(new Intent(OpenVpnService.START_SERVICE)));
        // Puts the shared VPN state back to not connected, as at process start, so no state from
        // an earlier test reaches new listeners.
        VpnStatus.updateStateString("NOPROCESS", "", R.string.state_noprocess, com.veldera.tigervpn.core.ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    /**
     * Private statics are reached by field name, so renaming the field in the app class makes this
     * throw NoSuchFieldException.
     */
    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Lets the main looper and the clock run (as the device would) until the condition holds.
     */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // 15 s of real time. Each round moves the main looper's clock 50 ms and sleeps 5 ms, so
        // other threads get to post their results.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Signs in through the app's own call, as the login screen does.
     */
    protected void login(String email, String password) throws Exception {
        call(l -> Net.login(RuntimeEnvironment.getApplication(), email, password, l));
    }

    /**
     * Makes one of the app's requests and waits for its answer, which must be a success.
     */
    protected static JSONObject call(Consumer<OnCompleteListener> request) throws Exception {
        // A one-element array lets the listener store the answer. A successful answer of null
        // would never end the wait and would time out.
        final JSONObject[] answer = {null};
        request.accept(new OnCompleteListener() {
            @Override
            public void onComplete(JSONObject result, boolean status) {
                // A failure throws before anything is stored, so a failed answer is never
                // returned.
                assertTrue("request failed: " + result, status);
                answer[0] = result;
            }
        });
        waitFor("answer", () -> answer[0] != null);
        return answer[0];
    }

    /**
     * Signs in and opens the app, which goes from its start screen to Main.
     */
    protected MainActivity openMain(String email, String password) throws Exception {
        return mainController(email, password).get();
    }

    protected ActivityController<MainActivity> mainController(String email, String password) throws Exception {
        login(email, password);
        IntroActivity intro = start(IntroActivity.class);
        // Intro finishes after starting its next screen, so only then is there an intent to
        // follow.
        waitFor("main", intro::isFinishing);
        return follow(intro, MainActivity.class);
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /**
     * Starts the activity that the given one asked for, as Android would.
     */
    protected static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started by " + from, intent != null);
        // Only the class name is compared. The started intent, extras included, goes to the new
        // activity.
        assertTrue("started " + intent.getComponent() + ", not " + type.getName(), type.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * The dialog shown last, e.g. a SweetAlertDialog or a GDPR dialog.
     */
    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Title and content of the last SweetAlertDialog.
     */
    protected static String alertText() {
        Dialog dialog = dialog();
        // Empty when no dialog has been shown yet, so contains() checks on it fail instead of
        // throwing.
        if (dialog == null) return "";
        return ((TextView) dialog.findViewById(R.id.title_text)).getText() + ": " + ((TextView) dialog.findViewById(R.id.content_text)).getText();
    }

    protected static void clickConfirm() {
        dialog().findViewById(R.id.confirm_button).performClick();
    }

    /**
     * A plain GET, as a browser would open a link.
     */
    protected static int open(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int code = connection.getResponseCode();
        // getResponseCode returns 4xx codes such as 401 instead of throwing, so callers can assert
        // them.
        connection.disconnect();
        return code;
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The host's part of startService: hands the engine stand-in the intent that was started.
     */
    protected void runStartedService() {
        assertTrue("no service started", serviceStarted());
        // getNextStartedService takes the intent off the queue, so a later serviceStarted() sees
        // only newer starts.
        vpnService.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
    }

    /**
     * Whether the engine was started; Robolectric also lists the bindService intents (no profile)
     * among the started services, and those are passed over.
     */
    protected boolean serviceStarted() {
        Intent intent;
        // Drops queued intents without a profile UUID. The first one that has it stays queued for
        // runStartedService.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService()) != null && !intent.hasExtra(LaunchVPN.EXTRA_PROFILE_UUID)) {
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        return intent != null;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
