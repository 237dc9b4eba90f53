/*
 * Keeps two lists: data, the full server list owned by the caller, and filteredData, the rows
 * shown. applyQuery rebuilds filteredData from data on every notifyDataSetChanged, so the caller
 * changes data in place and then calls notifyDataSetChanged. The Filter does no matching of its
 * own; it only stores the new query and triggers that same rebuild.
 */
package com.veldera.tigervpn.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldera.tigervpn.R;
import com.veldera.tigervpn.datasets.Server;
import com.veldera.tigervpn.fragments.BaseFragment;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Server rows: flag, city, country, ping and a heart that sets or clears the favorite through the
 * owning fragment. The rows shown are the servers that match the typed text (getFilteredData).
 */
public class ServersAdapter extends BaseAdapter implements Filterable {
    private final BaseFragment fragment;
    /**
     * Shared with the caller, not copied. Changes to it appear at the next notifyDataSetChanged.
     */
    private final ArrayList<Server> data;
    private final ArrayList<Server> filteredData = new ArrayList<>();
    /**
     * The empty query matches every server, since any text contains the empty string.
     */
    private String query = "";
    private Filter filter;

    public ServersAdapter(BaseFragment fragment, ArrayList<Server> data) {
        this.fragment = fragment;
        this.data = data;
        // Fills filteredData so that the first layout already shows every server.
        applyQuery();
    }

    public ArrayList<Server> getFilteredData() {
        return filteredData;
    }

    private void applyQuery() {
        filteredData.clear();
        for (Server server : data) {
            if (matches(server, query)) filteredData.add(server);
        }
    }

    private static boolean matches(Server server, String query) {
        // Matches against city and country joined by a space, both lowercased in the English
        // locale. For example, the query " Ber " becomes "ber" and matches "berlin germany", and
        // "berlin ger" matches the same row because it spans the join.
        String text = (server.verbose_name + " " + server.country).toLowerCase(Locale.ENGLISH);
        return text.contains(query.toLowerCase(Locale.ENGLISH).trim());
    }

    @Override
    public void notifyDataSetChanged() {
        // Must run before super, because the views re-read getCount and getView during the refresh
        // and must see the new rows.
        applyQuery();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return filteredData.size();
    }

    @Override
    public Object getItem(int position) {
        return filteredData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the row position, not a server identity. The same server gets another id
        // whenever the filter changes the rows.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) view = LayoutInflater.from(parent.getContext()).inflate(R.layout.element_list_item, parent, false);
        final Server server = filteredData.get(position);
        ImageView flag = (ImageView) view.findViewById(R.id.flag);
        // Looks up the drawable by the server's resource_name at run time. getIdentifier gives 0
        // when no drawable has that name.
        flag.setImageResource(view.getResources().getIdentifier(server.resource_name, "drawable", view.getContext().getPackageName()));
        ((TextView) view.findViewById(R.id.city)).setText(server.verbose_name);
        ((TextView) view.findViewById(R.id.country)).setText(server.country);
        ((TextView) view.findViewById(R.id.ping)).setText(view.getContext().getString(R.string.ping_ms, server.ping));
        ImageView heart = (ImageView) view.findViewById(R.id.fav_button);
        heart.setImageResource(server.isFavorite ? R.drawable.ic_heart_black : R.drawable.ic_heart_grey);
        // Set on every bind, so a recycled row acts on the server it currently shows.
        heart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.setFavorite(server);
            }
        });
        return view;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    // Runs on a worker thread and does no matching itself. It only passes the
                    // query on, turning null into the empty query.
                    results.values = constraint == null ? "" : constraint.toString();
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread, so the query change and the rebuild in
                    // notifyDataSetChanged both happen there.
                    query = (String) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }
}
