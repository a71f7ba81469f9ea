package com.melmelio.gateware.resource.preset;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>PresetResource</b> keeps the light settings (scenes) of a light in numbered slots
 * ("gw.r.preset"). Storing sends {"store": index}, restoring {"restore": index}; slots start at 0.
 */
public class PresetResource extends GWResource {

    private static final String TAG = "AGWPresetResource"; //$NON-NLS-1$
    static final String STORE = "store"; //$NON-NLS-1$
    static final String RESTORE = "restore"; //$NON-NLS-1$

    public PresetResource(JSONObject message, IGWDevice device, GatewareManagerInterface gwMng) {
        super(message, device, gwMng);
    }

    /**
     * Non-blockable method. Stores the current settings of the light in a slot.
     *
     * @param idx      the slot index
     * @param listener the listener notified with the result of the requested operation.
     */
    public void storePreset(int idx, GWListener listener) {
        sendPreset(STORE, idx, listener);
    }

    /**
     * Non-blockable method. Puts the light back to the settings stored in a slot.
     *
     * @param idx      the slot index
     * @param listener the listener notified with the result of the requested operation.
     */
    public void restorePreset(int idx, GWListener listener) {
        sendPreset(RESTORE, idx, listener);
    }

    private void sendPreset(String operation, int idx, GWListener listener) {
        JSONObject content = new JSONObject();
        try {
            content.put(operation, idx);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendPut(content.toString(), listener);
    }
}
