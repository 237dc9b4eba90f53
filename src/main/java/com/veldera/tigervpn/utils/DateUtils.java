package com.veldera.tigervpn.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Days-left arithmetic on the API's dates (ISO 8601 in UTC, e.g. "2026-12-13T10:00:00Z"). A time
 * difference is the server's clock minus the device's, in milliseconds.
 */
public class DateUtils {
    /**
     * Milliseconds per day as a float, so divisions keep fractions: 36 hours gives 1.5.
     */
    private static final float DAY = 24f * 60 * 60 * 1000;

    private static long parse(String date) {
        // A new format per call; SimpleDateFormat isn't thread-safe, so none is shared.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(date).getTime();
        } catch (ParseException e) {
            Log.printStackTrace(e);
            // An unparseable date counts as the device's current time instead of throwing.
            return new Date().getTime();
        }
    }

    public static float getTimeDifference(String date_now) {
        // Positive when the server is ahead: server 10:00:05 against device 10:00:00 gives 5000.
        return parse(date_now) - System.currentTimeMillis();
    }

    /**
     * Days from the device's clock, corrected to the server's, until expires_at.
     */
    public static float getDaysLeft(String expires_at, float timeDifference) {
        // Example: 36 hours to go on the server's clock gives 1.5; negative once expired.
        return (parse(expires_at) - (System.currentTimeMillis() + timeDifference)) / DAY;
    }

    public static float getDaysLeft(String from, String to) {
        return (parse(to) - parse(from)) / DAY;
    }

    /**
     * The days left as a share of the trial's length, 0 to 100.
     */
    public static int getDaysLeftAsPercent(String expires_at, float timeDifference, int trial_days_allowed) {
        // A zero or negative trial length gives 0 instead of dividing by zero.
        if (trial_days_allowed <= 0) return 0;
        // Example: 3.5 days left of a 7-day trial gives 50.
        float percent = getDaysLeft(expires_at, timeDifference) * 100 / trial_days_allowed;
        return (int) Math.max(0, Math.min(100, percent));
    }
}
