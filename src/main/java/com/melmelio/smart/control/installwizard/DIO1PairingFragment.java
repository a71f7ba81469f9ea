/*
 * Install wizard step that waits for a DIO1 product to appear in a BLE scan. While resumed, it
 * listens to the shared DeviceScanner and restarts its BLE scan. Each scan result whose model name
 * equals the wizard device's model copies its UUID, firmware version and friendly name into the
 * wizard's device and values map. The UI then switches to a paired state with Next enabled and
 * Previous disabled. pairWithDIOBridge passes this fragment to the DIO1Controller as pairing
 * listener; a pairing error sets errorOccured and shows the message in the error colour.
 */
package com.melmelio.smart.control.installwizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DIO1Controller;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.impl.DIOPairingListener;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.DeviceWizardActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.util.DeviceUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class DIO1PairingFragment extends Fragment implements DIOPairingListener, DeviceScanner.OnScanListener {

    public static int LAYOUT_ID = R.layout.wizard_dio1_provisioning;
    /**
     * The activity's navigation buttons, looked up in onViewCreated.
     */
    Button mNext;
    Button mPrevious;
    @BindView(R.id.step_label_text_view) TextView stepLabelTextView;
    @BindView(R.id.connecting_progress_bar) ProgressBar connectingBar;
    @BindView(R.id.please_wait_for_connexion) TextView pleaseWaitTextView;
    @BindView(R.id.connected_to_wifi) FloatingActionButton connectedToWifiIndicator;
    private DeviceScanner mScanner;
    private DeviceWizardActivity mDeviceWizardActivity;
    private DIO1Controller dio1Controller;
    /**
     * Set to true on the first pairing error and never reset in this class; read through
     * hasErrorOccured.
     */
    boolean errorOccured = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDeviceWizardActivity = (DeviceWizardActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(LAYOUT_ID, container, false);
        ButterKnife.bind(this,rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mNext = mDeviceWizardActivity.findViewById(R.id.next);
        // Next stays disabled until onScan sees a matching device.
        mNext.setEnabled(false);
        mPrevious = mDeviceWizardActivity.findViewById(R.id.previous);
        stepLabelTextView.setVisibility(View.VISIBLE);

        // DeviceScanner is a shared instance, so each registration in onResume is balanced by one
        // in onPause.
        mScanner = DeviceScanner.getInstance();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Assumes the activity's controller for this step is a DIO1Controller; pairWithDIOBridge
        // needs this field set.
        dio1Controller = (DIO1Controller) ((DeviceWizardActivity) getActivity()).getController();
        final DeviceWizardActivity activity = (DeviceWizardActivity) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered before the scan restarts so that early results reach onScan.
        mScanner.registerOnScanListener(this);
        mScanner.restartBLEScan();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering on pause keeps scan results from updating a paused fragment.
        mScanner.unregisterOnScanListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void pairWithDIOBridge() {
        // Only valid after onActivityCreated; results come back through onPairingSuccess and
        // onPairingError.
        dio1Controller.pairWithDIOBridge(this);
    }

    public boolean hasErrorOccured() {
        return errorOccured;
    }

    @Override
    public void onPairingSuccess() {

    }

    @Override
    public void onPairingError(final String errorMsg) {

        // Set before posting, so hasErrorOccured reports the error even before the UI update runs.
        errorOccured = true;

        mDeviceWizardActivity.runOnUiThread(new Runnable() {
            @Override public void run() {
                Log.e(getClass().getName(), "onPairingError() errorMsg = " + errorMsg);
                connectingBar.setVisibility(View.GONE);
                mNext.setEnabled(false);
                // Only Previous is enabled, so the user can go back and try again.
                mPrevious.setEnabled(true);

                stepLabelTextView.setTextColor(ContextCompat.getColor(DIO1PairingFragment.this.getContext(), R.color.error));
                stepLabelTextView.setText(errorMsg);
            }
        });

    }

    @Override
    public void onScanStarted(DeviceScanner scanner) {

    }

    @Override
    public void onScan(DeviceScanner scanner,final Device device) {
        // Matches on model name alone, and every match repeats the copy and the UI update;
        // modelName must be non-null.
        if (device.modelName.equals(mDeviceWizardActivity.getDevice().modelName)) {
            // Device data is stored right away on the calling thread; only the view changes are
            // posted to the UI thread.
            mDeviceWizardActivity.getDevice().setUuid(device.getUUID());
            mDeviceWizardActivity.getValues().put("uuid", device.getUUID());
            mDeviceWizardActivity.getValues().put("version", device.getFirmwareVersion());
            // put the friendly name in the values map
            mDeviceWizardActivity.getValues().put("friendlyName", DeviceUtils.getFriendlyName(device));

            mDeviceWizardActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connectingBar.setVisibility(View.GONE);
                    connectedToWifiIndicator.setVisibility(View.VISIBLE);
                    pleaseWaitTextView.setVisibility(View.GONE);
                    stepLabelTextView.setText(getString(R.string.dio1_product_paired));
                    stepLabelTextView.setVisibility(View.VISIBLE);
                    mNext.setEnabled(true);
                    // Previous is disabled once paired, so the wizard can only move forward from
                    // here.
                    mPrevious.setEnabled(false);
                }});
        }
    }

    @Override
    public void onScanFinished(DeviceScanner scanner) {

    }
}
