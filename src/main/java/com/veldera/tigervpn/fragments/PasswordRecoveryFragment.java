/*
 * Runs the password reset screen. It prefills the e-mail field from LoginFragment.username when
 * that field exists and holds text. On click it shows a blocking progress dialog and calls
 * NetworkUtils.PasswordRecovery. passwordRecoveryBroadcastReceiver handles PASSWORD_RECOVERY_OP:
 * it closes the dialog, then shows a toast on error, or shows the reset dialog and navigates back
 * on success. The receiver is registered in onCreateView and unregistered in onDestroy.
 */
package com.veldera.tigervpn.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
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

public class PasswordRecoveryFragment extends Fragment {
    EditText mail;
    private ProgressDialog pd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        pd = new ProgressDialog(getActivity());
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage("Please wait");
        View rootView = inflater.inflate(R.layout.fragment_password_recovery, container, false);

        mail = (EditText) rootView.findViewById(R.id.password_email);

        // The static field stays null if the login fragment was never created; length() here is
        // the current text length, so empty text is not copied.
        if (LoginFragment.username != null && LoginFragment.username.length() != 0)
            mail.setText(LoginFragment.username.getText().toString());

        IntentFilter filter = new IntentFilter(Constants.PASSWORD_RECOVERY_OP);
        // Registered without a permission argument, unlike the receivers in LoginFragment.
        getActivity().registerReceiver(passwordRecoveryBroadcastReceiver, filter);

        TextView reset_tag = (TextView) rootView.findViewById(R.id.password_reset_tag);
        TextView or = (TextView) rootView.findViewById(R.id.or);
        TextView back_login = (TextView) rootView.findViewById(R.id.btn_login);
        Button forgot_password = (Button) rootView.findViewById(R.id.btn_forgot);

        VisualUtils.changeFontBold(getActivity(), reset_tag);
        VisualUtils.changeFontRegular(getActivity(), or);
        VisualUtils.changeEditFontBold(getActivity(), mail);
        VisualUtils.changeButtonFontBold(getActivity(), forgot_password);
        VisualUtils.changeFontBold(getActivity(), back_login);

        forgot_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pd.show();
                NetworkUtils.getNetworkUtils(getActivity()).PasswordRecovery(mail.getText().toString());
                Log.d("register now");
            }
        });

        back_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginActivity) getActivity()).changeFragment(1);
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Reverses the registration made in onCreateView.
        getActivity().unregisterReceiver(this.passwordRecoveryBroadcastReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver passwordRecoveryBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pd.dismiss();
            // A missing "error" extra defaults to true, so an intent without it shows the failure
            // toast.
            boolean error = intent.getBooleanExtra("error", true);
            if (error) {
                Toast.makeText(getActivity(), "Something went wrong, please try again", Toast.LENGTH_SHORT).show();
            } else {
                DialogBuilder.resetPassDialog(getActivity());
                // On success the reset dialog is shown, then back navigation leaves this screen.
                getActivity().onBackPressed();
            }
        }
    };

}
