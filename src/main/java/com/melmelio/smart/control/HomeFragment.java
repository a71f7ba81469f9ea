/*
 * Base fragment that keeps the local "devices" table in step with Bluetooth scan results and
 * restarts scans on a swipe-to-refresh gesture. onCreate gets the shared database helper, the
 * scanner and two preference stores; onResume and onPause register and unregister the fragment as
 * scan listener, so onScan only runs while the fragment is resumed. For a scanned device with a
 * scan record, onScan parses the advertising packet, updates the syncable flag and the firmware
 * and hardware versions in the row matched by uuid, and broadcasts power-state changes. A
 * FenrofenDevice with no scan record instead gets a firmware upgrade check built from its stored
 * row.
 */
package com.melmelio.smart.control;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.bluetooth.AdvertisingPacket;
import com.melmelio.core.bluetooth.ManufacturerSpecificData;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.impl.FenrofenController;
import com.melmelio.core.fenrofen.common.FwUpgdListener;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.FenrofenDevice;
import com.melmelio.smart.control.util.DeviceUtils;

public abstract class HomeFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener, DeviceScanner.OnScanListener {
	/**
	 * Request code checked in onActivityResult; a RESULT_OK answer to it restarts the BLE scan.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	protected SwipeRefreshLayout mRefreshLayout;

	/**
	 * True between onStart and onStop; protected so subclasses can read it.
	 */
	protected boolean mStarted;
	/**
	 * True between onResume and onPause, the same window in which scan callbacks are registered.
	 */
	protected boolean mResumed;
	protected SharedPreferences mPreferences;
	protected SharedPreferences mShutterPreferences;
	protected DeviceScanner mScanner;
	protected DatabaseHelper mHelper;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Activity activity = getActivity();


		mHelper = DatabaseHelper.getInstance(activity.getApplicationContext());
		mScanner = DeviceScanner.getInstance();
		
		// When the gateware environment does not match the application's cloud type, the gateware
		// scanner's L4H connection is reset.
		if(!mScanner.isGatewareEnvironmentCompatible(SmartControlApplication.getCloudType())){
			mScanner.getGatewareScanner().resetL4HConnexion();
		}
		
		// Mode 0 is Context.MODE_PRIVATE; this store holds the last known power state per device
		// uuid, read in onScan.
		mPreferences = activity.getSharedPreferences(PowerStatePreferences.PREFS_NAME,
				0);
		mShutterPreferences = activity.getSharedPreferences(ShutterStatePreferences.PREFS_NAME,
				0);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// mRefreshLayout is found in onViewCreated, which runs before this method, so it is
		// non-null here.
		mRefreshLayout.setOnRefreshListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Paired with the unregister in onPause, so onScan and onScanStarted only touch the view
		// and database while the fragment is resumed.
		mScanner.registerOnScanListener(this);

		mResumed = true;
		// onScan skips writing BLE firmware versions while this flag is set;
		// scheduleResetIgnoreFlag is asked to clear it.
		if(DeviceManager.getInstance().isIgnoreFirmwareVersionFromBLE()){
			DeviceManager.getInstance().scheduleResetIgnoreFlag();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		mScanner.unregisterOnScanListener(this);

		mResumed = false;

		mRefreshLayout.clearAnimation();
	}

	@Override
	public void onStart() {
		super.onStart();
		mStarted = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		mStarted = false;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Closes the helper obtained from DatabaseHelper.getInstance in onCreate.
		mHelper.close();
	}

	@Override
	public void onRefresh() {
		// The BLE scan is always restarted; the Fenrofen scan runs only when the application
		// reports a Fenrofen device.
		mScanner.restartBLEScan();
		// getActivity() is null once the fragment is detached. The BLE scan still restarts, but
		// the Fenrofen scan is skipped.
		if (getActivity() != null) {
			if (((SmartControlApplication)getActivity().getApplicationContext()).hasFenrofenDevice()) {
				mScanner.startFenrofenScan();
			}
		}
	}

	@Override
	public void onScanStarted(DeviceScanner sender) {
		// Posting makes setRefreshing run on the view's UI thread, whichever thread delivers the
		// scan callback.
		mRefreshLayout.post(new Runnable() {
			@Override
			public void run() {
				mRefreshLayout.setRefreshing(false);
			}
		});
	}

	@Override
	public void onScan(DeviceScanner sender, final Device device) {

		final String[] columns = {"syncable", "version", "hardwareVersion", "macAddress"};
		SelectionBuilder builder = new SelectionBuilder();
		// Rows are matched with LIKE on the uuid, so any % or _ in it acts as a wildcard.
		builder = builder.where("uuid LIKE ?", new String[]{device.uuid});

		if(device.scanRecord != null) {
			// 0xff is the Bluetooth AD type for manufacturer specific data; with none in the
			// record the method returns before any query, so no cursor is opened.
			final AdvertisingPacket packet = AdvertisingPacket.from(device.scanRecord, (byte) 0xff);
			if (packet == null) {
				return;
			}
			Cursor cursor = mHelper.query("devices", columns, builder.getSelection(), builder.getSelectionArgs(), null);
			// With no stored row for this uuid nothing is updated or broadcast.
			if (cursor.moveToFirst()) {
				final int syncableIndex = cursor.getColumnIndex("syncable");
				final boolean syncable = cursor.getInt(syncableIndex) != 0;
				// A stored 0 becomes 1 the first time the device is seen advertising.
				if (!syncable) {
					ContentValues values = new ContentValues();
					values.put("syncable", true);
					mHelper.update("devices", values, builder.getSelection(), builder.getSelectionArgs());
				}

				final int versionIndex = cursor.getColumnIndex("version");
				final String previousVersion = cursor.getString(versionIndex);
				String currentVersion = null;
				
				// For Bluefi devices an unreadable version falls back to the stored value, so no
				// update follows; other devices pass the stored value into the parser instead.
				if (device.isBluefiDevice()) {
					currentVersion = ManufacturerSpecificData.getFirmwareVersionBluefiDevice(packet.data);
					if(currentVersion == null){
						currentVersion = previousVersion;
					}
				} else {
					currentVersion = ManufacturerSpecificData.getFirmwareVersion(packet.data,
							DeviceUtils.isPlugLegacy(device.modelName), previousVersion);
				}

				// The firmware version is written only when it differs from the stored one and BLE
				// versions are not being ignored.
				if(!DeviceManager.getInstance().isIgnoreFirmwareVersionFromBLE() && !TextUtils.equals(previousVersion, currentVersion)) {
					ContentValues values = new ContentValues();
					values.put("version", currentVersion);
					mHelper.update("devices", values, builder.getSelection(), builder.getSelectionArgs());
				}

				boolean isRCUDevice = DeviceUtils.isRCUDevice(device);

				final int hardwareVersionIndex = cursor.getColumnIndex("hardwareVersion");
				final String previousHardwareVersion = cursor.getString(hardwareVersionIndex);
				String currentHardwareVersion = null; 
				
				if (device.isBluefiDevice()) {
					// Bluefi devices always get hardware version "1.0".
					currentHardwareVersion = "1.0";
				} else {
					currentHardwareVersion = ManufacturerSpecificData.getHardwareVersion(packet.data,
							previousHardwareVersion, isRCUDevice, device.modelName);
				}

				// Unlike the firmware version, the hardware version is written on any change,
				// whatever the ignore flag says.
				if (!TextUtils.equals(previousHardwareVersion, currentHardwareVersion)) {
					ContentValues values = new ContentValues();
					values.put("hardwareVersion", currentHardwareVersion);
					mHelper.update("devices", values, builder.getSelection(), builder.getSelectionArgs());
				}

				// Non-mesh Bluefi devices are broadcast without a POWER_STATE extra.
				boolean isBluefi = device.isBluefiDevice() && !DeviceUtils.isMeshDevice(device);
				

				// Power state is read from the packet unless this is a mesh device while mesh is
				// enabled.
				if(!DeviceUtils.isMeshDevice(device) || !DeviceManager.getInstance().isMeshEnabled()){
					//Non-mesh device OR no Mesh context
					int previousPowerState = mPreferences.getInt(device.uuid, 1);
					final int powerState = ManufacturerSpecificData.getPowerState(packet.data, previousPowerState);

					// Only a change is broadcast: e.g. stored 1 and a packet giving 0 sends an
					// intent with POWER_STATE 0 (omitted for non-mesh Bluefi).
					if (previousPowerState != powerState) {
						Context applicationContext = SingletonApplication.INSTANCE.getApplicationContext();
						// The action is the application context's class name, so receivers must
						// register for that exact string.
						Intent intent = new Intent(applicationContext.getClass().getName());
						intent.putExtra("DEVICE", device);
						if(!isBluefi) {
							intent.putExtra("POWER_STATE", powerState);
						}
						LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);
					}
				}
			}
			// Closed whether or not a row was found.
			cursor.close();
		}
		else if(device instanceof FenrofenDevice){
			// Fenrofen devices have no scan record. Their upgrade check uses the stored hardware
			// version, firmware version and MAC.
			final Cursor cursor = mHelper.query("devices", columns, builder.getSelection(), builder.getSelectionArgs(), null);
			// Without a stored row no upgrade check is made.
			if (cursor.moveToFirst()) {
				final int versionIndex = cursor.getColumnIndex("version");
				final String previousVersion = cursor.getString(versionIndex);

				final int macIndex = cursor.getColumnIndex("macAddress");
				final String madAddress = cursor.getString(macIndex);

				final int hardwareVersionIndex = cursor.getColumnIndex("hardwareVersion");
				final String currentHardwareVersion = cursor.getString(hardwareVersionIndex);

				// Each listener callback refreshes the upgrade count on the host activity, which
				// is cast to SmartControlActivity; only an available upgrade also calls
				// checkUpdate(false), and the getActivity checks skip callbacks arriving after
				// detach.
				FenrofenController.checkFwUpgrade((FenrofenDevice) device, currentHardwareVersion,previousVersion,madAddress,device.uuid,true,mHelper,
						new FwUpgdListener() {
					@Override
					public void onFwUpgdAvail() {
						if (getActivity() != null) {
							((SmartControlActivity)getActivity()).refreshUpgradeNumber();
							((SmartControlActivity)getActivity()).checkUpdate(false);
						}
					}
					@Override
					public void onFwUpgdUpToDate() {
						if (getActivity() != null) {
							((SmartControlActivity)getActivity()).refreshUpgradeNumber();
						}
					}
					@Override
					public void onFwUpgdUnknown() {
						if (getActivity() != null) {
							((SmartControlActivity)getActivity()).refreshUpgradeNumber();
						}
					}
				});
			}
			cursor.close();
		}
	}

	@Override
	public void onScanFinished(DeviceScanner sender) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes and results are ignored.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
			mScanner.restartBLEScan();
		}
	}

	public SharedPreferences getPreferences() {
		return mPreferences;
	}

	public SharedPreferences getShutterPreferences() {
		return mShutterPreferences;
	}
}
