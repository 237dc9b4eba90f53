/*
 * Runs the automatic VPN connection after the phone starts, as a chain of one-shot broadcast
 * replies. When the autoconnect preference is set, onCreate asks for the server list, the list is
 * pinged to pick the fastest server, and that server's config is fetched. The config, a
 * credentials file and the certificate are then written to private files, and the config is handed
 * to ConfigConverter for import. onActivityResult renames the imported profile, saves it and
 * starts LaunchVPN. The fields server, profileName and vpn_script carry data between these steps,
 * and a VpnStatus listener keeps the notification and the last-connection preferences up to date
 * until onDestroy.
 */
package com.veldera.tigervpn.utils;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.veldera.tigervpn.Constants;
import com.veldera.tigervpn.LaunchVPN;
import com.veldera.tigervpn.R;
import com.veldera.tigervpn.VpnProfile;
import com.veldera.tigervpn.activities.ConfigConverter;
import com.veldera.tigervpn.core.ConnectionStatus;
import com.veldera.tigervpn.core.ProfileManager;
import com.veldera.tigervpn.core.VpnStatus;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Активити, запускающая автоподключение к ВПН
 * после включения телефона.
 */
public class BootActivity extends Activity{

    /** Код запроса импорта профиля */
    private static final int IMPORT_PROFILE = 200;

    /** Общие настройки приложения */
    private SharedPreferences mSharedPreferences;

    /** Имя профиля ВПН */
    private String profileName;

    /** Файл  с конфигурацией */
    private File vpn_script;

    /** Массив доступных серверов */
    private ArrayList<ServerObject> serversList;

    /** Конкретный сервер к которому подключается пользователь */
    private ServerObject server;

    /** Removed again in onDestroy. */
    private VpnStatus.StateListener listner;

    /** Получатель массива серверов */
    private BroadcastReceiver serversListBroadcast = new BroadcastReceiver() {
        // Handles the reply to the server-list request sent from onCreate; this is the first step
        // of the chain.
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean error = intent.getBooleanExtra("error", false);
            if (error){
                // On a failed list request the autoconnect flag is cleared, so the next boot does
                // not retry; the session and the other settings stay.
                mSharedPreferences.edit().remove(Constants.SHARED_PREFS_AUTOCONNECT).apply();
                Toast.makeText(BootActivity.this, getString(R.string.boot_error_message), Toast.LENGTH_SHORT).show();
                finish();
            }else {
                // When no error is flagged, the "servers" extra is expected to hold the list; it
                // is appended to serversList, which onCreate starts empty.
                ArrayList<ServerObject> servers = (ArrayList<ServerObject>) intent.getSerializableExtra("servers");
                Log.d("servers size: " + servers.size());
                serversList.addAll(servers);

                // The ping receiver is registered before FindFastestVPN is called, so the reply
                // cannot arrive before anything is listening for it.
                IntentFilter ping_filter = new IntentFilter(Constants.PING_REQUEST_OP);
                registerReceiver(pingRequestReciever, ping_filter);
                NetworkUtils.getNetworkUtils(context).FindFastestVPN(serversList);
            }
            // Unregistering in both branches makes this receiver handle exactly one list reply.
            unregisterReceiver(serversListBroadcast);
        }
    };

    /** Получатель ответов от пингующего интерфейса */
    private BroadcastReceiver pingRequestReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ServerObject so = (ServerObject) intent.getSerializableExtra("server");
            // Unregistered before the null check, so the receiver is gone even when the activity
            // finishes here.
            unregisterReceiver(pingRequestReciever);
            // No server answered the ping: there is nothing to connect to.
            if (so == null) {
                finish();
                return;
            }
            // This host name is only temporary: the certificate step replaces profileName with the
            // launching intent's "profileName" extra before the import starts.
            profileName = so.getHost_name();

            // Kept so the certificate step and the CONNECTED state handler can read the server's
            // names and country.
            server = so;
            IntentFilter filter = new IntentFilter(Constants.OPENVPN_OP);
            registerReceiver(serverReciever, filter);
            NetworkUtils.getNetworkUtils(context).OpenVPN(BootActivity.this, so.getShort_name());
        }
    };

    /** Получатель информации о конфигурации ВПН сервера */
    private BroadcastReceiver serverReciever = new BroadcastReceiver() {
        // Unregisters itself after the first reply; on error the activity gives up and closes.
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean error = intent.getBooleanExtra("error", false);
            if (!error) {
                // The config is written before the certificate is requested because it refers to
                // pass.txt and ca.crt by name; ca.crt is only written once the certificate
                // arrives.
                String data = intent.getStringExtra("data");
                Log.d("Server config: " + data);
                writeConfigFile(data);
                writePasswordFile();
                IntentFilter filter = new IntentFilter(Constants.CERT_OP);
                registerReceiver(certificateReceiver, filter);
                NetworkUtils.getNetworkUtils(context).GetCertificate(BootActivity.this);
            } else {
                finish();
            }
            unregisterReceiver(serverReciever);
        }
    };

    /**
     * Получатель файла отвечающего за проверку конфигурации ВПН сервера
     */
    private BroadcastReceiver certificateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean error = intent.getBooleanExtra("error", false);
            unregisterReceiver(certificateReceiver);
            if (!error) {
                String data = intent.getStringExtra("certificate");
                writeCertFile(data);

                // saving info about server
                mSharedPreferences.edit().putString(Constants.SHARED_PREFS_LAST_VPN_FULL,
                        server.getVerbose_name()) .apply();

                // starting actual vpn
                profileName = getIntent().getStringExtra("profileName");
                // vpn_script is assigned only when writeConfigFile finished without an
                // IOException. The file URI points to that private file for ConfigConverter.
                Uri uri = new Uri.Builder()
                        .path(vpn_script.getAbsolutePath())
                        .scheme("file")
                        .build();
                // This is the last network step; what follows comes back through onActivityResult.
                startConfigImport(uri);
            } else {
                finish();
            }
        }
    };

    /**
     * Записываем конфигурацию сервера в файл
     */
    private void writeConfigFile(String data){
        try {
            ContextWrapper cw = new ContextWrapper(BootActivity.this);
            // openFileOutput with MODE_PRIVATE writes into the app's files directory and replaces
            // any config left from an earlier boot.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(cw.openFileOutput("tigerVPN.ovpn", Context.MODE_PRIVATE));
            // The placeholders are replaced by the bare names of the files that writePasswordFile
            // and writeCertFile create in the same directory.
            data = data.replace("%PASSWORD_FILE%", "pass.txt")
                    .replace("%CA_PATH%", "ca.crt");
            outputStreamWriter.write(data);
            outputStreamWriter.close();
            // This rebuilds the same path that openFileOutput wrote, so the URI built later points
            // at this config.
            String file_name = cw.getFilesDir() + "/tigerVPN.ovpn";
            vpn_script = new File(file_name);
        }
        catch (IOException e) {
            // On failure the error is only printed; the receiver still goes on to the password
            // file and the certificate request.
            e.printStackTrace();
        }
    }

    /**
     * Записываем логин и пароль ВПН
     */
    private void writePasswordFile(){
        try {
            ContextWrapper cw = new ContextWrapper(BootActivity.this);
            // The file holds the stored username, a newline, then the password. A missing
            // preference becomes an empty string, so the file always has at least the line break.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(cw.openFileOutput("pass.txt", Context.MODE_PRIVATE));

            // restoring stored vpn credentials
            String data = mSharedPreferences.getString(Constants.SHARED_PREFS_VPN_USR, "")  +
                    "\n" + mSharedPreferences.getString(Constants.SHARED_PREFS_VPN_PWD, "");

            Log.d("VPN credencials written");
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Записываем сертификат сервера
     */
    private void writeCertFile(String data){
        try {
            ContextWrapper cw = new ContextWrapper(BootActivity.this);
            // Overwrites ca.crt with the certificate text exactly as received.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(cw.openFileOutput("ca.crt", Context.MODE_PRIVATE));

            outputStreamWriter.write(data);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Импортировать конфигурацию лучшего сервера и запустить подключение к серверу
     */
    private void startConfigImport(Uri uri){
        // The custom action together with the file URI makes ConfigConverter import the profile.
        // The result returns with request code IMPORT_PROFILE.
        Intent startImport = new Intent(BootActivity.this, ConfigConverter.class);
        startImport.setAction("com.veldera.tigervpn.IMPORT_PROFILE");
        startImport.setData(uri);
        startActivityForResult(startImport, IMPORT_PROFILE);
    }

    /** Изначально автоподключение запускается здесь */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boot);
        // Starts empty; the ping and certificate steps set it later.
        profileName = "";

        mSharedPreferences = getSharedPreferences(Constants.SHARED_PREFS, Context.MODE_PRIVATE);

        serversList = new ArrayList<>();
        // When autoconnect is off, no request is made and the activity only registers the state
        // listener below.
        if (mSharedPreferences.getBoolean(Constants.SHARED_PREFS_AUTOCONNECT, false)){
            IntentFilter filter = new IntentFilter(Constants.SERVERS_OP);
            registerReceiver(serversListBroadcast, filter);

            // An account is treated as non-trial when the flag is missing. The flag is passed on
            // with the list request.
            boolean is_trial = mSharedPreferences.getBoolean(Constants.SHARED_PREFS_ISTRIAL, false);
            NetworkUtils.getNetworkUtils(this).Servers(this, is_trial);
        }

        // следим за состоянием подключения и обновляем уведомление и настройки
        listner = new VpnStatus.StateListener() {
            @Override
            public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
                Log.d(level.toString());
                // The switch compares the enum constant's name as a string; any level not listed
                // here is ignored.
                String status = level.toString();
                switch (status) {
                    case "LEVEL_CONNECTED":
                        // Each branch moves its notification and preference work onto the UI
                        // thread through runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sendNotification("Connected to: ");

                                // saving info about successful connection & time
                                Calendar c = Calendar.getInstance();
                                // The date is stored as year-month-day in English digits, whatever
                                // the device locale.
                                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                                String formattedDate = df.format(c.getTime());

                                // server is only set by the ping step; a connection that did not
                                // start from this activity leaves the stored server as it is.
                                if (server != null) mSharedPreferences.edit().putString(Constants.SHARED_PREFS_LAST_VPN,
                                        server.getShort_name()).putBoolean(Constants.SHARED_PREFS_LAST_VPN_STATUS, true)
                                        .putString(Constants.SHARED_PREFS_LAST_VPN_FULL, server.getVerbose_name())
                                        .putString(Constants.SHARED_PREFS_LAST_VPN_DATE, formattedDate)
                                        .putString(Constants.SHARED_PREFS_LAST_VPN_COUNTRY, server.getCountry())
                                        .apply();

                                // Closes the activity once connected, which makes onDestroy remove
                                // this listener.
                                onBackPressed();
                            }
                        });
                        break;
                    case "LEVEL_CONNECTING_NO_SERVER_REPLY_YET":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sendNotification("Connecting to: ");
                            }
                        });
                        break;
                    case "LEVEL_CONNECTING_SERVER_REPLIED":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sendNotification("Connecting to: ");
                            }
                        });
                        break;
                    // A lost connection and a missing network are handled the same way: the
                    // notification is removed and the last status is set to false.
                    case "LEVEL_NOTCONNECTED":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cancelNotification();
                                mSharedPreferences.edit().putBoolean(Constants.SHARED_PREFS_LAST_VPN_STATUS, false).apply();
                            }
                        });
                        break;
                    case "LEVEL_NONETWORK":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cancelNotification();
                                mSharedPreferences.edit().putBoolean(Constants.SHARED_PREFS_LAST_VPN_STATUS, false).apply();
                            }
                        });
                        break;
                }
            }
        };
        // The listener is registered whether or not autoconnect ran, so states from any connection
        // reach it while this activity lives.
        VpnStatus.addStateListener(listner);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener added in onCreate, so no callbacks reach the finished activity.
        VpnStatus.removeStateListener(listner);
    }

    /**
     * Убрать уведомление из списка
     */
    private void cancelNotification(){
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // 101 is the same id that sendNotification posts under, so this removes that notification.
        mNotificationManager.cancel(101);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed imports are ignored, and the activity stays open.
        if (resultCode == RESULT_OK && requestCode == IMPORT_PROFILE) {
            String profileUUID = data.getStringExtra("com.veldera.tigervpn.profileUUID");
            VpnProfile profile = ProfileManager.get(this, profileUUID);
            // The imported profile takes the name chosen in the certificate step.
            profile.mName = profileName;
            startVPN(profile);
        }
    }

    private void startVPN(VpnProfile profile) {
        // The profile is saved before launch so that LaunchVPN can look it up by the UUID passed
        // below.
        getPM().saveProfile(this, profile);
        Intent intent = new Intent(this, LaunchVPN.class);
        intent.putExtra("com.veldera.tigervpn.shortcutProfileUUID", profile.getUUID().toString() );
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    /**
     * Получить менеджер профилей
     */
    private ProfileManager getPM() {
        return ProfileManager.getInstance(this);
    }

    /**
     * Сделать различные уведомления
     */
    private void sendNotification(String msg){
        // Notifications are off unless the preference was set to true.
        if (mSharedPreferences.getBoolean(Constants.SHARED_PREFS_NOTIFICATIONS, false)) {
            // The text is the given prefix plus the stored full server name. The certificate step
            // saves that name before the import, so the "Connecting to:" messages show the new
            // server.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.icon_notif)
                            .setContentTitle("tigerVPN")
                            .setVibrate(null)
                            .setSound(null)
                            .setOngoing(true)
                            .setContentText(msg + mSharedPreferences.getString(Constants.SHARED_PREFS_LAST_VPN_FULL, ""))
                            .setNumber(0);

            NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            // Posting under the fixed id 101 replaces the previous notification instead of adding
            // another one.
            mNotificationManager.notify(101, mBuilder.build());
        }
    }
}
