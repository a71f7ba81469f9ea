/*
 * Runs the wizard step that provisions the wizard's device as a camera through the shared
 * FenrofenUtils instance, starting each time the page becomes visible to the user, with this
 * fragment registered as the listener. Both callbacks are posted to the activity's UI thread.
 * Success locks both navigation buttons, marks the application as having a Fenrofen device and
 * asks the activity to check for a firmware upgrade, and upgradeDone later re-enables Next and
 * advances the wizard. Error shows the message in the step label and leaves only Previous usable.
 */
package com.melmelio.smart.control.installwizard;

import android.os.Bundle;
import android.util.Log;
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

import com.melmelio.core.fenrofen.utils.FenrofenUtils;
import com.melmelio.smart.control.DeviceWizardActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlApplication;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Wizard step that starts camera provisioning through FenrofenUtils when the page becomes visible. It
 * then reacts to the success and error callbacks.
 */
public class FenrofenProvisioningFragment extends Fragment implements FenrofenUtils.FenrofenProvisioningListener {

	public static int LAYOUT_ID = R.layout.wizard_wifi_provisioning;

	private FenrofenUtils mFenrofenUtils;

	private DeviceWizardActivity mDeviceWizardActivity;

	boolean errorOccured = false;

	@BindView(R.id.please_wait_for_connexion)
	TextView pleaseWaitTextView;

	@BindView(R.id.connecting_progress_bar)
	ProgressBar progressBar;

	@BindView(R.id.connected_to_wifi)
	FloatingActionButton connectedToWifiIndicator;

	@BindView(R.id.step_label_text_view)
	TextView stepLabelTextView;

	Button mNext, mPrevious;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The host must be a DeviceWizardActivity or this cast throws ClassCastException; the
		// reference is reused by every later callback.
		mDeviceWizardActivity = (DeviceWizardActivity) getActivity();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(LAYOUT_ID, container, false);
		// Fills the four annotated view fields; onViewCreated and the callbacks below depend on
		// them being set.
		ButterKnife.bind(this, view);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Next and Previous belong to the activity's layout, not this fragment's, so they are
		// looked up on the activity; the callbacks below use them.
		mNext = mDeviceWizardActivity.findViewById(R.id.next);
		mPrevious = mDeviceWizardActivity.findViewById(R.id.previous);
		stepLabelTextView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Each time the page becomes visible, a new addCameraDevice call is made, passing 0, the
		// wizard's device and install mode, and this fragment as listener.
		if (isVisibleToUser) {
			mFenrofenUtils = FenrofenUtils.getInstance();
			mFenrofenUtils.addCameraDevice(0, mDeviceWizardActivity.getDevice(), mDeviceWizardActivity.getInstallMode(), this);
		}
	}



	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onProvisioningSuccess(String sn) {

		// The callback may arrive off the main thread, so all view and button changes are posted
		// to the UI thread.
		mDeviceWizardActivity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				// Both buttons stay disabled while the firmware check runs; only upgradeDone
				// re-enables Next.
				mNext.setEnabled(false);
				mPrevious.setEnabled(false);
				((SmartControlApplication) FenrofenProvisioningFragment.this.getActivity().getApplicationContext()).setHasFenrofenDevice(true);
				mDeviceWizardActivity.checkFwUpgd();
			}
		});
	}

	/**
	 * Touches views directly without posting, so callers must already be on the UI thread.
	 */
	public void upgradeDone()
	{
		mNext.setEnabled(true);
		progressBar.setVisibility(View.GONE);
		connectedToWifiIndicator.setVisibility(View.VISIBLE);

		// The 300 ms delayed advance is skipped when the activity is finishing; postDelayed on the
		// progress bar runs the step on the UI thread.
		if (mDeviceWizardActivity != null && !mDeviceWizardActivity.isFinishing()) {
			progressBar.postDelayed(new Runnable() {
				@Override
				public void run() {
					mDeviceWizardActivity.nextButtonCallback();
				}
			}, 300);
		}
	}

	@Override
	public void onProvisioningError(int i, String errorMsg) {

		mDeviceWizardActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				Log.e(getClass().getName() , "onWifiProvisioningError() errorMsg = " + errorMsg);
				progressBar.setVisibility(View.GONE);
				// Next stays disabled after an error and Previous is enabled, so the only way on
				// is back; the label turns the error colour and shows "ERROR : " plus the message.
				mNext.setEnabled(false);
				mPrevious.setEnabled(true);
				stepLabelTextView.setTextColor(ContextCompat.getColor(getContext(),
						R.color.error));
				stepLabelTextView.setText("ERROR : " + errorMsg);
			}
		});
	}
}
