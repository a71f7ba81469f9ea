package com.melmelio.gateware.resource.global.uri;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONObject;

/**
 * <b>UriResource</b> tells where a discovered device can be reached: its IP address, the port of
 * its service and the port of its messages. Ports are kept as the strings the device gives.
 */
public class UriResource extends GWResource {

    private static final String TAG = "AGWUriResource"; //$NON-NLS-1$

    public UriResource(JSONObject message, IGWDevice device, GatewareManagerInterface gwMng) {
        super(message, device, gwMng);
    }

    /**
     * @return the IP address, or "" when the device gave none
     */
    public String getIP() {
        return mMessage.optString("ip"); //$NON-NLS-1$
    }

    public String getPort() {
        return mMessage.optString("port"); //$NON-NLS-1$
    }

    public String getMessagePort() {
        return mMessage.optString("messagePort"); //$NON-NLS-1$
    }
}
