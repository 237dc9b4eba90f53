/*
 * Fragment with a static helper that turns a snapshot of the VpnStatus log into plain text lines,
 * without their times.
 */
package com.veldera.tigervpn.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.veldera.tigervpn.core.LogItem;
import com.veldera.tigervpn.core.VpnStatus;

import java.util.LinkedList;

public class LogFragment extends Fragment {

    /**
     * The VPN log as text lines, oldest first.
     */
    public static LinkedList<String> getLog(Context context) {
        LinkedList<String> lines = new LinkedList<>();
        // Works on getlogbuffer's copy, so lines logged during the loop are left out and cannot
        // disturb it.
        for (LogItem item : VpnStatus.getlogbuffer()) lines.add(item.getString(context));
        return lines;
    }
}
