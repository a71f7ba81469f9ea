package com.melmelio.gateware.resource.thermostat;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>ThermoWeekProgramResource</b> holds the week program of a thermostat
 * ("gw.r.thermostat.weekprogram"), followed in "auto" mode. The resource has one attribute,
 * "days": one array per day, each a list of programs {"h": start hour, "v": temperature}; the
 * schedule the app reads and writes is {"days": [...]}.
 */
public class ThermoWeekProgramResource extends GWResource {

    private static final String TAG = "AGWThermoWeekProgramResource"; //$NON-NLS-1$
    static final String DAYS = "days"; //$NON-NLS-1$

    public ThermoWeekProgramResource(JSONObject message, IGWDevice device, GatewareManagerInterface gwMng) {
        super(message, device, gwMng);
    }

    /**
     * Blockable method. Get the week program.
     *
     * @return {"days": [...]} at the last update, or null when the resource holds no program
     */
    public JSONObject getThermoSchedule() {
        JSONArray days = mMessage.optJSONArray(DAYS);
        if (days == null) {
            return null;
        }
        JSONObject schedule = new JSONObject();
        try {
            schedule.put(DAYS, days);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return schedule;
    }

    /**
     * Non-blockable method. Replaces the week program: sends {"days": [...]} of the schedule, an
     * empty list when it has none.
     *
     * @param schedule the program as {"days": [...]}
     * @param listener the listener notified with the result of the requested operation.
     */
    public void setThermoSchedule(JSONObject schedule, GWListener listener) {
        JSONObject content = new JSONObject();
        try {
            JSONArray days = schedule.optJSONArray(DAYS);
            content.put(DAYS, days != null ? days : new JSONArray());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendPut(content.toString(), listener);
    }
}
