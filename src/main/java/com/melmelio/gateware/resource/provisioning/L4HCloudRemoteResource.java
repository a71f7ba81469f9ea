package com.melmelio.gateware.resource.provisioning;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONObject;

/**
 * <b>L4HCloudRemoteResource</b>: resource of the framework itself ("gw.r.l4h.cloud"), the session
 * with the L4H cloud. Its state: "connected" (boolean) and "account_type"; rules, history,
 * consumption and GDPR requests go under its href.
 */
public class L4HCloudRemoteResource extends GWResource {

    private static final String TAG = "AGWL4HCloudRemoteResource"; //$NON-NLS-1$

    public L4HCloudRemoteResource(JSONObject message, IGWDevice device, GatewareManagerInterface gwMng) {
        super(message, device, gwMng);
    }
}
