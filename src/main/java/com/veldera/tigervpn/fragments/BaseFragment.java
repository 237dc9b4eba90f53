/*
 * Abstract fragment base whose subclasses must act on a given Server through connectTo and
 * setFavorite.
 */
package com.veldera.tigervpn.fragments;

import android.support.v4.app.Fragment;

import com.veldera.tigervpn.datasets.Server;

public abstract class BaseFragment extends Fragment {

    public abstract void connectTo(Server server);
    public abstract void setFavorite(Server server);
}
