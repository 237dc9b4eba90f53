/*
 * Acts as the entry screen of the login flow and handles the login result. When a login broadcast
 * reports success, it stores the session token and VPN credentials in private shared preferences,
 * then requests token and account info. When the account info broadcast reports no error, it opens
 * MainActivity and finishes the host. Both receivers are registered in onCreateView with a
 * broadcast permission and removed in onDestroy. The two buttons only switch the host's fragment.
 */
package com.veldera.tigervpn.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.veldera.tigervpn.Constants;
import com.veldera.tigervpn.R;
import com.veldera.tigervpn.activities.LoginActivity;
import com.veldera.tigervpn.activities.MainActivity;
import com.veldera.tigervpn.utils.Log;
import com.veldera.tigervpn.utils.NetworkUtils;
import com.veldera.tigervpn.utils.VisualUtils;

import io.intercom.android.sdk.Intercom;

public class StartFragment extends Fragment {

    private ProgressDialog pd;
    private SharedPreferences mSharedPrefs;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
	        Bundle savedInstanceState) { 

        // Resets the Intercom client each time this view is created, before any new login is
        // stored.
        Intercom.client().reset();
        pd = new ProgressDialog(getActivity());
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage("Please wait...");

        // Only senders holding Constants.BROADCAST_PERMISSION reach these receivers; the filters
        // are field initialisers and are already set when the fragment is constructed.
        getActivity().registerReceiver(mLoginReceiver, loginFilter, Constants.BROADCAST_PERMISSION, null);
        getActivity().registerReceiver(accountInfo, accountInfoFilter, Constants.BROADCAST_PERMISSION, null);

        mSharedPrefs = getActivity().getSharedPreferences(Constants.SHARED_PREFS,
                Context.MODE_PRIVATE);

        View rootView = inflater.inflate(R.layout.fragment_start, container, false);

        TextView unlock_text = (TextView)rootView.findViewById(R.id.text_unlock);
        VisualUtils.changeFontBold(getActivity(), unlock_text);

        Button register_free = (Button)rootView.findViewById(R.id.btn_free);
        Button login = (Button)rootView.findViewById(R.id.btn_login);

        VisualUtils.changeButtonFontBold(getActivity(), register_free);
        VisualUtils.changeButtonFontBold(getActivity(), login);

        // Passes index 2 to the host's changeFragment, while the login button passes 1; both casts
        // assume the host is LoginActivity.
        register_free.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginActivity)getActivity()).changeFragment(2);
            }
        });

        login.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginActivity)getActivity()).changeFragment(1);
            }
        });
        
		return rootView;
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both receivers were registered on the activity, not the fragment, so they have to be
        // removed here explicitly.
        getActivity().unregisterReceiver(mLoginReceiver);
        getActivity().unregisterReceiver(accountInfo);
    }

    private BroadcastReceiver mLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unlike the registration screen, a missing error extra defaults to false here, so an
            // intent without it is handled as a successful login.
            boolean error = intent.getBooleanExtra("error", false);

            if(error) {
                pd.dismiss();
            } else {
                String token = intent.getStringExtra("token");
                String vpn_username = intent.getStringExtra("vpn_username");
                String vpn_password = intent.getStringExtra("vpn_password");
                // An absent extra falls back to 0 connections, and likewise VPN disabled.
                int vpn_max_connections = intent.getIntExtra("vpn_max_connections", 0);
                boolean vpn_enabled = intent.getBooleanExtra("vpn_enabled", false);

                // apply() updates the in-memory preferences at once and writes to disk in the
                // background; the logged-in flag is set in the same edit as the credentials.
                mSharedPrefs.edit()
                        .putString(Constants.SHARED_PREFS_TOKEN, token)
                        .putString(Constants.SHARED_PREFS_VPN_USR, vpn_username)
                        .putString(Constants.SHARED_PREFS_VPN_PWD, vpn_password)
                        .putInt(Constants.SHARED_PREFS_VPN_MAX_CONN, vpn_max_connections)
                        .putBoolean(Constants.SHARED_PREFS_VPN_ENABLED, vpn_enabled)
                        .putBoolean(Constants.SHARED_PREFS_LOGGED_IN, true)
                        .apply();

                Log.d("vpn_usr:" + vpn_username);

                // Of these two requests, only the account info result, handled by the accountInfo
                // receiver, moves on to MainActivity.
                NetworkUtils.getNetworkUtils(getActivity()).TokenInfo(getActivity());
                NetworkUtils.getNetworkUtils(getActivity()).AccountInfo(getActivity(), false); // get account info here
            }
        }
    };

    private BroadcastReceiver accountInfo = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The dialog is dismissed on both outcomes; on error the user simply stays on this
            // screen.
            pd.dismiss();
            if(!intent.getBooleanExtra("error", false)) { // OK
                Intent i = new Intent(getActivity(), MainActivity.class);
                // Starting MainActivity and then finishing the host takes the login screens off
                // the back stack.
                startActivity(i);
                getActivity().finish();
            }
        }
    };

    private IntentFilter loginFilter = new IntentFilter(Constants.LOGIN_OP);
    private IntentFilter accountInfoFilter = new IntentFilter(Constants.ACCOUNT_INFO_OP);
}
