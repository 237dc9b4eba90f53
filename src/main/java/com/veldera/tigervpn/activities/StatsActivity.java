/*
 * Shows the user's session statistics, which are loaded asynchronously. onCreate shows a progress
 * dialog, registers statsReceiver for the SESSIONS_STATS_OP broadcast and then asks
 * NetworkUtils.getMonths for the data. On success the receiver sorts the serialized list newest
 * first, passes it to initView to build the list and empty-state panel, and hides the dialog. On
 * error it hides the dialog and shows the broadcast's error text in a toast. The receiver is
 * unregistered in onDestroy.
 */
package com.veldera.tigervpn.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldera.tigervpn.Constants;
import com.veldera.tigervpn.R;
import com.veldera.tigervpn.utils.DialogBuilder;
import com.veldera.tigervpn.utils.Log;
import com.veldera.tigervpn.utils.NetworkUtils;
import com.veldera.tigervpn.utils.StatsAdapter;
import com.veldera.tigervpn.utils.StatsObject;
import com.veldera.tigervpn.utils.VisualUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class StatsActivity extends ActionBarActivity {

    /**
     * Last list received; replaced on each successful broadcast and sorted in place.
     */
    ArrayList<StatsObject> stats;
    StatsAdapter adapter;
    /**
     * Empty-state panel, shown by initView when the list is null or has no items.
     */
    LinearLayout no_stats;
    // newest sessions first
    Comparator<StatsObject> comparator_date = new Comparator<StatsObject>() {
        public int compare(StatsObject lhs, StatsObject rhs) {
            // rhs is compared to lhs, not the reverse, so later start times sort first. The
            // comparison is textual on the start time strings, not on parsed dates.
            int res = String.CASE_INSENSITIVE_ORDER.compare(rhs.getStart_time(), lhs.getStart_time());
            if (res == 0) {
                // Breaks ties between strings that differ only in letter case, again in reversed
                // order, so such entries still get a fixed order.
                res = rhs.getStart_time().compareTo(lhs.getStart_time());
            }
            return res;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stats);
        // The dialog stays up until statsReceiver hides it, on both success and error.
        DialogBuilder.showProgressDialog(StatsActivity.this);
        setupToolbar();
        TextView stats_tag = (TextView) findViewById(R.id.stats_list_title);
        TextView text_no_stats = (TextView) findViewById(R.id.text_no_stats);
        TextView make_traffic = (TextView) findViewById(R.id.text_make_traffic);

        VisualUtils.changeFontBold(this, stats_tag);
        VisualUtils.changeFontBold(this, text_no_stats);
        VisualUtils.changeFontRegular(this, make_traffic);

        no_stats = (LinearLayout) findViewById(R.id.no_stats);

        // Registered before the request below, so the reply broadcast has a receiver when it
        // arrives.
        registerReceiver(statsReceiver, new IntentFilter(Constants.SESSIONS_STATS_OP));
        NetworkUtils.getNetworkUtils(StatsActivity.this).getMonths(StatsActivity.this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(statsReceiver);
    }

    private BroadcastReceiver statsReceiver = new BroadcastReceiver() {
        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "error" extra defaults to true here, so an intent without it is treated as
            // a failure.
            boolean error = intent.getBooleanExtra("error", true);
            if (!error) {
                stats = (ArrayList<StatsObject>) intent.getSerializableExtra("stats");
                Collections.sort(stats, comparator_date);
                Log.d("in stats activity, stats size: " + stats.size());
                initView(stats);
                DialogBuilder.hideProgressDialog();
            } else {
                DialogBuilder.hideProgressDialog();
                Toast.makeText(StatsActivity.this, intent.getStringExtra("error_text"), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Builds a new StatsAdapter on every call rather than updating the existing one, then toggles
     * the empty-state panel. For example, an empty list gives a list with no rows and a visible
     * no_stats panel.
     */
    public void initView(ArrayList<StatsObject> statsList) {
        ListView stats_view = (ListView) findViewById(R.id.stats_list);
        adapter = new StatsAdapter(StatsActivity.this, statsList);
        stats_view.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        if (statsList != null && statsList.size() > 0) {
            no_stats.setVisibility(View.GONE);
        } else {
            no_stats.setVisibility(View.VISIBLE);
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_text);
        setSupportActionBar(toolbar);
        Log.d("toolbar children: " + toolbar.getChildCount());
        TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar_title.setText(R.string.stats_name);
        VisualUtils.changeFontBold(this, toolbar_title);
        // The custom back drawable replaces the default up arrow, and the action bar title is
        // hidden because the title text is set on toolbar_title instead.
        Drawable upArrow = getResources().getDrawable(R.drawable.settings_back_btn);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so fonts are applied to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bReturn;

        switch (item.getItemId()) {
            // The toolbar's up arrow behaves the same as the system back button.
            case android.R.id.home: {
                onBackPressed();
                bReturn = true;
                break;
            }

            default: {
                bReturn = super.onOptionsItemSelected(item);
            }
        }

        return bReturn;
    }
}
