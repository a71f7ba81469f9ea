package com.melmelio.gateware.resource.sensor;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryState;

import org.json.JSONObject;

/**
 * <b>AGWSensorResource</b> represent a generic Sensor resource. The resource
 * has one resource attribute state.
 * 
 */
public class SensorResource extends GWResource {

	private static final String TAG = "AGWSensorResource"; //$NON-NLS-1$

	public SensorResource(JSONObject message, IGWDevice device, GatewareManagerInterface gwMng) {
		super(message, device, gwMng);
	}

	/**
	 * Blockable method. Get the state of the SensorResource.
	 * 
	 * @return the state of the resource at the
	 *         {@link #refresh(com.melmelio.gateware.resource.GWListener)} call.
	 */
	public SwitchBinaryState getState() {
		// A missing "value" reads as false and so reports Off. The string "true" also counts as
		// on.
		boolean isOn = mMessage.optBoolean("value"); //$NON-NLS-1$
		SwitchBinaryState state = SwitchBinaryState.Off;

		if (isOn)
			state = SwitchBinaryState.On;

		return state;
	}
}
