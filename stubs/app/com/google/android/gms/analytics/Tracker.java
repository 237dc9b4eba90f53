/*
 * STAND-IN for Google Analytics' tracker, which the registry does not serve whole
 * (README, "Stand-ins"). It tracks nothing.
 */
package com.google.android.gms.analytics;

public class Tracker {
    private final String name;

    public Tracker(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
