/*
 * Lists all servers through a ServersAdapter over the data list, topped by a fixed header for the
 * recommended server. Tapping the header calls MainActivity.connectToRecommaned, its fav_button
 * opens a recommended-server alert, and tapping a row passes the matching filtered Server to
 * MainActivity.connectTo. Pull-to-refresh is enabled only when expert mode is "1" and calls
 * MainActivity.refreshPing. setFavorite posts through Net and reloads the favorites on success.
 */
package com.veldera.tigervpn.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.veldera.tigervpn.R;
import com.veldera.tigervpn.activities.MainActivity;
import com.veldera.tigervpn.adapters.ServersAdapter;
import com.veldera.tigervpn.datasets.Server;
import com.veldera.tigervpn.datasets.Setting;
import com.veldera.tigervpn.net.Net;
import com.veldera.tigervpn.utils.AlertManager;
import com.veldera.tigervpn.utils.OnCompleteListener;
import com.veldera.tigervpn.utils.SessionManager;

import java.util.ArrayList;

import org.json.JSONObject;

public class FragmentServers extends BaseFragment {

    public ServersAdapter adapter;
    public SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Final, so the list reference given to the adapter never changes.
     */
    public final ArrayList<Server> data = new ArrayList<>();

    public FragmentServers() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_servers, container, false);
        ListView listView = (ListView) v.findViewById(R.id.listView);

        adapter = new ServersAdapter(this, data);
        // The header has its own click listener, so header taps never reach onItemClick.
        View recommandedServer = View.inflate(getActivity(), R.layout.element_list_item_header, null);
        recommandedServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).connectToRecommaned();
            }
        });
        // The fav_button in this header opens an information alert rather than setting a favorite.
        View infoButton = recommandedServer.findViewById(R.id.fav_button);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertManager.showRecommandedServer(getActivity());
            }
        });
        // Added before setAdapter, as older ListView versions require; it always occupies position
        // 0.
        listView.addHeaderView(recommandedServer);

        listView.setAdapter(adapter);
        // Rows are looked up in the adapter's filtered list, not in data, so position 1 maps to
        // filtered item 0 even when a filter hides some servers.
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the recommended-server header
                connectTo(adapter.getFilteredData().get(i-1));
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swiperefresh);
        // Same rule as on the favorites page: any expert-mode value other than "1" disables the
        // gesture.
        swipeRefreshLayout.setEnabled(SessionManager.getInstance(getActivity()).getSettingValue(Setting.EXPERT_MODE).equals("1"));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ((MainActivity) getActivity()).refreshPing();
            }
        });
        return v;
    }

    @Override
    public void connectTo(Server server) {
        ((MainActivity) getActivity()).connectTo(server);
    }

    @Override
    public void setFavorite(Server server) {
        Net.setFavorite(getActivity(), server, new OnCompleteListener() {
            @Override
            public void onComplete(JSONObject result, boolean status) {
                // Nothing is reloaded when the call fails.
                if (status) {
                    ((MainActivity)getActivity()).getFavoritesServers();
                }
            }
        });
    }
}
