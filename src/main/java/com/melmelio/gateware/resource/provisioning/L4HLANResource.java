package com.melmelio.gateware.resource.provisioning;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONObject;

/**
 * <b>L4HLANResource</b>: resource of a device ("gw.r.l4h.lan") with what the device gives for its
 * provisioning on the local network. The resource has one attribute, "blob", the device
 * information as an opaque string, handed on when the device is provisioned over Wi-Fi.
 */
public class L4HLANResource extends GWResource {

    private static final String TAG = "AGWL4HLANResource"; //$NON-NLS-1$
    static final String BLOB = "blob"; //$NON-NLS-1$

    /**
     * The device information at the last update, "" when the device gave none.
     */
    public String blob;

    public L4HLANResource(JSONObject message, IGWDevice device, GatewareManagerInterface gwMng) {
        super(message, device, gwMng);
        blob = mMessage.optString(BLOB);
    }

    @Override
    public void update(JSONObject oldMessage, JSONObject newMessage) {
        super.update(oldMessage, newMessage);
        blob = mMessage.optString(BLOB);
    }
}
