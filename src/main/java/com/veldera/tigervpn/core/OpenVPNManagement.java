/*
 * Declares how a VPN connection is paused with a reason, resumed, stopped and told about network
 * changes.
 */
package com.veldera.tigervpn.core;

public interface OpenVPNManagement {
    /**
     * Declared in an interface, so it is implicitly public static final.
     */
    int mBytecountInterval = 2;

    void pause(pauseReason reason);

    void resume();

    boolean stopVPN(boolean replaceConnection);

    void networkChange(boolean samenetwork);

    enum pauseReason{
        noNetwork,
        userPause,
        screenOff
    }


    interface PausedStateCallback {
        boolean shouldBeRunning();
    }

    void setPauseCallback(PausedStateCallback callback);
}
