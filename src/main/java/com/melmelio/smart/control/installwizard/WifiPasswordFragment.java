/*
 * Runs the wizard step where the user sees the chosen Wi-Fi network and types its password.
 * onCreate keeps the host DeviceWizardActivity, and onCreateView inflates the layout and binds the
 * password field and SSID label through ButterKnife. onViewCreated takes the activity's Next
 * button, and onActivityCreated fetches the BluefiController, watches the password field and shows
 * the selected SSID. updateWifiNameTextView refreshes that SSID and prefills the password saved in
 * the activity's preferences. The activity reads the result through getPwdValue and
 * getTargetWifiSSID. A provisioning error disables Next, and every other listener callback is
 * empty.
 */
package com.melmelio.smart.control.installwizard;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.ESPTouchFinder;
import com.melmelio.core.impl.WifiProvisioningListener;
import com.melmelio.core.util.StringUtils;
import com.melmelio.smart.control.DeviceWizardActivity;
import com.melmelio.smart.control.R;

public class WifiPasswordFragment extends Fragment implements TextWatcher, WifiProvisioningListener {

	public static int LAYOUT_ID = R.layout.wizard_wifi_password;

	@BindView(R.id.wifi_password)
	EditText mWifiPassword;
	@BindView(R.id.selected_wifi_network)
	TextView selectedWifiNetworkSSIDTextView;
	/**
	 * Not bound by ButterKnife, because the button belongs to the activity layout; it stays null
	 * until onViewCreated.
	 */
	Button mNext;

	private DeviceWizardActivity mDeviceWizardActivity;
	private BluefiController bluefiController;

	/**
	 * Only stored and returned here, for callers that pair this step with the provisioning step.
	 */
	WifiProvisioningFragment provisioningFragment;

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
		// Looked up on the activity rather than the fragment view, since Next sits outside this
		// fragment's layout.
		mNext = (Button) mDeviceWizardActivity.findViewById(R.id.next);
		mNext.setEnabled(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs after onCreateView, so the bound views already exist; updateWifiNameTextView relies
		// on bluefiController being set here.
		BluefiController controller = (BluefiController) ((DeviceWizardActivity) getActivity()).getController();
		bluefiController = controller;
		mWifiPassword.addTextChangedListener(this);
		// Only the text present at this moment reaches the controller; afterTextChanged is empty,
		// so later edits are read through getPwdValue.
		controller.setUserEnteredPasswordSSID(mWifiPassword.getText().toString());

		selectedWifiNetworkSSIDTextView.setText(controller.getSelectedWifiNetworkSSID());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Pairs with addTextChangedListener in onActivityCreated, so the discarded field no longer
		// holds this fragment as a watcher.
		mWifiPassword.removeTextChangedListener(this);
	}

	public WifiProvisioningFragment getProvisioningFragment() {
		return provisioningFragment;
	}

	public void setProvisioningFragment(WifiProvisioningFragment provisioningFragment) {
		this.provisioningFragment = provisioningFragment;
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
	public void onConnectionToWifiNetwork(String deviceName, String macAddress) {
		//Not used
	}

	@Override
	public void onDeviceReachable() {
		//Not used
	}

	@Override
	public void onStopScanningWifiAPS() {
		//Not used
	}

	@Override
	public void onWifiProvisioningError(final String errorMsg) {
		// The controller may report from a background thread, and Android views may only be
		// changed on the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.e(getClass().getName(), "onWifiProvisioningError() errorMsg = " + errorMsg);
				//TODO: Add error msg display.
				mNext.setEnabled(false);
			}
		});
	}

    @Override
    public void onCurrentStepUpdate(int stepName) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //TODO: Display info at current step here.
            }
        });
    }

	public void updateWifiNameTextView() {
		String targetWifiSSID	= bluefiController.getSelectedWifiNetworkSSID();
		selectedWifiNetworkSSIDTextView.setText(targetWifiSSID);

		// Passwords are stored with the SSID as the key, so switching networks loads that
		// network's saved value.
		SharedPreferences shared = mDeviceWizardActivity.getPreferences();

		// Falls back to an empty string when nothing is saved under this SSID; the value then goes
		// through StringUtils.decode before filling the field.
		String pwd = shared.getString(targetWifiSSID, "");

		String value=StringUtils.decode(pwd);
		mWifiPassword.setText(value);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public String getPwdValue(){
		return mWifiPassword.getText().toString();
	}

	public String getTargetWifiSSID(){

		// Returns the label text, which matches the controller's selected SSID after
		// onActivityCreated or updateWifiNameTextView has run.
		return selectedWifiNetworkSSIDTextView.getText().toString();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void afterTextChanged(Editable s)
	{
	}

}
