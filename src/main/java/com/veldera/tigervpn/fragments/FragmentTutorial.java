/*
 * Builds one of three tutorial pages, chosen by the "id" fragment argument. Pages 1 and 2 only
 * show a title, text and image, and hide every action view. Page 3 shows the stored username and
 * three actions. Continue logs in with the stored credentials and hands over to TutorialActivity.
 * Resend asks Net to send the mail again. Back to signup reopens registration. Both network
 * actions share progressDialog: a wait alert is shown first, and the callback replaces it with the
 * success or error alert that AlertManager returns.
 */
package com.veldera.tigervpn.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.veldera.tigervpn.R;
import com.veldera.tigervpn.activities.RegisterActivity;
import com.veldera.tigervpn.activities.TutorialActivity;
import com.veldera.tigervpn.net.Net;
import com.veldera.tigervpn.utils.AlertManager;
import com.veldera.tigervpn.utils.Log;
import com.veldera.tigervpn.utils.OnCompleteListener;
import com.veldera.tigervpn.utils.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentTutorial extends Fragment {

    /**
     * Always holds the latest dialog, because each AlertManager call returns the dialog that later
     * steps must dismiss or update.
     */
    private SweetAlertDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tutorial, container, false);
        ImageView image = (ImageView) rootView.findViewById(R.id.image);
        TextView title = (TextView) rootView.findViewById(R.id.title);
        TextView content = (TextView) rootView.findViewById(R.id.content);
        TextView resend = (TextView) rootView.findViewById(R.id.resend);
        TextView email = (TextView) rootView.findViewById(R.id.email);
        TextView btn_continue = (TextView) rootView.findViewById(R.id.btn_continue);
        TextView back_to_signup = (TextView) rootView.findViewById(R.id.back_to_signup);
        // Arguments must have been set before the view is created; a missing "id" gives page 1.
        int id = getArguments().getInt("id", 1);
        switch (id) {
            // Each case sets the visibility of resend, continue, email and back_to_signup itself,
            // so a page's look depends only on the id.
            case 2:
                title.setText(getActivity().getString(R.string.tutorial_2_title));
                content.setText(getActivity().getString(R.string.tutorial_2_content));
                resend.setVisibility(View.INVISIBLE);
                resend.setOnClickListener(null);
                btn_continue.setVisibility(View.INVISIBLE);
                btn_continue.setOnClickListener(null);
                image.setImageResource(R.drawable.intro2);
                email.setVisibility(View.INVISIBLE);
                back_to_signup.setVisibility(View.INVISIBLE);
                back_to_signup.setOnClickListener(null);
                break;
            // The only page with active buttons; the email field shows the username stored in
            // SessionManager.
            case 3:
                title.setText(getActivity().getString(R.string.tutorial_3_title));
                image.setImageResource(R.drawable.intro3);
                content.setText(getActivity().getString(R.string.tutorial_3_content));
                btn_continue.setVisibility(View.VISIBLE);
                btn_continue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        continueToMain();
                    }
                });
                resend.setVisibility(View.VISIBLE);
                resend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        resendEmail();
                    }
                });
                email.setVisibility(View.VISIBLE);
                email.setText(SessionManager.getInstance(getActivity()).getUsername());
                back_to_signup.setVisibility(View.VISIBLE);
                back_to_signup.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        goToSignup();
                    }
                });
                break;
            // Case 1 and default share one branch, so an id of 0 or 7 also shows the first page.
            case 1:
            default:
                title.setText(getActivity().getString(R.string.tutorial_1_title));
                content.setText(getActivity().getString(R.string.tutorial_1_content));
                image.setImageResource(R.drawable.intro1);
                resend.setVisibility(View.INVISIBLE);
                resend.setOnClickListener(null);
                btn_continue.setVisibility(View.INVISIBLE);
                btn_continue.setOnClickListener(null);
                email.setVisibility(View.INVISIBLE);
                back_to_signup.setVisibility(View.INVISIBLE);
                back_to_signup.setOnClickListener(null);
                break;
        }
        return rootView;
    }

    /**
     * The null check skips both steps once the fragment has left its activity; otherwise the
     * current activity is finished and RegisterActivity is started from it.
     */
    private void goToSignup() {
        if (getActivity() != null) {
            getActivity().finish();
            getActivity().startActivity(new Intent(getActivity(), RegisterActivity.class));
        }
    }

    /**
     * Resends for the stored username; success and failure both turn the wait alert into a final
     * alert instead of dismissing it.
     */
    private void resendEmail() {
        progressDialog = AlertManager.createWaitAlert(getActivity(), getString(R.string.please_wait));
        progressDialog.show();
        Net.resendEmail(SessionManager.getInstance(getActivity()).getUsername(), new OnCompleteListener() {
            public void onComplete(JSONObject result, boolean status) {
                if (status) {
                    progressDialog = AlertManager.setSuccessAlert(getActivity(), progressDialog, getString(R.string.resend_mail_ok));
                } else {
                    progressDialog = AlertManager.setErrorAlert(getActivity(), progressDialog, getString(R.string.something_went_wrong));
                }
            }
        });
    }

    /**
     * Logs in with the username and password stored in SessionManager; on success the wait alert
     * is dismissed and control moves to TutorialActivity.goToMain, so the host activity must be a
     * TutorialActivity.
     */
    private void continueToMain() {
        progressDialog = AlertManager.createWaitAlert(getActivity(), getString(R.string.please_wait));
        progressDialog.show();
        Net.login(getActivity(), SessionManager.getInstance(getActivity()).getUsername(), SessionManager.getInstance(getActivity()).getPassword(), new OnCompleteListener() {
            public void onComplete(JSONObject result, boolean status) {
                if (status) {
                    progressDialog.dismiss();
                    ((TutorialActivity) getActivity()).goToMain();
                } else {
                    // A failed login shows the server's "error" text when the result carries one;
                    // a null result, or a result without that key (getString throws
                    // JSONException), falls back to the generic message.
                    if (result != null) {
                        try {
                            String error = result.getString("error");
                            progressDialog = AlertManager.setErrorAlert(getActivity(), progressDialog, error);
                        } catch (JSONException e) {
                            Log.printStackTrace(e);
                            progressDialog = AlertManager.setErrorAlert(getActivity(), progressDialog, getString(R.string.something_went_wrong));
                        }
                    } else {
                        progressDialog = AlertManager.setErrorAlert(getActivity(), progressDialog, getString(R.string.something_went_wrong));
                    }
                }
            }
        });
    }
}
