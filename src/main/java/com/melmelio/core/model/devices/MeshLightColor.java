/*
 * Abstract mesh light descriptor that adds the property keys of a light with both white and color
 * modes. Its constructor runs after MeshDevice's, which has already registered the instance under
 * its product id.
 */
package com.melmelio.core.model.devices;

public abstract class MeshLightColor extends MeshDevice {

    public MeshLightColor() {

        properties.add("power_state");
        // "light_mode", "color_brightness", "color" and the four "color_sequence_*" keys are what
        // set this list apart from MeshLightWhite's; the other keys are the same.
        properties.add("light_mode");
        properties.add("white_brightness");
        properties.add("white_temperature");
        properties.add("color_brightness");
        properties.add("color");
        properties.add("color_sequence_colors");
        properties.add("color_sequence_preset");
        properties.add("color_sequence_color_duration");
        properties.add("color_sequence_fade_duration");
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
