package com.melmelio.gateware.resource.sensor;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.rswitch.ISwitchBinaryResource;

import org.json.JSONObject;

/**
 * <b>AGWEnergyBatteryResource</b> represent an Energy Battery resource. The
 * resource has one resource attribute Charge.
 * 
 */
public class EnergyBatteryResource extends GWResource implements ISwitchBinaryResource {

	private static final String TAG = "AGWEnergyBatteryResource"; //$NON-NLS-1$

	public EnergyBatteryResource(JSONObject message, IGWDevice device, GatewareManagerInterface gwMng) {
		super(message, device, gwMng);
	}
	
	/**
	 * Blockable method. Get the Battery Level of the resource
	 * 
	 * @return the battery level of the energy battery resource at the
	 *         {@link #refresh(com.melmelio.gateware.resource.GWListener)} call.
	 */
	public int getBatteryLevel() {
		// optInt gives 0 when "charge" is missing or not numeric, so a missing value reads the
		// same as an empty battery.
		return mMessage.optInt("charge"); //$NON-NLS-1$
	}
}
