/*
 * Drives the Wi-Fi credentials step of discovery: it shows which network the device will join,
 * collects the password, and confirms connectivity before passing the password to the hosting
 * activity. onCreate resolves the host as either a WifiDiscoveryActivity or a
 * CameraDiscoveryActivity, and later steps ask whichever one is non-null for the SSIDs, the
 * manual-input setting and the preferences. onResume rebuilds the screen state each time the
 * fragment is shown. continueDiscovery saves the password and starts a check, and the result
 * returns through hasInternet, either from InternetUtils or through the L4H connection callbacks.
 */
package com.melmelio.smart.control;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melmelio.core.DeviceScanner;
import com.melmelio.core.util.InternetUtils;
import com.melmelio.core.util.StringUtils;
import com.melmelio.smart.control.camera.ui.CameraDiscoveryActivity;
import com.melmelio.smart.control.common.Log;

import java.util.Timer;

public class WifiDiscoveryCredentialsFragment extends Fragment implements InternetUtils.InternetAccessListener, L4HConnectionListener {

	/**
	 * The layout inflated in onCreateView; every id bound below must exist in it.
	 */
	public static int LAYOUT_ID = R.layout.fragment_wifi_discovery_credentials;

	/**
	 * onCreate sets at most one of these two, depending on the hosting activity. Other methods
	 * choose the host by testing parentActivity for null.
	 */
	WifiDiscoveryActivity parentActivity;
	CameraDiscoveryActivity parentCameraActivity;

	@BindView(R.id.info_message)
	public TextView info_message;

	@BindView(R.id.selected_wifi_network)
	public TextView selected_wifi_network;

	@BindView(R.id.manually_typed_ssid)
	public TextView manually_typed_ssid;

	@BindView(R.id.change_wifi_aps)
	public TextView change_wifi_aps;

	@BindView(R.id.wifi_place_device_near_router)
	public TextView wifi_place_device_near_router;

	@BindView(R.id.wifi_password)
	public EditText wifi_password;

	@BindView(R.id.wifi_discovery_continue)
	public Button wifi_discovery_continue;

	@BindView(R.id.discovering_access_point_layout)
	public LinearLayout discovering_access_point_layout;

	@BindView(R.id.checking_internet_access)
	public TextView checking_internet_access;

	@BindView(R.id.no_internet_message)
	public TextView no_internet_message;

	@BindView(R.id.progress_spinner)
	public ProgressBar progress_spinner;

	/**
	 * The Continue button's text colours as inflated, captured in onCreateView so onResume can
	 * undo the grey that continueDiscovery applies.
	 */
	private ColorStateList continueDefaultTextColors;

	/**
	 * Read from the fragment arguments in onActivityCreated. They stay false and 0 when no
	 * arguments are given.
	 */
	boolean isTuya = false;
	/**
	 * Checked by tokenRequestTimeout three seconds after a token request; while it is still false,
	 * the no-internet message is shown.
	 */
	boolean tokenTuyaOK = false;
	int installationFlag = 0;

	/**
	 * Sets the margins_landscape dimension as the left and right margins, with zero top and
	 * bottom, in either orientation. Nothing happens unless getView() returns a RelativeLayout.
	 */
	private void setMargins(Configuration newConfig) {
		View currentView = getView();
		if (currentView instanceof RelativeLayout) {
			RelativeLayout.LayoutParams rl =
					(RelativeLayout.LayoutParams) currentView.getLayoutParams();
			int margin = (int)getResources().getDimension(R.dimen.margins_landscape);
			if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				rl.setMargins(margin,0,margin,0);
			} else {
				rl.setMargins(margin,0,margin,0);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setMargins(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getActivity() instanceof WifiDiscoveryActivity) {
			this.parentActivity = (WifiDiscoveryActivity) getActivity();
		} else if(getActivity() instanceof CameraDiscoveryActivity) {
			this.parentCameraActivity = (CameraDiscoveryActivity) getActivity();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragment_view = inflater.inflate(LAYOUT_ID, container, false);
		ButterKnife.bind(this, fragment_view);
		continueDefaultTextColors = wifi_discovery_continue.getTextColors();
		return fragment_view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Margins are applied once here for the starting configuration; onConfigurationChanged
		// reapplies them.
		this.setMargins(getResources().getConfiguration());

		Bundle args = getArguments();
		if (args != null) {
			// getBoolean and getInt return false and 0 when the keys are missing.
			isTuya = args.getBoolean("is_tuya_device");
			installationFlag = args.getInt("installation_flag");
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// getContext() is null when the fragment is not attached; in that case no view is touched.
		Context current_context = getContext(); 
		if(current_context == null) {
			return;
		}

		// Clears what a previous Continue attempt left behind: the message, the spinner and the
		// greyed button text.
		no_internet_message.setText("");
		progress_spinner.setVisibility(View.GONE);
		checking_internet_access.setVisibility(View.GONE);
		wifi_discovery_continue.setTextColor(continueDefaultTextColors);

		// Uses the access-point wording when the Wi-Fi host is in access-point mode, or when a
		// camera host runs with installationFlag 2.
		if ( (parentActivity != null && parentActivity.isWifiAccessPointMode()) || (parentCameraActivity != null && installationFlag == 2) ){
			wifi_place_device_near_router.setText(R.string.wifi_place_device_near_router_access_point);
		} else {
			wifi_place_device_near_router.setText(R.string.wifi_place_device_near_router);
		}


		boolean useManualSSIDInput = parentActivity != null ? parentActivity.isUseManualSSIDInput() : parentCameraActivity.isUseManualSSIDInput();

		String currentWifiSSID = parentActivity != null ? parentActivity.getCurrentWifiSSID() : parentCameraActivity.getCurrentWifiSSID();

		// Manual mode shows the typed-SSID field and always allows continuing. The typed SSID is
		// only committed in continueDiscovery.
		if(useManualSSIDInput) {
			info_message.setText("");
			manually_typed_ssid.setVisibility(View.VISIBLE);
			selected_wifi_network.setVisibility(View.GONE);
			change_wifi_aps.setVisibility(View.GONE);
			wifi_password.setEnabled(true);
			wifi_discovery_continue.setEnabled(true);
		} else {
			// With no usable current network (an empty SSID, the device access-point check or the
			// unknown-SSID check matches), the password field and Continue are disabled and a red
			// prompt is shown.
			if(TextUtils.isEmpty(currentWifiSSID) || InternetUtils.isAwoxDeviceAccessPoint(currentWifiSSID) || InternetUtils.isUnknownSSID(currentWifiSSID)) {
				info_message.setTextColor(getResources().getColor(R.color.red));
				info_message.setText(R.string.wifi_must_be_wifi_connected);
				manually_typed_ssid.setVisibility(View.GONE);
				selected_wifi_network.setVisibility(View.VISIBLE);
				selected_wifi_network.setText("");
				wifi_password.setEnabled(false);
				wifi_discovery_continue.setEnabled(false);
			} else {
				// The displayed network is the host's target SSID, not the current one.
				String targetWifiSSID = parentActivity != null ? parentActivity.getTargetWifiSSID() : parentCameraActivity.getTargetWifiSSID();
				info_message.setText("");
				manually_typed_ssid.setVisibility(View.GONE);
				selected_wifi_network.setVisibility(View.VISIBLE);
				selected_wifi_network.setText(targetWifiSSID);
				selected_wifi_network.setTextColor(getResources().getColor(R.color.white));
				wifi_password.setEnabled(true);
				wifi_discovery_continue.setEnabled(true);

				SharedPreferences preferences = parentActivity != null ? parentActivity.getPreferences() : parentCameraActivity.getPreferences();
				// Passwords are stored per SSID key by continueDiscovery. An unknown SSID yields
				// "", and the field keeps its existing text.
				String password = preferences.getString(targetWifiSSID, "");
				password = StringUtils.decode(password);
				if(! TextUtils.isEmpty(password)) {
					wifi_password.setText(password);
				}

				// When a saved password exists, focus moves to Continue so the user can confirm
				// straight away.
				if (!"".equals(password))
				{
					wifi_discovery_continue.setFocusable(true);
					wifi_discovery_continue.setFocusableInTouchMode(true);
					wifi_discovery_continue.requestFocus();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@OnClick(R.id.wifi_discovery_continue)
	void continueDiscovery() {
		// The button is disabled and grey while the check runs, so another tap cannot start a
		// second check; onResume restores it. If the manual SSID is empty, the method returns with
		// the button still disabled.
		wifi_discovery_continue.setEnabled(false);
		wifi_discovery_continue.setTextColor(ContextCompat.getColor(getContext(), R.color.light_grey));

		boolean useManualSSIDInput = parentActivity != null ? parentActivity.isUseManualSSIDInput() : parentCameraActivity.isUseManualSSIDInput();

		if(useManualSSIDInput) {
			// In manual mode, the text of manually_typed_ssid becomes the target SSID before the
			// password is saved, so the password is keyed by the typed name.
			String manuallyTypedPassword = manually_typed_ssid.getText().toString();

			if(manuallyTypedPassword.equals("")) {
				Log.e(getClass().getName(), "continueDiscovery() manuallyTypedPassword is empty");
				return;
			}
			if(parentActivity != null)
				parentActivity.setTargetWifiSSID(manuallyTypedPassword);
			else
				parentCameraActivity.setTargetWifiSSID(manuallyTypedPassword);
		}

		String password = wifi_password.getText().toString();

		// Store the password for this SSID so it can be prefilled next time
		String passwordEncoded = StringUtils.encode(password);

		// The password is saved before connectivity is known, so it is prefilled next time even if
		// the check fails.
		if(parentActivity != null)
			parentActivity.getPreferences().edit().putString(parentActivity.getTargetWifiSSID(), passwordEncoded).apply();
		else
			parentCameraActivity.getPreferences().edit().putString(parentCameraActivity.getTargetWifiSSID(), passwordEncoded).apply();

		if(isTuya)
		{
			// For isTuya, an L4H connection check replaces the internet test unless the gateway
			// scanner is both locally and cloud connected. The cloud is requested first, then the
			// checker is scheduled on a new Timer with zero delay and this fragment as its
			// listener.
			if(!DeviceScanner.getInstance().getGatewareScanner().isL4HConnected() || !DeviceScanner.getInstance().getGatewareScanner().isL4HCloudConnected())
			{
				DeviceScanner.getInstance().getGatewareScanner().setCloudNeeded(true);
				final Timer timer = new Timer();
				L4HConnectionChecker l4HConnectionChecker = new L4HConnectionChecker(SmartControlApplication.getCloudType(), timer, this);
				l4HConnectionChecker.schedule(timer, 0);
			}
			else
			{
				InternetUtils.isInternetAccessWorking(getActivity(), this);
			}
		}
		else
		{
			InternetUtils.isInternetAccessWorking(getActivity(), this);
		}
		// The spinner is shown after the check starts; hasInternet hides it again.
		checking_internet_access.setVisibility(View.VISIBLE);
		progress_spinner.setVisibility(View.VISIBLE);
		no_internet_message.setText("");
	}

	@OnClick(R.id.change_wifi_aps)
	void openWifiSettings() {
		Intent myIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		startActivity(myIntent);
	}

	@Override
	public void onConnectedToL4H() {
		Log.d(getClass().getName(), "onConnectedToL4H() OK");
		if(getActivity() != null)
		{
			// The checker runs from a Timer, so hasInternet is posted to the main thread.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hasInternet(true);
				}
			});
		}
	}

	@Override
	public void onL4HConnectionError(String errorMsg) {
		Log.e(getClass().getName(), "onL4HConnectionError() errorMsg = " + errorMsg);
		if(getActivity() != null)
		{
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hasInternet(false);
				}
			});
		}
	}

	/**
	 * Posted from hasInternet three seconds after a token request.
	 */
	Runnable tokenRequestTimeout = new Runnable() {
		public void run() {
			if(!tokenTuyaOK)
			{
				no_internet_message.setText(R.string.wifi_network_no_internet_access);
			}
		}
	};

	@Override
	public void hasInternet(final Boolean hasInternetAccess) {
		// The password is read once here, so the runnable uses the value present when the check
		// ended.
		final String passwordAsString = wifi_password.getText().toString();

		// the internet check is over, stop showing the "checking internet access" progress
		progress_spinner.setVisibility(View.GONE);
		checking_internet_access.setVisibility(View.GONE);
		if(getActivity() != null) getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// With access, the isTuya case with installationFlag 2 requests a token through
				// parentActivity and starts the three-second timeout. Other cases pass the
				// password to the host's continueDiscovery, and the camera host also receives
				// installationFlag. Without access, only the message is shown, and Continue stays
				// disabled until onResume.
				if(hasInternetAccess) {
					if (isTuya && installationFlag == 2)
					{
						parentActivity.startTuyaDiscovery("gettoken" , passwordAsString);
						progress_spinner.postDelayed(tokenRequestTimeout , 3000);
					}
					else if(parentActivity != null)
					{
						parentActivity.continueDiscovery(passwordAsString);
					}
					else
					{
						parentCameraActivity.continueDiscovery(passwordAsString, installationFlag);
					}

				} else {
					no_internet_message.setText(R.string.wifi_network_no_internet_access);
				}
			}
		});
	}
}
