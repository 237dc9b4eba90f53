/*
 * STAND-IN for Google Analytics' tracker, which the registry does not serve whole
 * (README, "Stand-ins"). It tracks nothing.
 */
package com.google.android.gms.analytics;

public class Tracker {
}
