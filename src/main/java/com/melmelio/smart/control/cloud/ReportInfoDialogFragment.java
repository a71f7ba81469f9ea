/*
 * Shows a full-screen dialog with one action that asks the gateware manager to load GDPR data,
 * then reports the outcome in an alert. The action starts greyed and disabled unless the manager
 * already reports an L4H cloud connection. Otherwise onResume schedules mCheckL4HCloudConnection
 * on mHandler, which waits for a started manager and then either enables the action directly or
 * starts an L4HConnectionChecker. That checker answers through onConnectedToL4H or
 * onL4HConnectionError. A request shows the host's progress dialog and a timeout, and every
 * callback moves UI work to the UI thread and does nothing once the activity is gone or finishing.
 */
package com.melmelio.smart.control.cloud;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.melmelio.core.DeviceScanner;
import com.melmelio.gateware.GatewareManager;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.smart.control.L4HConnectionChecker;
import com.melmelio.smart.control.L4HConnectionListener;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlApplication;
import com.melmelio.smart.control.ToolbarActivity;
import com.melmelio.smart.control.common.Log;

import java.util.Timer;

import org.json.JSONObject;

/**
 * Receives the action click, the toolbar back click and the L4H connection results. All delayed
 * work runs through the single mHandler.
 */
public class ReportInfoDialogFragment extends DialogFragment implements View.OnClickListener, L4HConnectionListener {

    private static final String TAG = ReportInfoDialogFragment.class.getSimpleName();
    private Toolbar mToolbar;
    private String mEmail;
    private TextView mRequestReportInfo;
    /**
     * The status alert currently shown, or null. Each new alert cancels this one first, so no more
     * than one status alert is visible from this fragment.
     */
    private AlertDialog mDialogRequestStatus = null;
    /**
     * Built without a Looper, so it posts to the looper of the thread that creates the fragment.
     * onResume and requestReportInfo post here, and onDestroy clears it.
     */
    private final Handler mHandler = new Handler();

    /**
     * Polls until a started gateware manager exists. It then either enables the action or hands
     * the wait over to an L4HConnectionChecker, and stops polling in both of those cases.
     */
    private Runnable mCheckL4HCloudConnection = new Runnable() {

        @Override
        public void run() {
            // Only the "no started manager" branch sets this. Once a manager is started, the
            // checker or onConnectedToL4H takes over and nothing reposts.
            boolean retry = false;

            GatewareManager lGatewareManager = DeviceScanner.getInstance().getGatewareScanner().getGatewareManager();
            if (lGatewareManager != null && lGatewareManager.isStarted()) {
                if (!lGatewareManager.isL4HCloudConnected()) {
                    // Marks the scanner as needing the cloud before starting the checker. The
                    // checker runs on a fresh Timer with zero delay and reports back through this
                    // fragment's listener methods.
                    DeviceScanner.getInstance().getGatewareScanner().setCloudNeeded(true);
                    Timer lTimer = new Timer();
                    L4HConnectionChecker lL4HConnectionChecker =
                            new L4HConnectionChecker(SmartControlApplication.getCloudType(), lTimer, ReportInfoDialogFragment.this);
                    lL4HConnectionChecker.schedule(lTimer, 0);
                } else {
                    // Called on the handler's thread rather than from the checker.
                    // onConnectedToL4H still switches to the UI thread itself.
                    ReportInfoDialogFragment.this.onConnectedToL4H();
                }
            } else {
                retry = true;
            }

            if (retry) {
                // Retries every 3000 ms. For example, if the manager starts 5 s after onResume,
                // the checks happen at 2 s, 5 s and 8 s, and the 8 s check succeeds.
                mHandler.postDelayed(mCheckL4HCloudConnection, 3000);
            }
        }
    };

    /**
     * Fires 7000 ms after a request if no listener result has removed it first. It drops any
     * status alert and then takes the same failure path as onError.
     */
    private Runnable mProgressTimeout = new Runnable() {
        @Override
        public void run() {
            if (mDialogRequestStatus != null)
                mDialogRequestStatus.cancel();
            // Cleared here, so the cancel check in requestGDPRFailed skips it and a new error
            // alert is built.
            mDialogRequestStatus = null;
            requestGDPRFailed();
        }
    };

    public static int LAYOUT_ID = R.layout.dialog_fragment_report_info;

    /**
     * Stores the email directly in a field on the new instance rather than in the arguments
     * bundle.
     */
    public static ReportInfoDialogFragment instantiate(String iEmail) {
        ReportInfoDialogFragment lReportInfoDialogFragment = new ReportInfoDialogFragment();

        lReportInfoDialogFragment.mEmail = iEmail;
        return lReportInfoDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE because the layout's own toolbar carries the title and the back
        // navigation.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme);
    }

    @Override
    public View onCreateView(LayoutInflater iInflater, ViewGroup iContainer, Bundle iSavedInstanceState) {
        return iInflater.inflate(LAYOUT_ID, iContainer, false);
    }

    @Override
    public void onViewCreated(View iView, Bundle iSavedInstanceState) {
        super.onViewCreated(iView, iSavedInstanceState);

        // These views are looked up here, so onActivityCreated and onResume, which use them, must
        // run after this.
        mToolbar = iView.findViewById(R.id.toolbar);
        mRequestReportInfo = iView.findViewById(R.id.request_report_info);
        mRequestReportInfo.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle iSavedInstanceState) {
        super.onActivityCreated(iSavedInstanceState);

        final TypedValue lTypedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.colorAccent, lTypedValue, true);

        mToolbar.setTitle(R.string.account_report_title);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        // Back navigation only dismisses the dialog. A request already in flight is not cancelled
        // by this.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        GatewareManager lGatewareManager = DeviceScanner.getInstance().getGatewareScanner().getGatewareManager();
        // The enabled state is recomputed on every resume. A connection that dropped while paused
        // greys the action again and restarts polling.
        if (lGatewareManager != null && lGatewareManager.isL4HCloudConnected()) {
            mRequestReportInfo.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            mRequestReportInfo.setEnabled(true);
        } else {
            mRequestReportInfo.setTextColor(ContextCompat.getColor(getContext(), R.color.light_grey));
            mRequestReportInfo.setEnabled(false);
            // Removed before reposting, so repeated resumes keep only one polling chain instead of
            // stacking several. The first check waits 2000 ms.
            mHandler.removeCallbacks(mCheckL4HCloudConnection);
            mHandler.postDelayed(mCheckL4HCloudConnection, 2000);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears both the polling runnable and any pending progress timeout, so neither runs
        // against a destroyed fragment.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void sendEmail(String iEmail) {
    }

    /**
     * Does nothing without a gateware manager. Otherwise it starts the GDPR load and shows
     * progress.
     */
    private void requestReportInfo() {

        GatewareManager lGatewareManager = DeviceScanner.getInstance().getGatewareScanner().getGatewareManager();

        if (lGatewareManager != null) {
            // Checked before the progress dialog is shown, so a finishing host never gets a
            // progress dialog that nothing would hide.
            if (getActivity() == null || getActivity().isFinishing())
                return;

            if (getActivity() instanceof ToolbarActivity) {
                ((ToolbarActivity) getActivity()).showProgressDialog();
                // The timeout is only armed when the host can show progress. Under any other host,
                // only the listener result ends the request.
                mHandler.postDelayed(mProgressTimeout, 7000);
            }

            // The listener may run off the UI thread, so both branches switch threads before
            // touching dialogs.
            lGatewareManager.loadGDPR(true, new GWListener() {

                @Override
                public void onSuccess(JSONObject objects) {
                    // Removed first, so a late timeout cannot show a failure alert after success.
                    // If the timeout already fired, this alert replaces its error alert.
                    mHandler.removeCallbacks(mProgressTimeout);

                    if (getActivity() == null || getActivity().isFinishing())
                        return;

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() instanceof ToolbarActivity) {
                                ((ToolbarActivity) getActivity()).hideProgressDialog();
                            }

                            if (mDialogRequestStatus != null)
                                mDialogRequestStatus.cancel();
                            // Non-cancelable, so only the OK button closes it. OK has no listener
                            // and only dismisses.
                            mDialogRequestStatus = new AlertDialog.Builder(getContext())
                                    .setTitle(getString(R.string.account_report_popup_title))
                                    .setMessage(getString(R.string.account_report_popup_message))
                                    .setPositiveButton(android.R.string.ok, null)
                                    .setCancelable(false)
                                    .show();
                        }
                    });
                }

                @Override
                public void onError(int code, String error) {
                    // Logs the code and message. The user only sees the generic error alert.
                    Log.e(this.getClass().getName(), "loadGDPR() codeErr:" + code + "; error : " + error);
                    requestGDPRFailed();
                }
            });
        }
    }

    /**
     * Shared by the timeout and onError. Removing the timeout here makes a second trigger from the
     * other source harmless apart from replacing the alert.
     */
    private void requestGDPRFailed() {
        mHandler.removeCallbacks(mProgressTimeout);

        if (getActivity() == null || getActivity().isFinishing())
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() instanceof ToolbarActivity) {
                    ((ToolbarActivity) getActivity()).hideProgressDialog();
                }

                if (mDialogRequestStatus != null)
                    mDialogRequestStatus.cancel();
                mDialogRequestStatus = new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.account_report_popup_title_error))
                        .setMessage(getString(R.string.account_report_popup_message_error))
                        .setPositiveButton(android.R.string.ok, null)
                        .setCancelable(false)
                        .show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the request view registers this fragment as its click listener. Any other id falls
        // through and does nothing.
        switch (v.getId()) {
            case R.id.request_report_info:
                requestReportInfo();
                break;
        }
    }

    @Override
    public void onConnectedToL4H() {
        // Reached either from the polling runnable or from the L4HConnectionChecker. The finishing
        // check and runOnUiThread cover both threads.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRequestReportInfo.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                mRequestReportInfo.setEnabled(true);
            }
        });
    }

    @Override
    public void onL4HConnectionError(String errorMsg) {
        // Only greys the action out again. Polling is not rescheduled here, so the action stays
        // disabled until the next onResume.
        Log.e(this.getClass().getName(), "onL4HConnectionError errorMsg:" + errorMsg);

        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRequestReportInfo.setTextColor(ContextCompat.getColor(getContext(), R.color.light_grey));
                mRequestReportInfo.setEnabled(false);
            }
        });
    }
}
