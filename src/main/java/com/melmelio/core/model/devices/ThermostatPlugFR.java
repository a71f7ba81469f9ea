/*
 * Plug thermostat descriptor for the FR model. Its flags and eleven properties match the CE
 * variant, but it uses dedicated _fr icon and cover drawables while keeping the shared plug
 * friendly name and Tuya commercial name. New devices are plain Device objects with its model
 * name, controlled through a GatewareController.
 */
package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.model.Device;

public class ThermostatPlugFR extends DeviceDescriptor{

    public static final String MODEL_NAME  = "TSTPw-16-FR";

    public ThermostatPlugFR(){
        isTuyaDevice = true;
        isGatewareDevice = true;
        doRequireInternetAccess = true;

        //Properties

        //Global info
        properties.add("plug_power_control");
        properties.add("power_state");

        // Thermostat properties
        properties.add("thermostat_temperature");
        properties.add("thermostat_measured_temperature");
        properties.add("thermostat_info_desired_temperature");
        properties.add("thermostat_mode");
        // The extended entries for schedule, child lock, status, config and extra settings follow
        // the six basic properties.
        properties.add("thermostat_schedule");
        properties.add("thermostat_child_lock");
        properties.add("thermostat_status");
        properties.add("thermostat_config");
        properties.add("extra_settings");
    }

    @Override
    public Device getNewDevice() {
        Device device = new Device();
        device.setModelName(MODEL_NAME);
        return device;
    }

    @Override
    public String getFriendlyName(final Context context) {
        return context.getString(R.string.actuator_thermostat_plug);
    }

    @Override
    public String getCommercialName(final Context context) {
        return context.getString(R.string.tuya_smart_commercial_name);
    }

    @Override
    public DeviceController openController(final Device device) {
        return new GatewareController(device);
    }

    @Override
    public int getIconResource() {
        // The _fr drawables set this model apart from the CE and 2-wifi plugs, which share
        // ic_tuya_thermostat_plug.
        return R.mipmap.ic_tuya_thermostat_plug_fr;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_tuya_thermostat_plug_fr;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
