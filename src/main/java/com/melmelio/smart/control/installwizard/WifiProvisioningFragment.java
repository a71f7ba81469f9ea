/*
 * Runs the final Wi-Fi provisioning step of the device wizard and shows its progress.
 * connectToWifiNetwork disables Next and asks the controller to complete provisioning. Bluefi
 * devices start at once; other devices first wait for the L4H cloud, which an L4HConnectionChecker
 * reports through onConnectedToL4H. The controller then reports through the listener callbacks:
 * step updates set the label, errors show the message, and onConnectionToWifiNetwork leads to
 * onProvisioningComplete, which shows success and advances the wizard after 500 ms. The flags
 * errorOccured, waitingForL4HCloudConnection and isProvisioningComplete carry state between these
 * callbacks, and a local broadcast receiver watches the ESP device while the fragment is resumed.
 */
package com.melmelio.smart.control.installwizard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceScanner;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.ESPTouchFinder;
import com.melmelio.core.impl.GatewareControllerInterface;
import com.melmelio.core.impl.WifiProvisioningListener;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.smart.control.DeviceWizardActivity;
import com.melmelio.smart.control.L4HConnectionChecker;
import com.melmelio.smart.control.L4HConnectionListener;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlApplication;
import com.melmelio.smart.control.common.Log;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Timer;

public class WifiProvisioningFragment extends Fragment implements WifiProvisioningListener, L4HConnectionListener {
    public static int LAYOUT_ID = R.layout.wizard_wifi_provisioning;

	Button mNext;
	Button mPrevious;
	@BindView(R.id.please_wait_for_connexion)
	TextView pleaseWaitTextView;
	@BindView(R.id.connecting_progress_bar)
	ProgressBar progressBar;
	@BindView(R.id.connected_to_wifi)
	FloatingActionButton connectedToWifiIndicator;
	@BindView(R.id.step_label_text_view)
	TextView stepLabelTextView;

	private GatewareControllerInterface wifiDeviceController;

	/**
	 * Set before any UI work in both error callbacks, so hasErrorOccured reports true as soon as
	 * the callback runs.
	 */
	boolean errorOccured = false;
	/**
	 * True only between scheduling the L4H checker and the single completeWifiProvisioning call
	 * that follows it.
	 */
	boolean waitingForL4HCloudConnection = false;

    // step when user will be registering to L4H cloud.
    public static int REGISTERING_USER_TO_L4H_CLOUD_STEP_ID = -1;

    private DeviceWizardActivity mDeviceWizardActivity;

	boolean isProvisioningComplete = false;

	// Watches device broadcasts for the wizard's Wi-Fi ESP device once it is linked after provisioning.
	private final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only for a Wi-Fi ESP wizard device, only when the broadcast carries a DEVICE
			// extra equal to that device, and only once the device is linked by the Gateware scan
			// and provisioning is complete.
			if (mDeviceWizardActivity.getDevice().isWifiESPDevice() && intent.hasExtra("DEVICE")) {
				Device receivedDevice = intent.getParcelableExtra("DEVICE");
				if (mDeviceWizardActivity.getDevice().equals(receivedDevice)) {
					if (receivedDevice.getIsLinkedByGatewareScan() && isProvisioningComplete) {
						onDeviceReachable();
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		mDeviceWizardActivity = (DeviceWizardActivity) getActivity();
    }

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LAYOUT_ID, container, false);
		ButterKnife.bind(this, view);

		return view;
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mNext = (Button) mDeviceWizardActivity.findViewById(R.id.next);
		mPrevious = (Button) mDeviceWizardActivity.findViewById(R.id.previous);

		stepLabelTextView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		GatewareControllerInterface controller = (GatewareControllerInterface) ((DeviceWizardActivity) getActivity()).getController();
		wifiDeviceController = controller;
		// A Wi-Fi ESP device being reprovisioned starts provisioning as soon as this step opens.
		if (mDeviceWizardActivity.getDevice().isWifiESPDevice() && mDeviceWizardActivity.isReprovisioning()) {
			connectToWifiNetwork();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void initRescueMode(String ssid, String password) {
		//Not used
	}

	@Override
	public void discoveryStarted() {
		//Not used
	}

	@Override
	public void discoveryStopped(ESPTouchFinder.DISCOVERY_STATUS status, String foundESPDeviceName) {
		// Not used
	}

	@Override
	public void onWifiListUpdated() {
		// Not used
	}

	@Override
	public void onWifiNetworkInfosRequested() {
		//Not used
	}

	@Override
	public void onConnectionToWifiNetwork(final String deviceName, String macAddress) {
		// ESP devices get a normalized MAC address stored on the activity, and completion is shown
		// only if the Gateware scan has already linked them. Every other device gets mesh packet
		// handling back, is marked provisioned on the BluefiController and completes at once.
		if (mDeviceWizardActivity.getDevice().isWifiESPDevice()) {
			macAddress = HardwareUtils.getMACAddressInStandardFormat(macAddress);
			mDeviceWizardActivity.setDeviceMACAddress(macAddress);
			isProvisioningComplete = true;

			if (mDeviceWizardActivity.getDevice().getIsLinkedByGatewareScan() && isProvisioningComplete) {
				onProvisioningComplete();
			}
		} else {
			((BluefiController) wifiDeviceController).setIgnoreMeshPacket(false);
			((BluefiController) wifiDeviceController).setIsProvisioned(true);
			onProvisioningComplete();
		}
	}

	@Override
	public void onDeviceReachable() {
	}

	@Override
	public void onStopScanningWifiAPS() {
		//Not used
	}

	@Override
	public void onWifiProvisioningError(final String errorMsg) {
		// The instanceof check lets an error reset the mesh and provisioned flags without casting
		// a non-Bluefi controller.
		if (wifiDeviceController instanceof BluefiController) {
			((BluefiController) wifiDeviceController).setIgnoreMeshPacket(false);
			((BluefiController) wifiDeviceController).setIsProvisioned(false);
		}
		errorOccured = true;
		mDeviceWizardActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.e(getClass().getName(), "onWifiProvisioningError() errorMsg = " + errorMsg);
				// A null message or exactly "null status = 500" is only logged and the waiting
				// screen stays. Any other message hides the progress bar, turns Next into an
				// enabled Quit button, disables Previous and shows the text in red.
				if (errorMsg != null && !"null status = 500".equals(errorMsg)) {
					progressBar.setVisibility(View.GONE);
					mNext.setText(R.string.quit);
					mDeviceWizardActivity.enableNextButton(true);
					mPrevious.setEnabled(false);
					stepLabelTextView.setTextColor(Color.RED);
					stepLabelTextView.setText(errorMsg);
				}
			}
		});
	}

    @Override
    public void onCurrentStepUpdate(final int stepName) {
        mDeviceWizardActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
				// getContext is null once the fragment is detached, and getString needs a context.
				Context context = getContext();
				if (context != null) {
					// The step id maps to a string resource, so every id passed in, including
					// REGISTERING_USER_TO_L4H_CLOUD_STEP_ID, needs an entry in that map.
					String stepLabel = context.getString(ESPTouchFinder.getProvisioningStepLabelMap().get(stepName));
					stepLabelTextView.setText(stepLabel);
				} else {
					Log.e(getClass().getName(), "onCurrentStepUpdate() context is null");
				}
			}
        });
    }

	public void connectToWifiNetwork() {
		// Next stays disabled until onProvisioningComplete or an error enables it again.
		mDeviceWizardActivity.enableNextButton(false);
		if (mDeviceWizardActivity.getDevice().isBluefiDevice()) {
			((BluefiController) wifiDeviceController).setIgnoreMeshPacket(true);
			wifiDeviceController.completeWifiProvisioning(this);
		} else {
			// Both the local L4H link and the cloud connection must be up. If not, cloud use is
			// requested, the checker starts at once (delay 0) on a new Timer with this fragment as
			// listener, and the label shows the registering step.
			if (DeviceScanner.getInstance().getGatewareScanner().isL4HConnected() &&
				DeviceScanner.getInstance().getGatewareScanner().isL4HCloudConnected()) {
				wifiDeviceController.completeWifiProvisioning(this);
				waitingForL4HCloudConnection = false;
			} else {
				DeviceScanner.getInstance().getGatewareScanner().setCloudNeeded(true);
				Timer timer = new Timer();
				L4HConnectionChecker l4hChecker = new L4HConnectionChecker(SmartControlApplication.getCloudType(), timer, this);
				l4hChecker.schedule(timer, 0);
				waitingForL4HCloudConnection = true;
                onCurrentStepUpdate(REGISTERING_USER_TO_L4H_CLOUD_STEP_ID);
			}
		}
	}

	/**
	 * Restores mesh packet handling for Bluefi devices and calls resetProvisioningListener on the
	 * controller.
	 */
	public void cleanUpDependencies() {
		if (mDeviceWizardActivity.getDevice().isBluefiDevice()) {
			((BluefiController) wifiDeviceController).setIgnoreMeshPacket(false);
		}
		wifiDeviceController.resetProvisioningListener();
	}

	public void onProvisioningComplete() {
		mDeviceWizardActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.GONE);
				stepLabelTextView.setVisibility(View.GONE);
				connectedToWifiIndicator.setVisibility(View.VISIBLE);
				mDeviceWizardActivity.enableNextButton(true);
				mPrevious.setEnabled(false);
				// Make sure the activity hasn't already finished.
				if ((mDeviceWizardActivity != null) && !mDeviceWizardActivity.isFinishing()) {
					// Removing any pending runnable first leaves a single auto-advance even if
					// completion is reported twice. The wizard moves on 500 ms after the success
					// indicator appears.
					progressBar.removeCallbacks(mAutoClickRunnable);
					progressBar.postDelayed(mAutoClickRunnable, 500);
				}
			}
		});
	}

	/**
	 * Advances the wizard as if Next had been pressed.
	 */
	private Runnable mAutoClickRunnable = new Runnable() {
		@Override
		public void run() {
			mDeviceWizardActivity.nextButtonCallback();
		}
	};

	public boolean hasErrorOccured() {
		return errorOccured;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The receiver listens only between onResume and onPause, on the action named after
		// SmartControlApplication's class.
		LocalBroadcastManager.getInstance(mDeviceWizardActivity.getApplicationContext()).registerReceiver(mReceiverLocal, new IntentFilter(SmartControlApplication.class.getName()));
	}

	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(mDeviceWizardActivity.getApplicationContext()).unregisterReceiver(mReceiverLocal);

		super.onPause();
	}

	public void setL4HCloudConnected(boolean connected) {
		// This method and onConnectedToL4H both clear the flag after starting completion, so if
		// both fire, provisioning is requested only once.
		if (waitingForL4HCloudConnection && connected) {
			wifiDeviceController.completeWifiProvisioning(this);
			waitingForL4HCloudConnection = false;
		}
	}

	@Override
	public void onConnectedToL4H() {
		if (waitingForL4HCloudConnection) {
			wifiDeviceController.completeWifiProvisioning(this);
			waitingForL4HCloudConnection = false;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Calls resetProvisioningListener when the fragment leaves its activity, as
		// cleanUpDependencies does.
		wifiDeviceController.resetProvisioningListener();
	}

	@Override
	public void onL4HConnectionError(final String errorMsg) {
		errorOccured = true;
		mDeviceWizardActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.e(getClass().getName(), "onL4HConnectionError() errorMsg = " + errorMsg);
				// Unlike a provisioning error, this keeps Next disabled and enables Previous, so
				// the user can go back instead of quitting.
				if (errorMsg != null && !"null status = 500".equals(errorMsg)) {
					progressBar.setVisibility(View.GONE);
					mNext.setEnabled(false);
                    mPrevious.setEnabled(true);
					stepLabelTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.error));
					stepLabelTextView.setText(errorMsg);
				}
			}
		});
	}

	public boolean isProvisioningComplete() {
		return isProvisioningComplete;
	}

}
