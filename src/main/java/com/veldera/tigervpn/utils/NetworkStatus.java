package com.veldera.tigervpn.utils;

/**
 * Implemented by the screens that show the no-internet banner.
 */
public interface NetworkStatus {
    /**
     * type is the active network's type name, such as WIFI or MOBILE.
     */
    void isOnline(String type);

    void isOffline();
}
