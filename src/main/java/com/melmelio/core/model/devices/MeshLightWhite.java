/*
 * Abstract mesh light descriptor for white lights with adjustable brightness and temperature, plus
 * the time, scheduling, scene and mesh keys shared with the color variant, all added after
 * MeshDevice has registered the instance.
 */
package com.melmelio.core.model.devices;

public abstract class MeshLightWhite extends MeshDevice {

    public MeshLightWhite() {

        properties.add("power_state");
        // Has no "light_mode" or color keys; "white_temperature" is what separates it from
        // MeshLightWhiteFixedTemperature.
        properties.add("white_brightness");
        properties.add("white_temperature");
        properties.add("time");
        properties.add("alarms");
        properties.add("timer");
        properties.add("nightlight");
        properties.add("dawn_simulator");
        properties.add("presence_simulator");
        properties.add("program");
        properties.add("scenes");
        properties.add("mesh_network");
        properties.add("mesh_groups");
        properties.add("mesh_address");
        properties.add("rescue_pebble");
        properties.add("mesh_ota");
        properties.add("set_disco_mode");
        properties.add("set_candle_mode");
        properties.add("color_current sequence_sequence_id");
        properties.add("power_loss_recovery");
    }
}
