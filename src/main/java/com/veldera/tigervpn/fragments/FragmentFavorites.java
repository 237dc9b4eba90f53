/*
 * Shows the favorite servers in a ListView whose ServersAdapter is built over the data list, with
 * an optional non-selectable header on top. Tapping a row passes the matching Server to
 * MainActivity.connectTo. setFavorite sends the change through Net and, on success, asks
 * MainActivity to reload the favorites. Pull-to-refresh calls MainActivity.refreshPing. addHeader
 * and removeHeader keep isHeaderAdded in step with the list, so a tapped position can be mapped
 * back to a data index.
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
import com.veldera.tigervpn.utils.Log;
import com.veldera.tigervpn.utils.OnCompleteListener;
import com.veldera.tigervpn.utils.SessionManager;

import java.util.ArrayList;

import org.json.JSONObject;

public class FragmentFavorites extends BaseFragment {

    private ListView listView;
    public ServersAdapter adapter;
    /**
     * Final, so the list reference handed to the adapter in onCreateView never changes.
     */
    public final ArrayList<Server> data = new ArrayList<>();
    public SwipeRefreshLayout swipeRefreshLayout;
    private View favoritesHeader;
    /**
     * True only while favoritesHeader is in the list; with it shown, a tap at position 3 reads
     * data.get(2), and without it data.get(3).
     */
    private boolean isHeaderAdded;

    public FragmentFavorites() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_servers, container, false);
        listView = (ListView) v.findViewById(R.id.listView);
        adapter = new ServersAdapter(this, data);
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The header, when shown, shifts list positions by one
                connectTo(isHeaderAdded ? data.get(i - 1) : data.get(i));
            }
        });
        // Inflated once with no parent, so the same view can be added and removed again later.
        favoritesHeader = View.inflate(getActivity(), R.layout.element_favorites_header, null);
        // Runs before setAdapter, because older ListView versions require header views to be added
        // first; the list starts with the header shown.
        addHeader();
        listView.setAdapter(adapter);

        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swiperefresh);
        // Pull-to-refresh is enabled only when expert mode is exactly "1"; any other value disables
        // it.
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
        Log.d("Setting favorite on " + server.toString());
        Net.setFavorite(getActivity(), server, new OnCompleteListener() {
            @Override
            public void onComplete(JSONObject result, boolean status) {
                // A failed call leaves the list as it is.
                if (status) {
                    ((MainActivity)getActivity()).getFavoritesServers();
                }
            }
        });
    }

    /**
     * Does nothing when the header is absent, so repeated calls cannot desync isHeaderAdded from
     * the list.
     */
    public void removeHeader() {
        if (isHeaderAdded) {
            listView.removeHeaderView(favoritesHeader);
            isHeaderAdded = false;
        }
    }

    /**
     * Does nothing when the header is already shown, so the header can never be added twice.
     */
    public void addHeader() {
        if (!isHeaderAdded) {
            // Not selectable: a tap on the header is no item click.
            listView.addHeaderView(favoritesHeader, null, false);
            isHeaderAdded = true;
        }
    }
}
