package com.melmelio.gateware.resource.device;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Telink mesh reached through the gateware ("gw.g.tlmesh"). A command for one mesh address (a
 * light or a group of lights) is a PUT on the mesh device: {"meshid": 3, "value": true}, with
 * "value" (power), "brightness" (percent), "ct" (white temperature level) or "color" (ARGB).
 */
public class MeshGroupDevice extends GWDevice {

    private static final String TAG = "AGWMeshGroupDevice";

    public MeshGroupDevice(JSONObject configuration, IGWDevice parent, GatewareManagerInterface gatewareManager) {
        super(configuration, parent, gatewareManager);
    }

    public void setPowerState(boolean powerOn, int meshId, GWListener listener) {
        send(meshId, "value", powerOn, listener);
    }

    public void setBrightness(int brightness, int meshId, GWListener listener) {
        send(meshId, "brightness", brightness, listener);
    }

    public void setTemperature(int temperature, int meshId, GWListener listener) {
        send(meshId, "ct", temperature, listener);
    }

    public void setColor(int argb, int meshId, GWListener listener) {
        send(meshId, "color", argb, listener);
    }

    private void send(int meshId, String key, Object value, GWListener listener) {
        JSONObject content = new JSONObject();
        try {
            content.put("meshid", meshId);
            content.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendPut(content.toString(), listener);
    }
}
