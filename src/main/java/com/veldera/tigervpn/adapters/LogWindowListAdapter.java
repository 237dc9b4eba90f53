package com.veldera.tigervpn.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.veldera.tigervpn.core.LogItem;
import com.veldera.tigervpn.core.VpnStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * The VPN log, one row a line with its time; new lines are added as VpnStatus logs them. It
 * listens to VpnStatus from its creation until the screen removes it.
 */
public class LogWindowListAdapter extends ArrayAdapter<LogItem> implements VpnStatus.LogListener {
    private final ArrayList<LogItem> entries;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LogWindowListAdapter(Context context) {
        // Copied into an ArrayList because ArrayAdapter.add on the fixed-size Arrays.asList list
        // would throw. The rows start as a snapshot of the buffer.
        this(context, new ArrayList<>(Arrays.asList(VpnStatus.getlogbuffer())));
        // Only the public constructor registers the listener. The private one just builds the
        // list.
        VpnStatus.addLogListener(this);
    }

    private LogWindowListAdapter(Context context, ArrayList<LogItem> entries) {
        super(context, android.R.layout.simple_list_item_1, entries);
        this.entries = entries;
    }

    /**
     * This is the same list the adapter shows, so lines posted later appear in it too.
     */
    public ArrayList<LogItem> getCurrentLevelEntries() {
        return entries;
    }

    /**
     * The time put in front of a line, e.g. "14:02:05 ".
     */
    public String getTime(LogItem item) {
        return new SimpleDateFormat("HH:mm:ss ", Locale.getDefault()).format(new Date(item.getLogtime()));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        LogItem item = getItem(position);
        view.setText(getTime(item) + item.getString(getContext()));
        return view;
    }

    @Override
    public void newLog(final LogItem logItem) {
        // newLog runs on whatever thread logged, inside VpnStatus's lock. add notifies the list
        // views, so it is posted to the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                add(logItem);
            }
        });
    }
}
