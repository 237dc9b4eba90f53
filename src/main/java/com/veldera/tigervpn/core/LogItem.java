/*
 * An immutable log line: its text and the time it was created, in milliseconds since the epoch.
 */
package com.veldera.tigervpn.core;

import android.content.Context;

/**
 * One line of the VPN log.
 */
public class LogItem {
    private final String message;
    /**
     * Taken when the item is constructed, not when it is displayed.
     */
    private final long logtime = System.currentTimeMillis();

    public LogItem(String message) {
        this.message = message;
    }

    public String getString(Context context) {
        return message;
    }

    public long getLogtime() {
        return logtime;
    }
}
