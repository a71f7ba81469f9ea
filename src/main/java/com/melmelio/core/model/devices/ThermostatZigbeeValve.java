/*
 * Valve thermostat descriptor. It sets the Tuya, gateway and internet-access flags, registers the
 * six basic power and thermostat properties, and supplies its own valve friendly name, icon and
 * cover. New devices are plain Device objects tagged with its model name and are driven through a
 * GatewareController.
 */
package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.model.Device;

public class ThermostatZigbeeValve extends DeviceDescriptor{

    public static final String MODEL_NAME  = "TSTVw";

    public ThermostatZigbeeValve(){
        isTuyaDevice = true;
        isGatewareDevice = true;
        doRequireInternetAccess = true;

        //Properties

        //Global info
        properties.add("plug_power_control");
        // power_state comes second among the global entries, and four thermostat properties
        // follow.
        properties.add("power_state");

        // Thermostat properties
        properties.add("thermostat_temperature");
        properties.add("thermostat_measured_temperature");
        properties.add("thermostat_info_desired_temperature");
        properties.add("thermostat_mode");
    }

    @Override
    public Device getNewDevice() {
        // Only setModelName is called on the new Device.
        Device device = new Device();
        device.setModelName(MODEL_NAME);
        return device;
    }

    @Override
    public String getFriendlyName(final Context context) {
        return context.getString(R.string.actuator_thermostat_valve);
    }

    @Override
    public String getCommercialName(final Context context) {
        return context.getString(R.string.tuya_smart_commercial_name);
    }

    @Override
    public DeviceController openController(final Device device) {
        // A fresh GatewareController is built on every call and bound to the passed device.
        return new GatewareController(device);
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_tuya_thermostat_valve;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_tuya_thermostat_valve;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
