/*
 * A per-second countdown: startTimer posts a runnable that lowers the counter and reports each
 * remaining second to the listener until it reaches zero. It then reports a timeout with the
 * stored short name. The Handler is bound to the thread that creates the object, and stopTimer
 * cancels the pending tick.
 */
package com.veldera.tigervpn.utils;

import android.os.Handler;

public class ConnectDelayed {

    private int timeout = 15;
    private Handler mHandler = new Handler();
    private Runnable mRunnable;
    private String shortName;
    private int timeElapsed;
    private DelayedListener mListener;

    public ConnectDelayed(String shortName) {
        this.shortName = shortName;
    }

    public ConnectDelayed(String shortName, DelayedListener listener) {
        this.shortName = shortName;
        this.mListener = listener;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void startTimer() {
        timeElapsed = timeout;

        mRunnable = new Runnable() {
            @Override
            public void run() {
                // With the default timeout of 15, the first tick runs at once and reports 14.
                // Ticks follow every second, and at about 14 s the counter reaches 0, so onTimeout
                // fires instead of a further report.
                timeElapsed--;
                if (timeElapsed == 0) {
                    if (mListener != null) {
                        mListener.onTimeout(shortName);
                    }
                    mHandler.removeCallbacks(this);
                    return;
                }
                if (mListener != null) {
                    mListener.onTimeChange(timeElapsed);
                }
                mHandler.postDelayed(this, 1000);
            }
        };

        mHandler.post(mRunnable);
    }

    public void stopTimer() {
        mHandler.removeCallbacks(mRunnable);
    }

    public void setListener(DelayedListener mListener) {
        this.mListener = mListener;
    }

    public interface DelayedListener {
        void onTimeChange(int secondsLeft);
        void onTimeout(String shortName);
    }

}
