package com.melmelio.gateware.resource.rswitch;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>OpenLevelResource</b> represents how far a shutter is open ("oic.r.openlevel"). The
 * resource has one attribute, "openLevel", in percent (0: closed, 100: open).
 */
public class OpenLevelResource extends GWResource {

    private static final String TAG = "AGWOpenLevelResource"; //$NON-NLS-1$
    static final String OPEN_LEVEL = "openLevel"; //$NON-NLS-1$

    public OpenLevelResource(JSONObject message, IGWDevice device, GatewareManagerInterface gwMng) {
        super(message, device, gwMng);
    }

    /**
     * Blockable method. Get the open level.
     *
     * @return the open level in percent at the last update, 0 when the resource gave none
     */
    public int getOpenLevel() {
        return mMessage.optInt(OPEN_LEVEL);
    }

    /**
     * Non-blockable method. Moves the shutter to an open level: sends {"openLevel": openLevel}.
     *
     * @param openLevel the open level in percent
     * @param listener  the listener notified with the result of the requested operation.
     */
    public void setOpenLevel(int openLevel, GWListener listener) {
        JSONObject content = new JSONObject();
        try {
            content.put(OPEN_LEVEL, openLevel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendPut(content.toString(), listener);
    }
}
