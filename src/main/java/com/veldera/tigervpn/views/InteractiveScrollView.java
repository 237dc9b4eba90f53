/*
 * A WebView that calls a registered listener from each scroll change whose new top offset plus the
 * view's height reaches the vertical scroll range, meaning the end of the content is in view.
 */
package com.veldera.tigervpn.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A web view that tells its listener when the reader has scrolled to the bottom.
 */
public class InteractiveScrollView extends WebView {

    public interface OnBottomReachedListener {
        void onBottomReached();
    }

    private OnBottomReachedListener listener;

    public InteractiveScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBottomReachedListener(OnBottomReachedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Example: range 2000 and height 800 fire from t = 1200 on, once per scroll change at or
        // past that point, and nothing fires while no listener is set.
        if (listener != null && t + getHeight() >= computeVerticalScrollRange()) listener.onBottomReached();
    }
}
