/*
 * STAND-IN for the VPN engine (README, "Stand-ins"). There is no tunnel, no native binary and no
 * TUN device here. Started with a profile, it reports through VpnStatus LEVEL_START, then
 * connecting, then LEVEL_CONNECTED when a TCP connection to the profile's remote host and port
 * succeeds (it stays open as the "tunnel"), or LEVEL_NOTCONNECTED when it does not.
 * getManagement().stopVPN(..) closes it with LEVEL_NOTCONNECTED.
 */
package com.veldera.tigervpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

import com.veldera.tigervpn.R;
import com.veldera.tigervpn.VpnProfile;
import com.veldera.tigervpn.utils.LaunchVPN;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class OpenVpnService extends VpnService {
    public static final String START_SERVICE = "com.veldera.tigervpn.START_SERVICE";
    private static final int CONNECT_TIMEOUT = 5000;

    private final IBinder binder = new LocalBinder();
    private volatile Socket tunnel;
    private volatile OpenVPNManagement management;

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && START_SERVICE.equals(intent.getAction())) return binder;
        return super.onBind(intent);
    }

    public OpenVPNManagement getManagement() {
        return management;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uuid = intent == null ? null : intent.getStringExtra(LaunchVPN.EXTRA_PROFILE_UUID);
        final VpnProfile profile = uuid == null ? null : ProfileManager.get(this, uuid);
        if (profile == null) {
            VpnStatus.updateStateString("NOPROCESS", "no profile", R.string.state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf();
            return START_NOT_STICKY;
        }
        stop();
        management = new Management();
        new Thread() {
            @Override
            public void run() {
                connect(profile);
            }
        }.start();
        return START_NOT_STICKY;
    }

    private void connect(VpnProfile profile) {
        VpnStatus.updateStateString("VPN_GENERATE_CONFIG", profile.mName, R.string.state_start, ConnectionStatus.LEVEL_START);
        VpnStatus.updateStateString("CONNECTING", profile.mServerName + ":" + profile.mServerPort, R.string.state_connecting, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(profile.mServerName, profile.mServerPort), CONNECT_TIMEOUT);
            tunnel = socket;
            ProfileManager.setConnectedVpnProfile(this, profile);
            VpnStatus.updateStateString("CONNECTED", profile.mServerName, R.string.state_connected, ConnectionStatus.LEVEL_CONNECTED);
            VpnStatus.setConnectedVPN(profile.getUUID().toString());
        } catch (IOException e) {
            close(socket);
            management = null;
            VpnStatus.updateStateString("NOPROCESS", String.valueOf(e.getMessage()), R.string.state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf();
        }
    }

    private boolean stop() {
        Socket socket = tunnel;
        tunnel = null;
        if (socket == null) return false;
        close(socket);
        return true;
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // nothing to do: the socket is gone either way
        }
    }

    private class Management implements OpenVPNManagement {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            boolean wasConnected = stop();
            management = null;
            VpnStatus.updateStateString("NOPROCESS", "", R.string.state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf();
            return wasConnected;
        }

        /**
         * Pause, resume and network changes are ignored here, so no paused or reconnecting state
         * is ever reported. The engine's management acts on them.
         */
        @Override
        public void pause(pauseReason reason) {
        }

        @Override
        public void resume() {
        }

        @Override
        public void networkChange(boolean samenetwork) {
        }

        @Override
        public void setPauseCallback(PausedStateCallback callback) {
        }
    }
}
