package com.veldera.tigervpn.views;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The connect switch. Its listener hears the user only: a tap or a drag. setChecked from code
 * (MainActivity follows every VPN state with it) moves the switch without telling the listener.
 */
public class AnimatedToggle extends SwitchCompat {
    /**
     * Kept here, not passed to SwitchCompat, so super never calls it.
     */
    private OnCheckedChangeListener listener;
    private boolean byUser;

    public AnimatedToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void toggle() {
        // byUser holds only for this call; finally clears it even if super throws.
        byUser = true;
        try {
            super.toggle();
        } finally {
            byUser = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A tap or drag reaches setChecked inside this call, with byUser set.
        byUser = true;
        try {
            return super.onTouchEvent(event);
        } finally {
            byUser = false;
        }
    }

    @Override
    public void setChecked(boolean checked) {
        // Compared before super.setChecked changes the state.
        boolean changed = checked != isChecked();
        super.setChecked(checked);
        // Fires only for a real change made during a user's tap, toggle or drag.
        if (changed && byUser && listener != null) listener.onCheckedChanged(this, checked);
    }
}
