/*
 * Adapts a list of ServerObject for the server list in MainActivity. It reuses each row's views
 * through a ViewHolder and fills a row with the server name and country, a ping button coloured by
 * latency, a flag image, and a type icon whose visibility depends on the trial setting and on
 * mb_left. The list is held by reference, so getCount always reflects the list's current size.
 */
package com.veldera.tigervpn.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldera.tigervpn.Constants;
import com.veldera.tigervpn.R;
import com.veldera.tigervpn.activities.MainActivity;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Класс отвечающий за элемент UI - список возможных серверов
 */
public class ListViewAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<ServerObject> elements;
    private MainActivity ctx;
    /**
     * Remaining data passed in by the caller; zero changes whether the type icon shows for trial
     * servers.
     */
    int mb_left;

    static class ViewHolder {
        Button ping;
        TextView country;
        ImageView flag;
        ImageView type;
    }

    public ListViewAdapter(MainActivity ctx, ArrayList<ServerObject> list, int mb_left) {
        this.ctx = ctx;
        inflater = LayoutInflater.from(ctx);
        this.elements = list;
        this.mb_left = mb_left;
        Log.d("mb left adapter: " + mb_left);
    }

    @Override
    public int getCount() {
        return elements.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final ViewHolder holder;
        // Views are inflated and looked up only for a new row; recycled rows reuse the holder
        // stored in the tag.
        if(view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.list_item_element, viewGroup, false);
            holder.ping = (Button) view.findViewById(R.id.server_ping_btn);
            holder.country = (TextView) view.findViewById(R.id.name);
            holder.type = (ImageView) view.findViewById(R.id.type);
            holder.flag = (ImageView) view.findViewById(R.id.flag);
            VisualUtils.changeFontRegular(ctx, holder.country);
            VisualUtils.changeButtonFontRegular(ctx, holder.ping);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.country.setText(elements.get(i).getVerbose_name() + ", " + elements.get(i).getCountry());

        // set type
        if (ctx.getSharedPreferences(Constants.SHARED_PREFS, 0).getBoolean(Constants.SHARED_PREFS_ISTRIAL, true)){
            // When the trial flag is missing the user counts as trial. For trial users the icon is
            // hidden only on trial servers while mb_left is nonzero; for others it is always
            // hidden.
            if (elements.get(i).getTrial() && mb_left != 0){
                holder.type.setVisibility(View.GONE);
            }else{
                holder.type.setVisibility(View.VISIBLE);
            }
        }else{
            holder.type.setVisibility(View.GONE);
        }

        // set ping color
        if (elements.get(i).getPing_time() < 140) {
            // A ping under 140 ms is green, 140 to 199 ms is orange and 200 ms or more is red; for
            // example, 150 ms is orange.
            holder.ping.setBackgroundResource(R.drawable.list_green_background);
        } else if (elements.get(i).getPing_time() < 200) {
            holder.ping.setBackgroundResource(R.drawable.list_orange_background);
        } else {
            holder.ping.setBackgroundResource(R.drawable.list_red_background);
        }

        String ping_time = elements.get(i).getPing_time() + " ms";
        holder.ping.setText(ping_time);

        // загрузка иконки текущего сервера
        Locale l = new Locale("", elements.get(i).getCountry());
        // The country code is turned into its English display name, lowercased, with underscores
        // for spaces: "US" becomes "united_states". This is then looked up as a drawable name, and
        // getIdentifier returns 0 when none matches.
        String cnt = l.getDisplayCountry(Locale.ENGLISH).replace(" ", "_").toLowerCase();
        int resID = ctx.getResources().getIdentifier(cnt , "drawable", ctx.getPackageName());
        holder.flag.setImageResource(resID);
        return view;
    }
}
