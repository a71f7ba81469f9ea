/*
 * Shows the first page for a found device: its commercial name as title and, only when the wizard
 * came from auto discovery, a checkbox tied to the "pref_setup_wizard" default preference. The box
 * is the inverse of the stored flag, so checking it stores false and unchecking stores true. When
 * the activity reports a paired RCU model name, the info message is replaced by an HTML string
 * with tappable links.
 */
package com.melmelio.smart.control.installwizard;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.model.Device;
import com.melmelio.smart.control.DeviceWizardActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.util.DeviceUtils;

public class NewDeviceFoundFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

	public static int LAYOUT_ID = R.layout.wizard_new_device_found;

	@BindView(R.id.title) TextView mTitle;
	@BindView(R.id.user_info_message) TextView user_info_message;
	@BindView(R.id.check_box_never_ask_again) CheckBox check_box_never_ask_again;
	@BindView(R.id.debug_device_id) TextView debugDeviceIdTextView;

	DeviceWizardActivity parentActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The host must be a DeviceWizardActivity or this cast throws; it is used below to test
		// auto discovery.
		parentActivity = (DeviceWizardActivity) getActivity();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(LAYOUT_ID, container, false);
		ButterKnife.bind(this, view);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Device device = ((DeviceWizardActivity) getActivity()).getDevice();

		mTitle.setText(DeviceUtils.getCommercialName(device));

		if (parentActivity.isAutoDiscovery()) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

			// With no stored value the default true gives doNotAskAgain false, so the box starts
			// unchecked.
			boolean doNotAskAgain = !preferences.getBoolean("pref_setup_wizard", true);
			check_box_never_ask_again.setChecked(doNotAskAgain);
			// The listener is attached after setChecked, so setting the initial state does not
			// trigger a preference write.
			check_box_never_ask_again.setOnCheckedChangeListener(this);
		} else {
			// Outside auto discovery the checkbox is hidden and the preference is never touched
			// here.
			check_box_never_ask_again.setVisibility(View.GONE);
		}

		if (((DeviceWizardActivity) getActivity()).getPairedRCUModelName() != null)
		{
			// LinkMovementMethod is needed for links in the HTML text to respond to taps.
			user_info_message.setMovementMethod(LinkMovementMethod.getInstance());
			user_info_message.setText(Html.fromHtml(getString(R.string.device_paired_with_rcu)));

		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Stores the inverse of the box state; apply writes to disk asynchronously.
		PreferenceManager.getDefaultSharedPreferences(getActivity())
				.edit().putBoolean("pref_setup_wizard", !isChecked)
				.apply();
	}

}
