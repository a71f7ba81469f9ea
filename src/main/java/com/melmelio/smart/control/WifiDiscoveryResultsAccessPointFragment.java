/*
 * Shows the progress of access-point-mode Wi-Fi discovery and reacts to the devices that the
 * shared DeviceScanner reports. On resume it registers as scan listener and list observer and
 * starts a progress-bar animation plus a Timer that cancels discovery after the configured
 * duration; on pause it cancels the timer and discovery and unregisters both. onScan filters each
 * found device and, for one it accepts, stops the timer, ends discovery and opens
 * DeviceWizardActivity for a result. When a device UUID is being re-provisioned, success is shown
 * only after both an OK discovery stop and a scan of that UUID, in either order. The public
 * display methods post their view changes through runOnUiThread.
 */
package com.melmelio.smart.control;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.impl.ESPTouchController;
import com.melmelio.core.impl.ESPTouchFinder;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.util.ActivityUtils;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class WifiDiscoveryResultsAccessPointFragment extends Fragment
                              implements DeviceScanner.OnScanListener,
                                         View.OnClickListener,
                                         View.OnLongClickListener {

    /**
     * Public and not final, so other code could change which layout onCreateView inflates.
     */
    public static int LAYOUT_ID = R.layout.fragment_wifi_discovery_results_access_point;

    @BindView(R.id.progress_bar) ProgressBar progress_bar;
    @BindView(R.id.results_list) RecyclerView results_list;
    @BindView(R.id.progress_spinner) ProgressBar progress_spinner;
    @BindView(R.id.discovery_step_layout) LinearLayout discovery_step_layout;
    @BindView(R.id.info_message) TextView info_message;
    @BindView(R.id.current_step) TextView current_step;
    @BindView(R.id.keep_device_near_router_text) TextView keep_device_near_router_text;
    @BindView(R.id.layout_nok) LinearLayout layout_nok;
    @BindView(R.id.help_button) ImageButton help_button;
    @BindView(R.id.wifi_start_again) Button wifi_start_again;

    /**
     * Created in onCreate, so it outlives each view and keeps its items when the view is rebuilt;
     * mObserver reads its item count.
     */
    DeviceScannerAdapter results_list_adapter;
    /**
     * Set in onAttach when the host is a WifiDiscoveryActivity, set again in onResume and cleared
     * in onDetach. Most methods skip their work while it is null, but onScan,
     * checkIsReprovisioningComplete and startWifiAccessPointMode use it directly, so they must
     * only run while the fragment is attached.
     */
    WifiDiscoveryActivity parentActivity;
    /**
     * The task and timer implement the discovery timeout; startProgressBarAnimation replaces both,
     * and onScan, onPause and displayErrorMessage cancel them.
     */
    TimerTask stopDiscoveryTask;
    Timer stopDiscoveryTimer;
    /**
     * Replaced on every start of the animation; the timeout and success paths end it, which jumps
     * the bar to 100, while the error path cancels it, which leaves the bar where it stopped.
     */
    ValueAnimator animator;
    /**
     * The most recently accepted device, passed to the wizard as the "device" extra.
     */
    Device deviceToProvisioned;
    /**
     * Timeout in seconds, read from a resource in onCreate and multiplied by 1000 wherever
     * milliseconds are needed.
     */
    int MAX_DISCOVERY_DURATION;

    /**
     * Both flags must be true before success is shown; onScan sets the first and
     * onDiscoveryStopped sets the second. They are only ever set to true here, so a fragment
     * instance reports success at most once per pair.
     */
    boolean reprovisionedDeviceReachable = false;
    boolean isReprovisioningOK = false;

    // Observer to toggle discovery info if list of device is empty or not
    RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {
        // Any insertion hides the discovery step hints, because the list now has something to
        // show.
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    discovery_step_layout.setVisibility(View.GONE);
                }
            });
        }
        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            // Checked after the removal, so the hints come back only when the last item goes:
            // removing one item from a list of two leaves 1 and keeps them hidden, removing it
            // from a list of one leaves 0 and shows them.
            if (results_list_adapter.getItemCount() == 0) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        discovery_step_layout.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is passed as the adapter's click and long-click listener; both handlers
        // here do nothing.
        results_list_adapter = new DeviceScannerAdapter(getContext(), this, this);
        MAX_DISCOVERY_DURATION = getResources().getInteger(R.integer.wifi_ap_mode_duration_secs);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View view = inflater.inflate(LAYOUT_ID, container, false);
        // Fills every @BindView field from the inflated layout, so the layout must contain all of
        // those ids.
        ButterKnife.bind(this, view);
        results_list.setHasFixedSize(true);
        results_list.setLayoutManager(new LinearLayoutManager(getContext()));
        results_list.setAdapter(results_list_adapter);
        // SRC_ATOP tints the button's drawable with the flavor color while keeping its alpha
        // shape.
        help_button.setColorFilter(getResources().getColor(R.color.flavor_main_color), PorterDuff.Mode.SRC_ATOP);
        Bundle bundle = getArguments();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unlike onAttach, this cast is unconditional, so a host that is not a
        // WifiDiscoveryActivity throws a ClassCastException here.
        parentActivity = (WifiDiscoveryActivity)getActivity();
        // These two registrations are paired with the unregistrations in onPause, so the fragment
        // receives scan results and list changes only while resumed.
        results_list_adapter.registerAdapterDataObserver(mObserver);
        DeviceScanner.getInstance().registerOnScanListener(this);
        // Every resume restarts the bar from 0 and schedules a fresh full-length timeout.
        startProgressBarAnimation();
        if (parentActivity != null && parentActivity.getToolbar() != null) {
            parentActivity.getToolbar().setNavigationIcon(R.drawable.ic_close);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The task and the timer are both cancelled so that the timeout cannot fire against a
        // paused fragment; discovery itself is then cancelled on the activity.
        if (stopDiscoveryTask != null) {
            stopDiscoveryTask.cancel();
        }
        if (stopDiscoveryTimer != null) {
            stopDiscoveryTimer.cancel();
        }
        if (parentActivity != null) {
            parentActivity.cancelDiscovery();
        }
        results_list_adapter.unregisterAdapterDataObserver(mObserver);
        DeviceScanner.getInstance().unregisterOnScanListener(this);
    }


    @Override
    public void onScan(DeviceScanner scanner, Device device) {
        // Checked up front for every device, because both the non-ESP branch and the ESP branch
        // skip devices that are already stored.
        boolean isDeviceAlreadyProvisioned = DevicesDbHelper.isDeviceExist(parentActivity.getDatabaseHelper(), device);
        // Non-ESP devices are handled only when they are Tuya devices; any other kind falls
        // through to the return and is ignored.
        if (!device.isWifiESPDevice()) {
            if (device.isTuyaDevice()) {
                if (isDeviceAlreadyProvisioned) {
                    return;
                }
                deviceToProvisioned = device;
                // Make sure we have only 1 entry in the list
                results_list_adapter.clear();
                results_list_adapter.add(deviceToProvisioned);
                // Stops the timeout so it cannot mark discovery as failed while the wizard runs.
                if (stopDiscoveryTimer != null) {
                    stopDiscoveryTimer.cancel();
                }
                // With a re-provisioning UUID set, this marks re-provisioning as OK; otherwise it
                // only ends the progress animation.
                onDiscoveryStopped(ESPTouchFinder.DISCOVERY_STATUS.DISCOVERY_OK);
                Intent setupIntent = new Intent(getContext(), DeviceWizardActivity.class);
                setupIntent.putExtra("device", deviceToProvisioned);
                // Started from the activity rather than the fragment, so the result is delivered
                // to the activity's onActivityResult with REQUEST_CODE_DEVICE_WIZARD.
                getActivity().startActivityForResult(setupIntent, WifiDiscoveryActivity.REQUEST_CODE_DEVICE_WIZARD);
            }
            return;
        }
        // Case of re-provisioning an ESP device
        if (parentActivity.getDeviceUUIDToReprovision() != null &&
                parentActivity.getDeviceUUIDToReprovision().equals(device.getUUID())) {
            // A scan of the UUID being re-provisioned proves it is back on the network; success
            // still needs the OK stop.
            reprovisionedDeviceReachable = true;
            checkIsReprovisioningComplete();
            return;
        }
        // Provisioning a new ESP device
        else if (isDeviceAlreadyProvisioned) {
            return;
        }
        // Check if user specified router credentials
        if (parentActivity.getEspTouchFinder().getWifiDiscoveryParametersJSON() == null) {
            Log.e(getClass().getName(), "onScan() WifiDiscoveryParametersJSON is null => cannot be provisioned");
            return;
        }
        // The cast assumes that the controller returned for an ESP device is an
        // ESPTouchController; any other type would throw a ClassCastException.
        ESPTouchController espTouchController = (ESPTouchController) DeviceManager.getInstance().getController(device, true);
        // Check if provisioning info not yet received
        if (espTouchController.getProvisioningInfo() == null) {
            Log.e(getClass().getName(), "onScan() ESP device's ProvisioningInfo null => cannot be provisioned");
            return;
        }
        else if (espTouchController.shouldIgnoreDevice()) {
            Log.e(getClass().getName(), "onScan() This is a MOCK ESP device => Ignore it");
            return;
        }
        // Launch Provisioning phase
        deviceToProvisioned = device;
        // The router credentials are handed to the controller before the wizard opens.
        espTouchController.setProvisioningCredentialsJSON(parentActivity.getEspTouchFinder().getWifiDiscoveryParametersJSON());
        // Discovery is cancelled and the timeout stopped before onDiscoveryStopped, so the timer
        // cannot fire after this device has been accepted.
        parentActivity.cancelDiscovery();
        if (stopDiscoveryTimer != null) {
            stopDiscoveryTimer.cancel();
        }
        onDiscoveryStopped(ESPTouchFinder.DISCOVERY_STATUS.DISCOVERY_OK);
        DeviceScanner.getInstance().startGatewareScan();
        Intent setupIntent = new Intent(getContext(), DeviceWizardActivity.class);
        setupIntent.putExtra("device", deviceToProvisioned);
        getActivity().startActivityForResult(setupIntent, WifiDiscoveryActivity.REQUEST_CODE_DEVICE_WIZARD);
    }

    @Override public void onScanStarted(DeviceScanner scanner) {}

    @Override public void onScanFinished(DeviceScanner scanner) {}

    /**
     * Adapter row taps and long presses are received here and ignored; returning false leaves a
     * long press unconsumed.
     */
    @Override public void onClick(View view) {}

    @Override public boolean onLongClick(View view) { return false; }

    /**
     * Cancels the timeout on every call, even when the message is then ignored. A null message or
     * exactly "null status = 500" leaves the screen unchanged; any other message hides the step
     * hints, shows the message in red with the retry layout, flags an error on the activity and
     * cancels the animator so the bar freezes.
     */
    public void displayErrorMessage(final String errorMsg) {
        Log.e(getClass().getName(), "displayErrorMessage() errorMsg = " + errorMsg);
        if (stopDiscoveryTask != null) {
            stopDiscoveryTask.cancel();
        }
        if (stopDiscoveryTimer != null) {
            stopDiscoveryTimer.cancel();
        }
        if (parentActivity != null) {
            parentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (errorMsg != null && !"null status = 500".equals(errorMsg)) {
                        discovery_step_layout.setVisibility(View.GONE);
                        info_message.setTextColor(getResources().getColor(R.color.red));
                        info_message.setText(errorMsg);
                        info_message.setVisibility(View.VISIBLE);
                        layout_nok.setVisibility(View.VISIBLE);
                        parentActivity.setErrorOccured(true);
                        if (animator != null) {
                            animator.cancel();
                        }
                    }
                }
            });
        }
    }

    /**
     * Dropped silently when the fragment is detached.
     */
    public void displayStepLabel(final String stepLabel) {
        if (parentActivity != null) {
            parentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    current_step.setText(stepLabel);
                }
            });
        }
    }

    /**
     * Reset UI elements when discovery is stopped, either by the end of the operation or because
     * the user has cancelled the operation.
     */
    public void onDiscoveryStopped(ESPTouchFinder.DISCOVERY_STATUS discoveryStatus) {
        // Device successfully re-provisioned onto network
        if (parentActivity != null && parentActivity.getDeviceUUIDToReprovision() != null &&
                ESPTouchFinder.DISCOVERY_STATUS.DISCOVERY_OK == discoveryStatus) {
            // The animator is not ended here; checkIsReprovisioningComplete ends it once the
            // device has also been seen again.
            isReprovisioningOK = true;
            checkIsReprovisioningComplete();
        }
        else if (parentActivity != null) {
            parentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (animator != null) {
                        // end() jumps the bar to 100 rather than leaving it part-way.
                        animator.end();
                    }
                }
            });
        }
    }

    /**
     * Restarts the bar and the timeout, replacing any timer still pending.
     */
    public void onDiscoveryStarted() {
        startProgressBarAnimation();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof WifiDiscoveryActivity) {
            parentActivity = (WifiDiscoveryActivity)context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        parentActivity = null;
    }

    // Shows the success message once the device is both re-provisioned and reachable again
    private void checkIsReprovisioningComplete() {
        // Whichever of the two flags becomes true second triggers this; the first call returns
        // without doing anything. The activity flag is set on the calling thread, while the views
        // change on the UI thread.
        if (isReprovisioningOK && reprovisionedDeviceReachable) {
            parentActivity.setSuccessOccured(true);
            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    keep_device_near_router_text.setVisibility(View.GONE);
                    discovery_step_layout.setVisibility(View.GONE);
                    // The title and the message are joined with a blank line between them.
                    String msg = getString(R.string.wizard_congratulations_device_title) +
                            "\n\n" +
                            getString(R.string.wizard_congratulations_device_msg);
                    info_message.setText(msg);
                    info_message.setVisibility(View.VISIBLE);
                    progress_bar.setVisibility(View.GONE);
                    if (animator != null) {
                        animator.end();
                    }
                }
            });
        }
    }

    /**
     * Launch animation for progress bar, duration being the maximum discovery duration in seconds.
     */
    private void startProgressBarAnimation() {
        // When detached, neither the animation nor the timeout is started.
        if (parentActivity == null) {
            Log.e(getClass().getName(), "onDiscoveryStarted() parentWifiActivity is null");
            return;
        }
        parentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Animates progress from 0 to 100 linearly over the timeout; for example, a
                // 60-second setting gives 60000 ms, so the bar reaches 50 after 30 seconds.
                animator = ObjectAnimator.ofInt(progress_bar, "progress", 0, 100);
                animator.setDuration(MAX_DISCOVERY_DURATION * 1000);
                animator.setInterpolator(new LinearInterpolator());
                animator.start();
            }
        });
        // Cancel discovery once the maximum duration has elapsed
        stopDiscoveryTask = new TimerTask() {
            public void run() {
                // This runs on the Timer's own thread, so attachment is checked when it fires, not
                // when it is scheduled, and the view changes are posted to the UI thread.
                if (parentActivity != null) {
                    parentActivity.cancelDiscovery();
                    parentActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            // The animator was assigned by the UI-thread runnable posted earlier
                            // in the same call, which runs long before this timeout.
                            animator.end();
                            layout_nok.setVisibility(View.VISIBLE);
                            discovery_step_layout.setVisibility(View.GONE);
                        }
                    });
                }
            }
        };
        // A new Timer is created on every start, after cancelling any previous one. onScan,
        // onPause and displayErrorMessage cancel the timer.
        if (stopDiscoveryTimer != null) {
            stopDiscoveryTimer.cancel();
        }
        stopDiscoveryTimer = new Timer();
        // A one-shot schedule: the task runs once, after the timeout in milliseconds, unless it is
        // cancelled first.
        stopDiscoveryTimer.schedule(stopDiscoveryTask, MAX_DISCOVERY_DURATION * 1000);
    }

    @OnClick(R.id.help_button)
    public void displayHelpFAQ() {
        // getLanguage gives the lowercase language code, so only "fr" and "de" select a localized
        // page and every other language gets the English one.
        final String language = Locale.getDefault().getLanguage();
        String url;
        if (language.equals("fr")) {
            url = getString(R.string.url_help_no_wifi_device_fr);
        }
        else if (language.equals("de")) {
            url = getString(R.string.url_help_no_wifi_device_de);
        }
        else {
            url = getString(R.string.url_help_no_wifi_device_en);
        }
        ActivityUtils.showHelpURLDialog(getActivity(), url);
    }

    @OnClick(R.id.wifi_start_again)
    void startWifiAccessPointMode() {
        // Needs the fragment to be attached, because the activity reference is used without a
        // check.
        parentActivity.prepareWifiAccessPointMode();
    }
}
