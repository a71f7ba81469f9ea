package com.melmelio.gateware.resource.thermostat;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>ThermoTemperatureResource</b> represents a temperature of a thermostat ("oic.r.temperature"):
 * the one it measures, or the one it is set to. Attributes: "temperature" in degrees Celsius,
 * "range": [min, max], "step", and "if", the interfaces of the resource. The measured temperature
 * only has the sensor interface "oic.if.s"; the set one has the actuator interface "oic.if.a".
 */
public class ThermoTemperatureResource extends GWResource {

    private static final String TAG = "AGWThermoTemperatureResource"; //$NON-NLS-1$
    static final String TEMPERATURE = "temperature"; //$NON-NLS-1$
    static final String RANGE = "range"; //$NON-NLS-1$
    static final String STEP = "step"; //$NON-NLS-1$
    static final String INTERFACES = "if"; //$NON-NLS-1$
    static final String INTERFACE_SENSOR = "oic.if.s"; //$NON-NLS-1$
    static final String INTERFACE_ACTUATOR = "oic.if.a"; //$NON-NLS-1$
    static final String MIN = "min"; //$NON-NLS-1$
    static final String MAX = "max"; //$NON-NLS-1$

    public ThermoTemperatureResource(JSONObject message, IGWDevice device, GatewareManagerInterface gwMng) {
        super(message, device, gwMng);
    }

    /**
     * @return true when the resource only offers the sensor interface (a measured temperature)
     */
    public boolean isReadOnly() {
        JSONArray interfaces = mMessage.optJSONArray(INTERFACES);
        if (interfaces == null) {
            return false;
        }
        boolean sensor = false;
        for (int i = 0; i < interfaces.length(); i++) {
            String name = interfaces.optString(i);
            if (INTERFACE_ACTUATOR.equals(name)) {
                return false;
            }
            sensor |= INTERFACE_SENSOR.equals(name);
        }
        return sensor;
    }

    /**
     * Blockable method. Get the temperature.
     *
     * @return the temperature at the last update, 0 when the resource gave none
     */
    public double getTemperature() {
        return mMessage.optDouble(TEMPERATURE, 0);
    }

    /**
     * @return the lowest temperature that can be set, 0 when the resource gave no range
     */
    public double getMin() {
        JSONArray range = mMessage.optJSONArray(RANGE);
        return range != null ? range.optDouble(0, 0) : 0;
    }

    /**
     * @return the highest temperature that can be set, 0 when the resource gave no range
     */
    public double getMax() {
        JSONArray range = mMessage.optJSONArray(RANGE);
        return range != null ? range.optDouble(1, 0) : 0;
    }

    /**
     * @return the step between two temperatures that can be set, 0 when the resource gave none
     */
    public double getStep() {
        return mMessage.optDouble(STEP, 0);
    }

    /**
     * @return JSON text {"temperature": t, "min": min, "max": max, "step": step}, each member only
     * when the resource gives it
     */
    public String getAllInfo() {
        JSONObject info = new JSONObject();
        try {
            if (mMessage.has(TEMPERATURE)) {
                info.put(TEMPERATURE, getTemperature());
            }
            JSONArray range = mMessage.optJSONArray(RANGE);
            if (range != null && range.length() == 2) {
                info.put(MIN, getMin());
                info.put(MAX, getMax());
            }
            if (mMessage.has(STEP)) {
                info.put(STEP, getStep());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info.toString();
    }

    /**
     * Non-blockable method. Sends {"temperature": t}, with t brought into the range and onto the
     * nearest step from the low end of the range (21.3 with range [5, 35] and step 0.5 is sent as
     * 21.5, 40 as 35).
     *
     * @param temperature the temperature wanted, in degrees Celsius
     * @param listener    the listener notified with the result of the requested operation.
     */
    public void setTemperature(double temperature, GWListener listener) {
        JSONObject content = new JSONObject();
        try {
            content.put(TEMPERATURE, toSettable(temperature));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendPut(content.toString(), listener);
    }

    private double toSettable(double temperature) {
        JSONArray range = mMessage.optJSONArray(RANGE);
        boolean hasRange = range != null && range.length() == 2;
        double min = getMin();
        double max = getMax();
        double step = getStep();
        double value = temperature;
        if (hasRange) {
            value = Math.max(min, Math.min(max, value));
        }
        if (step > 0) {
            double base = hasRange ? min : 0;
            value = base + Math.round((value - base) / step) * step;
            if (hasRange && value > max) {
                value -= step;
            }
        }
        // drops the binary rounding noise of the step arithmetic (5 + 163 * 0.1)
        return Math.round(value * 1000) / 1000.0;
    }
}
