/*
 * Sends a support report made of the user's feedback text and the VPN log shown on screen.
 * onCreate creates the list adapter, which serves both as the on-screen log and as the source for
 * generateLogData. On submit, the log becomes one Base64 string and goes with the feedback to
 * Net.submitReport, behind a wait dialog. The callback swaps that dialog for a success dialog
 * whose confirm closes the screen, or for an error dialog. onDestroy removes the adapter from
 * VpnStatus's log listeners.
 */
package com.veldera.tigervpn.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.veldera.tigervpn.R;
import com.veldera.tigervpn.adapters.LogWindowListAdapter;
import com.veldera.tigervpn.core.LogItem;
import com.veldera.tigervpn.core.VpnStatus;
import com.veldera.tigervpn.net.Net;
import com.veldera.tigervpn.utils.AlertManager;
import com.veldera.tigervpn.utils.Log;
import com.veldera.tigervpn.utils.NetworkDetector;
import com.veldera.tigervpn.utils.NetworkStatus;
import com.veldera.tigervpn.utils.OnCompleteListener;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class SubmitReportActivity extends AppCompatActivity implements NetworkStatus {
    /**
     * Shared by the list view, the report builder and onDestroy, and set in onCreate before submit
     * can be tapped.
     */
    private LogWindowListAdapter adapter;
    /**
     * Reassigned by each AlertManager call so it names the dialog currently on screen.
     */
    private SweetAlertDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_report);

        TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        final EditText feedback_data = (EditText) findViewById(R.id.feedback_data);
        ImageView back = (ImageView) findViewById(R.id.back_button);
        ListView logList = (ListView) findViewById(R.id.logList);
        Button submit = (Button) findViewById(R.id.submit);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed so the back arrow and the system back key close the
                // screen the same way.
                onBackPressed();
            }
        });

        toolbar_title.setText(getString(R.string.log_title));

        adapter = new LogWindowListAdapter(this);
        logList.setAdapter(adapter);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progress = AlertManager.createWaitAlert(SubmitReportActivity.this,
                        getString(R.string.please_wait));
                progress.show();

                // The log is built at tap time, so it holds whatever entries the adapter has when
                // submit is pressed.
                Net.submitReport(SubmitReportActivity.this,
                        generateLogData(),
                        feedback_data.getText().toString(),
                        0,
                        new OnCompleteListener() {
                            @Override
                            public void onComplete(JSONObject response, boolean status) {
                                if (status) {
                                    progress = AlertManager.setSuccessAlert(
                                            SubmitReportActivity.this, progress,
                                            getString(R.string.log_sent_successful));

                                    // Only the success dialog's confirm closes the activity. After
                                    // an error the user stays on the screen and can submit again.
                                    progress.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismiss();
                                            finish();
                                        }
                                    });
                                } else {
                                    progress = AlertManager.setErrorAlert(
                                            SubmitReportActivity.this, progress,
                                            getString(R.string.something_went_wrong));
                                }
                            }
                        });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        VpnStatus.removeLogListener(adapter);
    }

    /**
     * Joins every entry at the adapter's current level as time followed by message, one per line,
     * then Base64-encodes the UTF-8 bytes. For example, two entries give "t1m1\nt2m2\n" before
     * encoding. A null entry list or an encoding failure yields "", and the report is then sent
     * with an empty log.
     */
    private String generateLogData() {
        String log = "";

        try {
            StringBuilder allLogs = new StringBuilder();
            if (adapter.getCurrentLevelEntries() != null) {
                for (LogItem logItem : adapter.getCurrentLevelEntries()) {

                    String msg = logItem.getString(this);
                    String time = adapter.getTime(logItem);
                    msg = time + msg;

                    allLogs.append(msg);
                    allLogs.append("\n");
                }

                // Base64.DEFAULT also wraps the encoded text with line breaks every 76 characters.
                log = Base64.encodeToString(allLogs.toString().getBytes("UTF-8"), Base64.DEFAULT);
            }
        } catch (UnsupportedEncodingException e) {
            Log.printStackTrace(e);
        }

        return log;
    }

    @Override
    public void isOnline(String status) {
        findViewById(R.id.noInternet).setVisibility(View.GONE);
    }

    @Override
    public void isOffline() {
        findViewById(R.id.noInternet).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NetworkDetector.getInstance(this).setListener(this);
    }
}
