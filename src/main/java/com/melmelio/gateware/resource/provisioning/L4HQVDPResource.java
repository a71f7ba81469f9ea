package com.melmelio.gateware.resource.provisioning;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONObject;

/**
 * <b>L4HQVDPResource</b>: resource of the framework itself ("gw.r.l4h.qvdp"), announced when the
 * framework runs for the video door phone. What is sent under its href is handed to the app (the
 * "qvdpdelegate" of the manager); the app controls the door phone through hrefs under it.
 */
public class L4HQVDPResource extends GWResource {

    private static final String TAG = "AGWL4HQVDPResource"; //$NON-NLS-1$

    public L4HQVDPResource(JSONObject message, IGWDevice device, GatewareManagerInterface gwMng) {
        super(message, device, gwMng);
    }
}
