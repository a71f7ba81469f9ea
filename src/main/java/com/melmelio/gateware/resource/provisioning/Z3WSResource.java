package com.melmelio.gateware.resource.provisioning;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONObject;

/**
 * <b>Z3WSResource</b>: resource of the framework itself ("gw.r.z3ws"), the web service of the
 * Zigbee 3 devices: the manager POSTs {"action": "scan"|"unprovision", "parameters": {...}} to it.
 */
public class Z3WSResource extends GWResource {

    private static final String TAG = "AGWZ3WSResource"; //$NON-NLS-1$

    public Z3WSResource(JSONObject message, IGWDevice device, GatewareManagerInterface gwMng) {
        super(message, device, gwMng);
    }
}
