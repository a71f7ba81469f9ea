/*
 * Timer task that unprovisions a gateware device once the L4H cloud is connected, retrying while
 * it is not. The try count lives on the DeviceSettingsActivity, so each new instance continues the
 * same count. On success it unprovisions, drops any delayed mesh operation, removes the device
 * from the database and DeviceManager, and finishes the activity. After MAX_RETRY_COUNT tries it
 * shows an alert and resets the count; before that it runs a fresh instance a second later on a
 * new Timer.
 */
package com.melmelio.smart.control;

import androidx.appcompat.app.AlertDialog;

import com.melmelio.core.DelayedMeshOperationManager;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.impl.GatewareControllerInterface;
import com.melmelio.core.model.Device;
import com.melmelio.gateware.GatewareManager;
import com.melmelio.smart.control.util.DeviceUtils;

import java.util.Timer;
import java.util.TimerTask;

public class L4HUnprovisioner extends TimerTask {

	
	DeviceSettingsActivity activity;
	GatewareControllerInterface deviceController;
	Device device;
	/**
	 * Milliseconds between tries.
	 */
	static int DURATION_BETWEEN_TRY = 1000;
	static int MAX_RETRY_COUNT = 10;
	
	
	L4HUnprovisioner(GatewareControllerInterface deviceController,DeviceSettingsActivity activity){
		this.deviceController=deviceController;
		this.device = deviceController.getDevice();
		this.activity = activity;
	}
	
	@Override
	public void run() {
		
		// Counting first makes the tenth run the last: starting from 0, runs 1 to 9 reschedule and
		// run 10 shows the alert.
		activity.setUnprovisionTryCount(activity.getUnprovisionTryCount()+1);
		GatewareManager manager = DeviceScanner.getInstance().getGatewareScanner().getGatewareManager();

		if (manager.isL4HCloudConnected()) {
			deviceController.unprovision(activity);
			if (DeviceUtils.isMeshDevice(device)) {
				DelayedMeshOperationManager.removeOperation(activity.getApplicationContext(), device.uuid);
			}

			DevicesDbHelper.removeDevice(activity.getDbHelper(),device);

			DeviceManager.getInstance().remove(device,true);
			activity.finish();
		} else {
			if(activity.getUnprovisionTryCount() >= MAX_RETRY_COUNT){
				//L4H still not connected after MAX_RETRY_COUNT tries
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						new AlertDialog.Builder(activity)
						.setMessage(activity.getApplicationContext().getString(R.string.unprovision_cloud_not_connected))
						.setPositiveButton(android.R.string.ok, null)
						.show();
						// Reset so a later unprovision attempt starts again from zero.
						activity.setUnprovisionTryCount(0);
					}
				});			
			
			}
			else{
				final L4HUnprovisioner unprovisioner = new L4HUnprovisioner(deviceController,activity);
				// Each retry gets its own Timer, cancelled in the finally block after its single
				// run so its thread ends even if the run throws.
				final Timer timerKiller = new Timer();

				timerKiller.schedule(new TimerTask() {
					@Override
					public void run() {
						try {
							unprovisioner.run();
						} finally {
							timerKiller.cancel();
						}
					}
				}, DURATION_BETWEEN_TRY);
			}
		}
	}

}
