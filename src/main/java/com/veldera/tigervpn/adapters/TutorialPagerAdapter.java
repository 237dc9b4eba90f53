package com.veldera.tigervpn.adapters;

import android.support.v4.app.FragmentManager;

/**
 * The tutorial's pages, in the order they are added.
 */
public class TutorialPagerAdapter extends MainPagerAdapter {

    /**
     * Behaves exactly like MainPagerAdapter.
     */
    public TutorialPagerAdapter(FragmentManager manager) {
        super(manager);
    }
}
