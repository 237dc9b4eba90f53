/*
 * Supplies a pager with three BillingFragment pages, each told its position through the "slider"
 * argument.
 */
package com.veldera.tigervpn.utils;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.veldera.tigervpn.fragments.BillingFragment;

public class BillingAdapter extends FragmentStatePagerAdapter {

    public BillingAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Builds a new fragment on every call and leaves page saving and restoring to the state
        // pager adapter; for example, position 2 yields slider=2.
        BillingFragment fragment = new BillingFragment();
        Bundle args = new Bundle();
        args.putInt("slider", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return 3;
    }
}
