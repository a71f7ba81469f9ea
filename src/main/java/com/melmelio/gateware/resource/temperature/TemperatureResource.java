package com.melmelio.gateware.resource.temperature;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>TemperatureResource</b> represents the white temperature of a light
 * ("oic.r.colour.colourtemperature"). The resource has one attribute, "ct", a level from 0 to 100
 * on the gateware's scale (the app's scale runs the other way).
 */
public class TemperatureResource extends GWResource implements ITemperatureResource {

    private static final String TAG = "AGWTemperatureResource"; //$NON-NLS-1$
    static final String LEVEL = "ct"; //$NON-NLS-1$

    public TemperatureResource(JSONObject message, IGWDevice device, GatewareManagerInterface gwMng) {
        super(message, device, gwMng);
    }

    /**
     * Blockable method. Get the white temperature level.
     *
     * @return the level at the last update, 0 when the resource gave none
     */
    public int getTemperature() {
        return mMessage.optInt(LEVEL);
    }

    /**
     * Non-blockable method. Sends {"ct": level}.
     *
     * @param level    the white temperature level, 0 to 100
     * @param listener the listener notified with the result of the requested operation.
     */
    public void setTemperature(int level, GWListener listener) {
        JSONObject content = new JSONObject();
        try {
            content.put(LEVEL, level);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendPut(content.toString(), listener);
    }
}
