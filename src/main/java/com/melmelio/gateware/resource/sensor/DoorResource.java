package com.melmelio.gateware.resource.sensor;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONObject;

/**
 * <b>AGWContactSensorResource</b> represent a Door/Window resource. The
 * resource has one resource attribute Open State.
 * 
 */
public class DoorResource extends GWResource {

	private static final String TAG = "AGWDoorOpenResource"; //$NON-NLS-1$

	public DoorResource(JSONObject message, IGWDevice device, GatewareManagerInterface gwMng) {
		super(message, device, gwMng);
	}

	/**
	 * Blockable method. Get the Open State of the resource
	 * 
	 * @return the state of the door at the
	 *         {@link #refresh(com.melmelio.gateware.resource.GWListener)} call.
	 *         a string indicating open, enter, closed or exit
	 */
	public String getOpenState() {
		// When "openState" is missing the result is an empty string, not null.
		return mMessage.optString("openState"); //$NON-NLS-1$
	}
}
