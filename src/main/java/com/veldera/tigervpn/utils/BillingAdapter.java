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
        BillingFragment stats = new BillingFragment();
        Bundle args = new Bundle();
        args.putInt("slider", position);
        stats.setArguments(args);
        return stats;
    }

    @Override
    public int getCount() {
        return 3;
    }
}
