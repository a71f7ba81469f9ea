package com.melmelio.gateware.resource.provisioning;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONObject;

/**
 * <b>L4HMQTTRemoteResource</b>: resource of the framework itself ("gw.r.l4h.mqtt"), the link to
 * the L4H MQTT broker. Its state: "provisioned", "connected" (booleans) and "account_type".
 */
public class L4HMQTTRemoteResource extends GWResource {

    private static final String TAG = "AGWL4HMQTTRemoteResource"; //$NON-NLS-1$

    public L4HMQTTRemoteResource(JSONObject message, IGWDevice device, GatewareManagerInterface gwMng) {
        super(message, device, gwMng);
    }
}
