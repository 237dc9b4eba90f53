/*
 * Feeds a list of StatsObject session records to a ListView, one row per session. Each row shows a
 * formatted start time, a server name with a fixed domain suffix, the duration and the total
 * transferred volume. Rows are recycled through a ViewHolder stored in each view's tag, so the
 * lookups and font changes run only when a row is first inflated. The three format methods are
 * public helpers that turn raw strings, seconds and byte counts into display text.
 */
package com.veldera.tigervpn.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.veldera.tigervpn.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public  class StatsAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final Context context;
    /**
     * The constructor replaces this list with the caller's, so later changes to that list show up
     * on the next redraw.
     */
    ArrayList<StatsObject> statsArray = new ArrayList<>();

    public StatsAdapter(Context context, ArrayList<StatsObject> statsArray) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.statsArray = statsArray;
    }

    @Override
    public int getCount() {
        return statsArray.size();
    }

    @Override
    public Object getItem(int i) {
        return statsArray.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final ViewHolder holder;
        // A null view means no recycled row is available: inflate a new one, cache its TextViews
        // and set fonts once. Otherwise the cached holder is reused.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_stats, null);
            holder.date = (TextView) view.findViewById(R.id.date);
            holder.location = (TextView) view.findViewById(R.id.location);
            holder.duration = (TextView) view.findViewById(R.id.session_duration);
            holder.volume = (TextView) view.findViewById(R.id.session_volume);
            // The three tag views get fonts only. Their text comes from the layout.
            holder.location_tag = (TextView) view.findViewById(R.id.location_tag);
            holder.duration_tag = (TextView) view.findViewById(R.id.duration_tag);
            holder.volume_tag = (TextView) view.findViewById(R.id.volume_tag);

            VisualUtils.changeFontBold(context, holder.date);
            VisualUtils.changeFontRegular(context, holder.location);
            VisualUtils.changeFontRegular(context, holder.location_tag );
            VisualUtils.changeFontRegular(context, holder.volume );
            VisualUtils.changeFontRegular(context, holder.volume_tag);
            VisualUtils.changeFontRegular(context, holder.duration);
            VisualUtils.changeFontRegular(context, holder.duration_tag);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.date.setText(formatDate(statsArray.get(i).getStart_time()));
        // The server name is shown with a fixed domain suffix appended.
        holder.location.setText(statsArray.get(i).getVpn_server() + ".vpnservice.example");
        holder.duration.setText(formatDays(statsArray.get(i).getSession_duration()));
        holder.volume.setText(formatVolume(statsArray.get(i).getBytes_in(),
                statsArray.get(i).getBytes_out()));

        return view;
    }

    /**
     * Needs at least 19 characters: the first ten are the date and characters 11 to 18 are the
     * time, with whatever separator sits at index 10 skipped. A shorter string throws
     * StringIndexOutOfBoundsException, which is not caught. A ParseException is printed and gives
     * an empty string.
     */
    public String formatDate(String date){
        String returnDate = "";
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            Date startDate = df.parse(date.substring(0,10) + " " + date.substring(11,19));
            Log.d("first date" + startDate);
            // The output uses the device's default date-time style, not the input pattern.
            DateFormat print = DateFormat.getDateTimeInstance();
            returnDate = print.format(startDate);
            Log.d("return date" + returnDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return returnDate;
    }

    /**
     * Uses decimal units of 1000, with one decimal place in the default locale. For example,
     * 1,000,000 in plus 500,000 out gives "1.5MB". Anything under 1 MB is shown in KB, so 500
     * bytes gives "0.5KB".
     */
    public String formatVolume(long bytes_in, long bytes_out){
        String volumeString;
        float kb = 1000;
        float mb = kb*kb;
        float gb = mb*kb;

        // The long sum is converted to float, so very large byte counts lose precision before
        // formatting.
        float volume = bytes_in + bytes_out;
        if(volume/gb >= 1) {
            volumeString = String.format("%.1f", volume/gb) + "GB";
        } else if(volume/mb >= 1) {
            volumeString = String.format("%.1f", volume/mb) + "MB";
        } else {
            volumeString = String.format("%.1f", volume/kb) + "KB";
        }

        return volumeString;
    }

    /**
     * Each unit subtracts the whole amount already counted by the next larger unit. For example,
     * 90061 seconds gives 1 day, 25 − 24 = 1 hour, 1501 − 25 × 60 = 1 minute and 90061 − 1501 × 60
     * = 1 second, shown as "1d 1h 1m 1s".
     */
    public String formatDays(long seconds){
        int day = (int)TimeUnit.SECONDS.toDays(seconds);
        long hours = TimeUnit.SECONDS.toHours(seconds) - (day*24);
        long minute = TimeUnit.SECONDS.toMinutes(seconds) - (TimeUnit.SECONDS.toHours(seconds)*60);
        long second = TimeUnit.SECONDS.toSeconds(seconds) - (TimeUnit.SECONDS.toMinutes(seconds)*60);

        return day + "d " + hours + "h " + minute + "m " + second + "s";
    }


    /**
     * Caches a row's TextViews so getView can skip findViewById on recycled rows.
     */
    public class ViewHolder {
        TextView date;
        TextView location;
        TextView duration;
        TextView volume;
        TextView location_tag;
        TextView duration_tag;
        TextView volume_tag;
    }


}
