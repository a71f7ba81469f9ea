/*
 * Runs the bridge wizard step that connects to the gateway device and waits until the link is up.
 * When the view is created, it takes the hosting BridgeWizardActivity and its GatewareController,
 * registers mListener, shows a spinner and calls connect(). When onConnected fires, the spinner is
 * replaced by a connected indicator and the activity's next button is enabled. Every disconnection
 * schedules another connect() two seconds later on mHandler. onDestroyView unregisters the
 * listener and drops every queued retry, so no callback or reconnect runs against the torn-down
 * view.
 */
package com.melmelio.smart.control.gateware.bridgewizard;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melmelio.core.DeviceController;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SimpleDeviceListener;
import com.melmelio.smart.control.gateware.BridgeWizardActivity;
import com.melmelio.smart.control.util.DeviceUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class PressBridgeFragment extends Fragment {

    private ProgressBar mProgressBar;
    private FloatingActionButton mConnectedFab;
    private BridgeWizardActivity mActivity;
    private GatewareController mController;
    /**
     * Bound to the looper of the thread that builds the fragment; it carries only the delayed
     * reconnect runnables, so they can all be cancelled together in onDestroyView.
     */
    private final Handler mHandler = new Handler();

    /**
     * The same listener instance must be passed to both registerDeviceListener and
     * unregisterDeviceListener.
     */
    private final DeviceController.DeviceListener mListener = new SimpleDeviceListener() {

        @Override
        public void onConnected(DeviceController controller) {
            mProgressBar.setVisibility(View.GONE);
            mConnectedFab.setVisibility(View.VISIBLE);
            // The wizard can move past this step only after a confirmed connection.
            mActivity.makeNextBtnEnable(true);
        }


        @Override
        public void onDisconnected(DeviceController controller, int... reasons) {
            // Retries 2000 ms after each disconnection; each later disconnect posts another retry,
            // so this repeats until a connection holds or the view is destroyed.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mController.connect();
                }
            },2000);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId = R.layout.wizard_bridge;
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mConnectedFab = view.findViewById(R.id.connected_fab);
        mProgressBar = view.findViewById(R.id.progress_bar);

        TextView mTitle = view.findViewById(R.id.title);
        // Both casts throw ClassCastException if the host is not a BridgeWizardActivity or its
        // controller is not a GatewareController.
        mActivity = (BridgeWizardActivity) getActivity();
        mController = (GatewareController) mActivity.getController();

        // Hides the summary only for a gateway whose provider equals this one provider string; a
        // null gateway device leaves the summary visible.
        if(mController.getGatewareDevice() != null && "Lightify".equals(mController.getGatewareDevice().getProvider())) {
            TextView mSummary = view.findViewById(R.id.summary);
            mSummary.setVisibility(View.GONE);
        }

        // Registered before connect() so that the onConnected callback for this attempt reaches
        // the listener.
        mController.registerDeviceListener(mListener);

        // write the welcome title with the device commercial name
        mTitle.setText(String.format(getString(R.string.wizard_welcome_format),
                DeviceUtils.getCommercialName(mController.getDevice())));

        // Initial waiting state, which onConnected reverses.
        mConnectedFab.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);

        mController.connect();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mController.unregisterDeviceListener(mListener);
        // Passing null removes every queued callback, including pending reconnect attempts.
        mHandler.removeCallbacksAndMessages(null);
    }

}
