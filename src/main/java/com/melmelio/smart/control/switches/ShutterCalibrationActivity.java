/*
 * Walks the user through calibrating a shutter's travel time, down first and then up, using three
 * fragments swapped into one container. The device comes from the "item" extra; its controller
 * receives movement and calibration writes, and a local broadcast from the application reports
 * calibration states. mDirection records the last state seen, so only the sequence -1, -2, 1, 0
 * advances: -2 opens the process screen, 1 reads the down time and 0 reads the up time. onRead
 * shows each time in a dialog. Timeout runnables posted on fragment_container end the activity
 * with a failure message unless a matching broadcast cancels them first.
 */
package com.melmelio.smart.control.switches;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.Item;
import com.melmelio.core.snackbar.WifiBroadcastReceiver;
import com.melmelio.smart.control.DeviceListenerActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlApplication;

public class ShutterCalibrationActivity extends DeviceListenerActivity
{

	DeviceController mController;
	Item mItem;
	/**
	 * Set once the device has been told to start calibrating; from then on back presses no longer
	 * step through the fragments.
	 */
	boolean mCalibrationStarted = false;
	/**
	 * Last calibration state accepted from the broadcast; starts at 0, and prepareCalibrationAck
	 * sets it to -1.
	 */
	int mDirection = 0;
	/**
	 * Argument key telling the prepare and process fragments whether they handle the downward
	 * pass.
	 */
	public static final String PREPARE_DOWN = "prepare_down";

	CalibrationSelectFragment selectFragment;
	CalibrationPrepareFragment prepareFragment;
	CalibrationProcessFragment processFragment;
	@BindView(R.id.root_layout)
	public FrameLayout root_layout;

	@BindView(R.id.fragment_container)
	RelativeLayout fragment_container;

	public static int LAYOUT_ID = R.layout.activity_shutter_calibration;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ButterKnife.bind(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setScreenTitle(getString(R.string.item_calibration_title));

		mItem = getIntent().getParcelableExtra("item");
		// Only device items carry a Device; any other item leaves mController null, and every
		// later device call is skipped.
		Device device = (mItem != null && mItem.isDevice()) ? ((DeviceItem)mItem).device : null;
		if (device != null)
		{
			mController = DeviceManager.getInstance().getController(device, false);
			if (mController != null)
			{
				mController.registerDeviceListener(this);
				// Calls onConnected at once when the link already exists, since no connect event
				// would arrive for it.
				if (mController.isConnected())
					onConnected(mController);
			}
		}

		selectFragment = new CalibrationSelectFragment();
		prepareFragment = new CalibrationPrepareFragment();
		processFragment = new CalibrationProcessFragment();

		initCalibrationSelectFragment();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal,
				new IntentFilter(SmartControlApplication.class.getName()));
		if (mController != null)
		{
			// Unregistering first keeps the listener registered once after onCreate has already
			// registered it.
			mController.unregisterDeviceListener(this);
			mController.registerDeviceListener(this);
		}
		mSnackbarManager.setParent(root_layout);
		mSnackbarManager.checkInternetAccess(true, new WifiBroadcastReceiver.onWifiListener() {
			@Override
			public void onWifiUnAvailable() {

			}
			@Override
			public void onWifiAvailable() {

			}
		});
		mSnackbarManager.show();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverLocal);
		if (mController != null)
		{
			mController.unregisterDeviceListener(this);
		}

	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	public boolean snackbarIsShown() {
		return mSnackbarManager.isShown();
	}

	@Override
	public void onMtuChanged(int mtu, int status) {

	}

	@Override
	public String[] onRegisterScanner()
	{
		return null;
	}

	@Override
	protected void setContentView()
	{
		setContentView(LAYOUT_ID);
	}

	public void setScreenTitle(String title)
	{
		getSupportActionBar().setTitle(title);
	}

	private final BroadcastReceiver mReceiverLocal = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			Device device = intent.getParcelableExtra("DEVICE");
			// Broadcasts for other devices are ignored; UUIDs are compared without regard to case.
			if (device != null && mItem != null && mItem.isDevice() && ((DeviceItem)mItem).device.getUUID().equalsIgnoreCase(device.getUUID()))
			{
				// Any matching broadcast for a device no longer linked through the gateway scan
				// ends the activity; finish() makes isFinishing() true, so the state check below
				// is then skipped.
				if (!device.getIsLinkedByGatewareScan() && !isFinishing())
				{
					Toast.makeText(getApplicationContext(), R.string.popup_connection_interrupted, Toast.LENGTH_LONG).show();
					finish();
				}

				if (intent.hasExtra("CALIBRATION_STATE") && !isFinishing())
				{
					// The state is accepted only when it is the step that follows mDirection;
					// repeated or out-of-order states change nothing, and each accepted step
					// cancels both pending timeouts and hides the spinner.
					int calibrationState = intent.getIntExtra("CALIBRATION_STATE", mDirection);
					if (mDirection == -1 && calibrationState == -2)
					{
						fragment_container.removeCallbacks(mTimeoutBeforeSpinner);
						fragment_container.removeCallbacks(mTimeoutWaitChangeDirection);
						hideProgressDialog();
						mDirection = calibrationState;

						Bundle args = new Bundle();
						args.putBoolean(PREPARE_DOWN, true);
						// The process fragment is opened for the downward pass once the device
						// reports state -2.
						processFragment.setArguments(args);

						FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
						transaction.replace(R.id.fragment_container, processFragment).addToBackStack(null);
						transaction.commit();
					}
					else if (mDirection == -2 && calibrationState == 1)
					{
						fragment_container.removeCallbacks(mTimeoutBeforeSpinner);
						fragment_container.removeCallbacks(mTimeoutWaitChangeDirection);
						hideProgressDialog();
						mDirection = calibrationState;
						if (mController != null)
							mController.read("calibration_down_time");
					}
					else if (mDirection == 1 && calibrationState == 0)
					{
						fragment_container.removeCallbacks(mTimeoutBeforeSpinner);
						fragment_container.removeCallbacks(mTimeoutWaitChangeDirection);
						hideProgressDialog();
						mDirection = calibrationState;
						if (mController != null)
							mController.read("calibration_up_time");
					}
				}
			}
		}
	};
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// With calibration running, back finishes only when the toolbar carries a tag; otherwise
		// it is ignored.
		if (getToolbar() != null && getToolbar().getTag() != null &&
				mCalibrationStarted) {
			finish();
		}
		if (mCalibrationStarted)
			return;
		super.onBackPressed();
        // The select fragment is itself on the back stack, so backing out of it empties the stack
        // and closes the activity as cancelled.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            setResult(RESULT_CANCELED);
            finish();
        }
	}

	public void initCalibrationSelectFragment()
	{
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		transaction.replace(R.id.fragment_container, selectFragment).addToBackStack(null);
		transaction.commit();
	}

	/**
	 * Shows the prepare screen and tells the shutter to move up and clear any earlier calibration.
	 */
	public void prepareCalibration(boolean down) {
		Bundle args = new Bundle();
		args.putBoolean(PREPARE_DOWN, down);
		prepareFragment.setArguments(args);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.fragment_container, prepareFragment).addToBackStack(null);
		transaction.commit();

		if (mController != null)
		{
			mController.write("movement_linear", "up");
			mController.write("calibration_reset");
		}
	}

	/**
	 * Stops the shutter, starts the downward calibration and sets mDirection to -1 so the
	 * broadcast's -2 state is accepted. The spinner and 5000 ms timeout run until that state
	 * arrives.
	 */
	public void prepareCalibrationAck(boolean down)
	{
		if (mController != null) {
			mController.write("movement_linear", "stop");

			mController.write("start_calibration_down");

			mDirection = -1;
			mCalibrationStarted = true;
			getToolbar().setNavigationIcon(R.drawable.ic_close);
			showProgressDialog();
			fragment_container.postDelayed(mTimeoutWaitChangeDirection, 5000);
		}
	}

	public void startCalibration(boolean down) {
		if (mController != null) {
			if (down)
				mController.write("movement_linear", "down");
			else
				mController.write("movement_linear", "up");
		}
	}

	/**
	 * Fires when the device did not report the next calibration state in time: hides the spinner,
	 * shows the failure message and finishes.
	 */
	private Runnable mTimeoutWaitChangeDirection = new Runnable() {
		@Override
		public void run() {
			if (!isFinishing()) {
				hideProgressDialog();
				Toast.makeText(ShutterCalibrationActivity.this, R.string.calibration_fail, Toast.LENGTH_LONG).show();
				finish();
			}
		}
	};

	/**
	 * Runs 1500 ms after a stop: shows the spinner and starts the 5000 ms failure timeout, so the
	 * device has 6500 ms in total to report the next state.
	 */
	private Runnable mTimeoutBeforeSpinner = new Runnable() {
		@Override
		public void run() {
			if (!isFinishing()) {
				showProgressDialog();
				fragment_container.postDelayed(mTimeoutWaitChangeDirection, 5000);
			}
		}
	};

	public void stopCalibration(boolean down) {
		if (mController != null) {
			mController.write("movement_linear", "stop");

			fragment_container.postDelayed(mTimeoutBeforeSpinner, 1500);
		}
	}

	/**
	 * Formats milliseconds to seconds with one truncated decimal: 12345 gives sec 12, remainder
	 * 345, tenths 3, so "12.3". After the down result, continue starts the upward pass in the
	 * process fragment and finish closes the activity after the up result; cancel clears the
	 * calibration, stops listening and finishes after 1000 ms.
	 */
	private void displayResult(final boolean down, final int time) {
		int sec = time / 1000;
		String time_sec = sec + "." + (time - sec * 1000) / 100;

		AlertDialog dialog = new AlertDialog
				.Builder(this).setTitle(down ? getString(R.string.calibration_direction_down_done_popup_title, time_sec) :
				getString(R.string.calibration_direction_up_done_popup_title, time_sec))
				.setMessage(down ? R.string.calibration_direction_down_done_popup_msg_first :
						R.string.calibration_direction_down_done_popup_msg_last)
				.setPositiveButton(down ? R.string.wizard_continue : R.string.finish, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (down)
							processFragment.continueCalibration(false);
						else
							finish();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						mController.write("calibration_reset");
						LocalBroadcastManager.getInstance(ShutterCalibrationActivity.this).unregisterReceiver(mReceiverLocal);
						if (mController != null)
						{
							mController.unregisterDeviceListener(ShutterCalibrationActivity.this);
						}
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								finish();
							}
						}, 1000);
					}
				}).create();

		// Outside touches cannot dismiss the dialog, so the user must pick continue or finish, or
		// cancel.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRead(DeviceController controller, String field, Object... values)
	{
		super.onRead(controller, field, values);

		// The first value is taken as the measured time in milliseconds; each time field opens its
		// result dialog unless the activity is closing.
		if (field != null)
		{
			if (field.equals("calibration_down_time"))
			{
				if (!isFinishing())
					displayResult(true, (int) values[0]);

				return;
			}
			if (field.equals("calibration_up_time"))
			{
				if (!isFinishing())
					displayResult(false, (int) values[0]);

				return;
			}
		}
	}
}
