/*
 * Collects an email, its confirmation and a password, starts a registration through NetworkUtils,
 * and on success logs in straight away with the same email. onCreateView builds the form,
 * registers a receiver for the REGISTER_OP result and wires the buttons. The register click shows
 * a blocking progress dialog and disables the button until the receiver answers. The email is kept
 * in a field between the click and the broadcast because the receiver reads only a login password
 * from the result intent.
 */
package com.veldera.tigervpn.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.veldera.tigervpn.Constants;
import com.veldera.tigervpn.R;
import com.veldera.tigervpn.activities.LoginActivity;
import com.veldera.tigervpn.utils.DialogBuilder;
import com.veldera.tigervpn.utils.Log;
import com.veldera.tigervpn.utils.NetworkUtils;
import com.veldera.tigervpn.utils.VisualUtils;

public class RegisterFragment extends Fragment {

	private EditText mail, confirm_mail, password;
    private ProgressDialog pd;
	private Button register;
    /**
     * Email from the last click where both email fields matched; it stays empty until such a click
     * and is reused by the receiver for the follow-up login.
     */
    private String email = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
	        Bundle savedInstanceState) { 
        pd = new ProgressDialog(getActivity());
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage("Please wait");
        View rootView = inflater.inflate(R.layout.fragment_register, container, false);

		mail = (EditText)rootView.findViewById(R.id.email);
		confirm_mail = (EditText)rootView.findViewById(R.id.confirm_email);
		password = (EditText)rootView.findViewById(R.id.password);
		register = (Button)rootView.findViewById(R.id.btn_continue);
        TextView btn_login = (TextView)rootView.findViewById(R.id.btn_login);
		TextView terms = (TextView)rootView.findViewById(R.id.terms);
        TextView register_tag = (TextView)rootView.findViewById(R.id.register_title);
        TextView have_account = (TextView)rootView.findViewById(R.id.have_account);

		VisualUtils.changeFontBold(getActivity(), register_tag);
		VisualUtils.changeFontRegular(getActivity(), have_account);
		VisualUtils.changeFontRegular(getActivity(), terms);
		VisualUtils.changeFontBold(getActivity(), btn_login);
        VisualUtils.changeButtonFontBold(getActivity(), register);
        VisualUtils.changeEditFontBold(getActivity(), mail);
        VisualUtils.changeEditFontBold(getActivity(), confirm_mail);
        VisualUtils.changeEditFontBold(getActivity(), password);

        IntentFilter filter = new IntentFilter(Constants.REGISTER_OP);
        getActivity().registerReceiver(registerReceiver, filter);

        terms.setMovementMethod(LinkMovementMethod.getInstance());
        
        register.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
                // Passwords shorter than six characters are rejected first: a five-character entry
                // only shows a toast, sends no request and leaves the button enabled.
                if(password.getText().toString().length() < 6) {
                    Toast.makeText(getActivity(), R.string.password_too_short, Toast.LENGTH_SHORT).show();
                } else {
                    // Turning off clicks and focus stops a second request while one is pending;
                    // only the mismatch branch below or the receiver turns them back on.
                    register.setClickable(false);
                    register.setFocusable(false);
                    register.setFocusableInTouchMode(false);
                    pd.show();
                    if(mail.getText().toString().equals(confirm_mail.getText().toString())) {
                        email = mail.getText().toString();
                        NetworkUtils.getNetworkUtils(getActivity()).RegisterNew(mail.getText().toString(), password.getText().toString());
                        Log.d("register now");
                    } else {
                        // Undoes the dialog and button changes made just above, because no request
                        // is sent here and so no broadcast will re-enable the button.
                        pd.dismiss();
                        register.setClickable(true);
                        register.setFocusable(true);
                        register.setFocusableInTouchMode(true);
                        Toast.makeText(getActivity(), R.string.email_does_not_match, Toast.LENGTH_SHORT).show();
                    }
                }
			}
		});

        // Switches the host to fragment index 1, the same index the start screen's login button
        // passes; the cast assumes the host is LoginActivity.
        btn_login.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginActivity)getActivity()).changeFragment(1);
            }
        });

		return rootView;
	}

    private BroadcastReceiver registerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pd.dismiss();
            register.setClickable(true);
            register.setFocusable(true);
            register.setFocusableInTouchMode(true);
            // A missing error extra defaults to true, so an intent without it counts as a failure;
            // a failure without a mail extra likewise shows the invalid-email dialog instead of
            // error_text.
            if(intent.getBooleanExtra("error", true)) {
                if(intent.getBooleanExtra("mail", true)) {
                    DialogBuilder.invalidEmailDialog(getActivity(), false);
                } else {
                    Toast.makeText(getActivity(), intent.getStringExtra("error_text"), Toast.LENGTH_LONG).show();
                }
            } else { // account created now to login
                // Logs in with the email captured at click time and the password supplied by the
                // broadcast, not the one typed into the form.
                String login_password = intent.getStringExtra("login_password");
                NetworkUtils.getNetworkUtils(context).Login(email, login_password);
            }
        }
    };

    @Override
    public void onDestroy() {
        // Removes the receiver registered in onCreateView while getActivity() is still reachable,
        // before the superclass teardown.
        getActivity().unregisterReceiver(registerReceiver);
        super.onDestroy();
    }
}
