package com.melmelio.gateware.resource.provisioning;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONObject;

/**
 * <b>DIO1BridgeResource</b>: resource of the framework itself ("gw.r.dio1") that pairs and
 * unpairs DIO1 devices. The manager POSTs {"action": "provision"|"unprovision", "parameters":
 * {...}} to it.
 */
public class DIO1BridgeResource extends GWResource {

    private static final String TAG = "AGWDIO1BridgeResource"; //$NON-NLS-1$

    public DIO1BridgeResource(JSONObject message, IGWDevice device, GatewareManagerInterface gwMng) {
        super(message, device, gwMng);
    }
}
