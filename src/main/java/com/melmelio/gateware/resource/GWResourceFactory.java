/*
 * Builds the resource object for one resource representation by looking up its "rt" value in a
 * fixed table of constructor references and falling back to a plain GWResource when no entry
 * matches. The table is filled once in the static initializer and only read afterwards, so each
 * lookup depends only on the message passed in. GWDevice calls create for every new link it
 * receives and then files the result in its resource list under the returned object's type. Adding
 * support for a new typed resource takes one more line in the static block.
 */
package com.melmelio.gateware.resource;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.brightness.BrightnessResource;
import com.melmelio.gateware.resource.colour.ColorAnimationResource;
import com.melmelio.gateware.resource.colour.ColorModeResource;
import com.melmelio.gateware.resource.colour.ColourRGBResource;
import com.melmelio.gateware.resource.connection.ConnectionResource;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.global.uri.UriResource;
import com.melmelio.gateware.resource.preset.PresetResource;
import com.melmelio.gateware.resource.provisioning.DIO1BridgeResource;
import com.melmelio.gateware.resource.provisioning.DeviceProvisioningResource;
import com.melmelio.gateware.resource.provisioning.L4HCloudRemoteResource;
import com.melmelio.gateware.resource.provisioning.L4HLANResource;
import com.melmelio.gateware.resource.provisioning.L4HMQTTRemoteResource;
import com.melmelio.gateware.resource.provisioning.L4HQVDPResource;
import com.melmelio.gateware.resource.provisioning.TuyaProvisioningResource;
import com.melmelio.gateware.resource.provisioning.Z3WSResource;
import com.melmelio.gateware.resource.rswitch.CalibrationResource;
import com.melmelio.gateware.resource.rswitch.EnergyOverloadResource;
import com.melmelio.gateware.resource.rswitch.EnergyUsageResource;
import com.melmelio.gateware.resource.rswitch.MovementLinearResource;
import com.melmelio.gateware.resource.rswitch.OpenLevelResource;
import com.melmelio.gateware.resource.rswitch.QuietModeResource;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryResource;
import com.melmelio.gateware.resource.schedule.Schedules2Resource;
import com.melmelio.gateware.resource.schedule.SchedulesResource;
import com.melmelio.gateware.resource.sensor.DoorResource;
import com.melmelio.gateware.resource.sensor.EnergyBatteryResource;
import com.melmelio.gateware.resource.sensor.SensorResource;
import com.melmelio.gateware.resource.speaker.audiopresets.AudioPresetsResource;
import com.melmelio.gateware.resource.speaker.channelmapping.ChannelMappingResource;
import com.melmelio.gateware.resource.temperature.TemperatureResource;
import com.melmelio.gateware.resource.thermostat.ThermoChildlockResource;
import com.melmelio.gateware.resource.thermostat.ThermoConfigResource;
import com.melmelio.gateware.resource.thermostat.ThermoModeResource;
import com.melmelio.gateware.resource.thermostat.ThermoStatusResource;
import com.melmelio.gateware.resource.thermostat.ThermoTemperatureResource;
import com.melmelio.gateware.resource.thermostat.ThermoWeekProgramResource;
import com.melmelio.gateware.resource.zigbee.ZigbeeNetworkResource;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Makes the resource object for a resource representation, by its resource type ("rt"). A type
 * that has no class here becomes a plain {@link GWResource}.
 */
public final class GWResourceFactory {

    /**
     * Constructor of a resource class: (message, device, manager).
     */
    interface Creator {
        /**
         * Mirrors the three-argument constructor every typed resource shares, which lets each
         * table entry be a constructor reference such as SensorResource::new.
         */
        GWResource create(JSONObject message, IGWDevice device, GatewareManagerInterface gwMng);
    }

    /**
     * Keyed by the exact "rt" string, so matching is case-sensitive. Only the static block writes
     * to the map; a second put with a key already present would silently replace the earlier
     * class.
     */
    private static final Map<String, Creator> CREATORS = new HashMap<>();

    static {
        // One line per typed resource class.
        CREATORS.put("oic.r.sensor", SensorResource::new); //$NON-NLS-1$
        // Entries map resource types to classes one to one, but a class name need not match the
        // type's wording, so check this table rather than the class name when tracing which class
        // a type gets.
        CREATORS.put("oic.r.door", DoorResource::new); //$NON-NLS-1$
        CREATORS.put("oic.r.energy.battery", EnergyBatteryResource::new); //$NON-NLS-1$
        CREATORS.put("gw.r.schedules", SchedulesResource::new); //$NON-NLS-1$
        CREATORS.put("gw.r.schedules2", Schedules2Resource::new); //$NON-NLS-1$
        CREATORS.put("gw.r.audiopresets", AudioPresetsResource::new); //$NON-NLS-1$
        CREATORS.put("gw.r.channelmapping", ChannelMappingResource::new); //$NON-NLS-1$
        CREATORS.put("gw.r.uri", UriResource::new); //$NON-NLS-1$
        CREATORS.put("oic.r.switch.binary", SwitchBinaryResource::new); //$NON-NLS-1$
        CREATORS.put("oic.r.light.brightness", BrightnessResource::new); //$NON-NLS-1$
        CREATORS.put("oic.r.colour.rgb", ColourRGBResource::new); //$NON-NLS-1$
        // The colour-temperature type of a light goes to TemperatureResource, while the plain
        // "oic.r.temperature" type below goes to the thermostat's ThermoTemperatureResource; the
        // two share no entry.
        CREATORS.put("oic.r.colour.colourtemperature", TemperatureResource::new); //$NON-NLS-1$
        CREATORS.put("gw.r.colour.mode", ColorModeResource::new); //$NON-NLS-1$
        CREATORS.put("gw.r.colour.animation", ColorAnimationResource::new); //$NON-NLS-1$
        CREATORS.put("gw.r.preset", PresetResource::new); //$NON-NLS-1$
        CREATORS.put("gw.r.connection", ConnectionResource::new); //$NON-NLS-1$
        CREATORS.put("gw.r.zigbee.network", ZigbeeNetworkResource::new); //$NON-NLS-1$
        CREATORS.put("oic.r.openlevel", OpenLevelResource::new); //$NON-NLS-1$
        CREATORS.put("oic.r.movement.linear", MovementLinearResource::new); //$NON-NLS-1$
        CREATORS.put("gw.r.calibration", CalibrationResource::new); //$NON-NLS-1$
        CREATORS.put("gw.r.quietmode", QuietModeResource::new); //$NON-NLS-1$
        CREATORS.put("oic.r.energy.usage", EnergyUsageResource::new); //$NON-NLS-1$
        CREATORS.put("oic.r.energy.overload", EnergyOverloadResource::new); //$NON-NLS-1$
        CREATORS.put("oic.r.temperature", ThermoTemperatureResource::new); //$NON-NLS-1$
        CREATORS.put("gw.r.thermostat.mode", ThermoModeResource::new); //$NON-NLS-1$
        CREATORS.put("gw.r.thermostat.status", ThermoStatusResource::new); //$NON-NLS-1$
        CREATORS.put("gw.r.thermostat.config", ThermoConfigResource::new); //$NON-NLS-1$
        CREATORS.put("gw.r.thermostat.childlock", ThermoChildlockResource::new); //$NON-NLS-1$
        CREATORS.put("gw.r.thermostat.weekprogram", ThermoWeekProgramResource::new); //$NON-NLS-1$
        // The remaining entries cover the provisioning and remote-access resource types, all kept
        // in the provisioning package.
        CREATORS.put("gw.r.l4h.lan", L4HLANResource::new); //$NON-NLS-1$
        CREATORS.put("gw.r.provisioning.device", DeviceProvisioningResource::new); //$NON-NLS-1$
        CREATORS.put("gw.r.provisioning.tuya", TuyaProvisioningResource::new); //$NON-NLS-1$
        CREATORS.put("gw.r.z3ws", Z3WSResource::new); //$NON-NLS-1$
        CREATORS.put("gw.r.dio1", DIO1BridgeResource::new); //$NON-NLS-1$
        CREATORS.put("gw.r.l4h.cloud", L4HCloudRemoteResource::new); //$NON-NLS-1$
        CREATORS.put("gw.r.l4h.mqtt", L4HMQTTRemoteResource::new); //$NON-NLS-1$
        CREATORS.put("gw.r.l4h.qvdp", L4HQVDPResource::new); //$NON-NLS-1$
    }

    /**
     * Private so the class is used only through its static create method.
     */
    private GWResourceFactory() {
    }

    /**
     * @param message the resource representation; its "rt" picks the class
     * @param device  the device that holds the resource, or null
     * @param gwMng   the manager requests go through
     */
    public static GWResource create(JSONObject message, IGWDevice device, GatewareManagerInterface gwMng) {
        // message must not be null, or this throws. A missing "rt" makes optString return an empty
        // string, which has no entry here, so such a link takes the plain GWResource path below.
        Creator creator = CREATORS.get(message.optString("rt")); //$NON-NLS-1$
        // Each typed class receives the same three arguments unchanged, so the result is always a
        // GWResource whichever branch runs. For example, rt "oic.r.door" yields a DoorResource,
        // while an unlisted type yields a base GWResource that keeps the same message.
        return creator != null ? creator.create(message, device, gwMng) : new GWResource(message, device, gwMng);
    }
}
