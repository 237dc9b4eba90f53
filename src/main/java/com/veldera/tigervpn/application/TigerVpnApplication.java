/*
 * Application that creates analytics Trackers lazily, one for each TrackerName, and returns the
 * same instance on later calls.
 */
package com.veldera.tigervpn.application;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class TigerVpnApplication extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    private final HashMap<TrackerName, Tracker> trackers = new HashMap<>();

    /**
     * synchronized, so two threads asking at once cannot each create a tracker for the same name.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!trackers.containsKey(trackerId)) trackers.put(trackerId, new Tracker());
        return trackers.get(trackerId);
    }
}
