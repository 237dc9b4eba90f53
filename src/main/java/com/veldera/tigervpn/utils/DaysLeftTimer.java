/*
 * Keeps one shared timer on the main looper: set replaces any running tick with a Runnable that
 * reposts itself, and stop cancels it.
 */
package com.veldera.tigervpn.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Recomputes a trial's days left once a minute and tells the listener, so the account bar stays
 * current as time passes.
 */
public class DaysLeftTimer {
    private static final long INTERVAL = 60 * 1000;
    private static DaysLeftTimer instance;

    public interface OnComplete {
        void onComplete(int days_left, int days_left_percentage);
    }

    /**
     * Main looper, so the listener runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnComplete listener;
    private Runnable tick;

    public static DaysLeftTimer getInstance() {
        if (instance == null) instance = new DaysLeftTimer();
        return instance;
    }

    public void setListener(OnComplete listener) {
        this.listener = listener;
    }

    public void set(final String expires_at, final float timeDifference, final int trial_days_allowed) {
        // Cancels the old tick so two loops never run at once.
        stop();
        tick = new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    // The cast truncates, so 2.9 days shows as 2.
                    listener.onComplete((int) DateUtils.getDaysLeft(expires_at, timeDifference),
                            DateUtils.getDaysLeftAsPercent(expires_at, timeDifference, trial_days_allowed));
                }
                // Reposts itself, so the timer runs until stop or the next set.
                handler.postDelayed(this, INTERVAL);
            }
        };
        // The first report comes one minute after set, not at once.
        handler.postDelayed(tick, INTERVAL);
    }

    public void stop() {
        if (tick != null) handler.removeCallbacks(tick);
        tick = null;
    }
}
