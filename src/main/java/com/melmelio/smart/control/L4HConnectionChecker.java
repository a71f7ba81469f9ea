/*
 * One-shot timer task that makes sure the gateware is provisioned on L4H and connected to the L4H
 * cloud for the current Parse user. schedule marks the gateware scanner as having checked
 * provisioning before queuing the task; run requests provisioning and then cloud connection with
 * the user's session token, and reports the cloud result to an optional listener. On a
 * cloud-connect error it clears that flag and schedules a new checker on its own Timer after
 * DELAY_BETWEEN_CHECK milliseconds; cancel clears the flag and cancels the chain of spawned
 * checkers.
 */
package com.melmelio.smart.control;

import com.melmelio.core.DeviceScanner;
import com.melmelio.gateware.GatewareManager;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.smart.control.common.Log;
import com.parse.ParseUser;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class L4HConnectionChecker extends TimerTask {

	Timer taskTimer;
	L4HConnectionListener listener;
	/**
	 * Latest retry created after a cloud-connect error; cancel follows this link down the chain.
	 */
	L4HConnectionChecker spawnedChecker;
	String cloudAccountType;
	/**
	 * True only for retries, whose Timer was made for them alone; that Timer is cancelled when the
	 * task runs or is cancelled.
	 */
	private boolean ownsTimer;
	/**
	 * Milliseconds, so retries happen every 5 seconds.
	 */
	public static int DELAY_BETWEEN_CHECK = 5000;

	public L4HConnectionChecker(String cloudAccountType,Timer taskTimer,
			L4HConnectionListener listener) {
		this.cloudAccountType = cloudAccountType;
		this.taskTimer = taskTimer;
		this.listener = listener;
	}

	/**
	 * Without a listener, cloud-connect success and error are not reported.
	 */
	public L4HConnectionChecker(String cloudAccountType,Timer taskTimer) {
		this.cloudAccountType = cloudAccountType;
		this.taskTimer = taskTimer;
	}

	public void schedule(Timer timer, int duration) {
		// The flag is set before queuing and cleared again by cancel, by a missing Parse user or
		// by either error callback.
		DeviceScanner.getInstance().getGatewareScanner().setHasCheckedL4HProvision(true);
		timer.schedule(this, duration);
	}

	@Override
	public boolean cancel() {
		DeviceScanner.getInstance().getGatewareScanner().setHasCheckedL4HProvision(false);
		if (spawnedChecker != null) {
			spawnedChecker.cancel();
		}
		if (ownsTimer) {
			taskTimer.cancel();
		}
		// super.cancel stops this task if it has not run yet.
		return super.cancel();
	}

	@Override
	public void run() {
		if (ownsTimer) {
			// This task is the only one on its own Timer, so the Timer thread can end after it.
			taskTimer.cancel();
		}
		GatewareManager manager = DeviceScanner.getInstance().getGatewareScanner().getGatewareManager();

		// A null or stopped gateware returns without clearing the checked flag, so it stays true.
		if (manager == null) {
			Log.e(getClass().getName(), "Cannot provision or connect user on L4H => gateware is null");
			return;
		}
		else if (!manager.isStarted()) {
			Log.e(getClass().getName(), "Cannot provision or connect user on L4H => gateware is not started");
			return;
		}
		else if(ParseUser.getCurrentUser() == null){
			Log.e(getClass().getName(), "Cannot check L4H connection => Parse user is null");
			DeviceScanner.getInstance().getGatewareScanner().setHasCheckedL4HProvision(false);
			return;
		}
		else {

			String identifyToken = ParseUser.getCurrentUser().getSessionToken();
			
			// Provisioning and cloud connect are requested one after the other, without waiting
			// for the provisioning result.
			if (!manager.isL4HProvisioned()) {
				manager.handleL4HProvisioningAction(identifyToken, cloudAccountType, new GWListener() {

					@Override
					public void onSuccess(JSONObject result) {
					}

					@Override
					public void onError(int errorCode, String errorMessage) {
						Log.e(getClass().getName(),
								"provisionL4H() MQTT ERROR : " + errorMessage);
						DeviceScanner.getInstance().getGatewareScanner().setHasCheckedL4HProvision(false);						
					}
				});
			}

			if (!manager.isL4HCloudConnected()) {

				manager.handleL4HCloudConnectAction(identifyToken, cloudAccountType,
						new GWListener() {
							@Override
							public void onSuccess(JSONObject result) {
								if(listener != null) {
									listener.onConnectedToL4H();
								}
							}

							@Override
							public void onError(int errorCode, String errorMessage) {
								Log.e(getClass().getName(),
										"handleL4HCloudConnectAction () L4H CLOUD CONNECT ERROR  : " + errorMessage);
								if(listener != null) {
									listener.onL4HConnectionError(errorMessage);
								}
								DeviceScanner.getInstance().getGatewareScanner().setHasCheckedL4HProvision(false);								
								Timer taskTimer = new Timer();
								// The retry keeps the cloud type and listener; each further error
								// spawns another, so retries go on every 5 seconds until success
								// or cancel.
								spawnedChecker = new L4HConnectionChecker(cloudAccountType,taskTimer,listener);
								spawnedChecker.ownsTimer = true;
								spawnedChecker.schedule(taskTimer,DELAY_BETWEEN_CHECK);
							}
						});
			}
			else if(listener != null){
				listener.onConnectedToL4H();
			}
		}
	}
}
