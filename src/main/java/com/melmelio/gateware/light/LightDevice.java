/*
 * Turns a light hardware device into power, colour, brightness, temperature, preset and schedule
 * operations, each handed to the matching resource found in the device's resource list. Commands
 * pass the caller's listener to the first resource of the right class. If there is none, they call
 * onError with code 10004 and a message naming the method and the resource. Getters return a fixed
 * default (Off, 0xffff0000, 100, Unknown or null) when the resource is absent, and the support
 * checks only test for its presence. Public methods are synchronized on the device, so the scans
 * and the calls into resources run under its monitor.
 */
package com.melmelio.gateware.light;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.Log;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.IGWResource;
import com.melmelio.gateware.resource.brightness.BrightnessResource;
import com.melmelio.gateware.resource.colour.ColorAnimationResource;
import com.melmelio.gateware.resource.colour.ColorModeResource;
import com.melmelio.gateware.resource.colour.ColourRGBResource;
import com.melmelio.gateware.resource.colour.IColorAnimationResource;
import com.melmelio.gateware.resource.colour.IColourRGBResource;
import com.melmelio.gateware.resource.device.ColorMode;
import com.melmelio.gateware.resource.device.GWHardwareDevice;
import com.melmelio.gateware.resource.device.IBridgeDevice;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.device.ILightDevice;
import com.melmelio.gateware.resource.preset.PresetResource;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryResource;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryState;
import com.melmelio.gateware.resource.schedule.SchedulesResource;
import com.melmelio.gateware.resource.temperature.ITemperatureResource;
import com.melmelio.gateware.resource.temperature.TemperatureResource;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class represents the Light Gateware device which inherits {@link ILightDevice}.
 * <p>
 * This device provides:<br>
 * <ul>
 *     <li>{@link IBridgeDevice} resources</li>
 *     <li>{@link SchedulesResource} supports<br>
 *     <ul>
 *         <li>{@link SchedulesResource#setSchedule(String, boolean, JSONObject, GWListener)}</li>
 *         <li>{@link SchedulesResource#getSchedule(String)}</li>
 *         <li>{@link SchedulesResource#getSchedulesArray()}</li>
 *     </ul>
 * </ul>
 */
public class LightDevice extends GWHardwareDevice implements ILightDevice {

    /**
     * Tag for the missing-bridge log in getBridge.
     */
    private static final String TAG = "AGWLightDevice";

    public LightDevice(JSONObject configuration, IGWDevice parent, GatewareManagerInterface gatewareManager) {
        super(configuration, parent, gatewareManager);
    }

    /**
     * The superclass takes extraData second, before parent, which differs from this constructor's
     * parameter order. LightModule uses this form when it has extra data.
     */
    public LightDevice(JSONObject configuration, IGWDevice parent, GatewareManagerInterface gatewareManager, JSONObject extraData) {
        super(configuration,extraData, parent, gatewareManager);
    }

    /**
     * Tests the IColourRGBResource interface, while setColor and getColor match the
     * ColourRGBResource class. So this can return true for a resource those methods do not use.
     */
    @Override
    public synchronized boolean supportColorRGB() {
        for (IGWResource resource:getResourceList().values()) {
            if (resource instanceof IColourRGBResource) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same split: ITemperatureResource here, TemperatureResource in setTemperature and
     * getTemperature.
     */
    @Override
    public synchronized boolean supportTemperature() {
        for (IGWResource resource:getResourceList().values()) {
            if (resource instanceof ITemperatureResource) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks IColorAnimationResource, while both animation setters look for the
     * ColorAnimationResource class.
     */
    @Override
    public synchronized boolean supportColorAnimation() {
        for (IGWResource resource:getResourceList().values()) {
            if (resource instanceof IColorAnimationResource) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks for a resource that is itself an IBridgeDevice. Returns null and logs the device name
     * when none is found, so callers need a null check.
     */
    @Override
    public synchronized IBridgeDevice getBridge() {
        IBridgeDevice bridge = null;
        for (IGWResource resource:getResourceList().values()) {
            // no encapsulation in case of light not wrapped, but a light can't be bridge ?
            if (resource instanceof IBridgeDevice) {
                bridge = (IBridgeDevice) resource;
                break;
            }
        }
        if (bridge == null) {
            Log.e(TAG, "Get bridge on " + getName() + ": unable to find bridge resource");
        }
        return bridge;
    }

    /**
     * Unlike the other commands, this uses the inherited switchBinaryResource field instead of
     * scanning the list, so it depends on that field being set. A null field sends 10004 to the
     * listener.
     */
    @Override
    public synchronized void powerOn(GWListener listener) {
        if (switchBinaryResource != null) {
            switchBinaryResource.powerOn(listener);
        } else {
            listener.onError(10004, "powerOn, resource SwitchBinaryResource not found");
        }
    }

    @Override
    public synchronized void powerOff(GWListener listener) {
        if (switchBinaryResource != null) {
            switchBinaryResource.powerOff(listener);
        } else {
            listener.onError(10004, "powerOff, resource SwitchBinaryResource not found");
        }
    }

    /**
     * Reads power from the first SwitchBinaryResource in the list, not from the field that powerOn
     * and powerOff use. With no such resource it reports Off rather than an unknown state.
     */
    @Override
    public synchronized SwitchBinaryState getPowerState() {
        SwitchBinaryState powerState = SwitchBinaryState.Off;
        for (IGWResource resource:getResourceList().values()) {
            if (resource instanceof SwitchBinaryResource) {
                powerState = ((SwitchBinaryResource)resource).getState();
                break;
            }
        }
        return powerState;
    }

    /**
     * argb is passed on unchanged; any packing or alpha handling is left to the resource.
     */
    @Override
    public synchronized void setColor(int argb, GWListener listener) {
        boolean found = false;
        for (IGWResource resource:getResourceList().values()) {
            if (resource instanceof ColourRGBResource) {
                found = true;
                ((ColourRGBResource)resource).setColor(argb, listener);
                break;
            }
        }
        if (!found) {
            listener.onError(10004, "setColor, resource ColourRGBResource not found");
        }
    }

    /**
     * colors, nbLoop and timeMs go straight to the resource with no length or range check here.
     */
    @Override
    public synchronized void setColorAnimation(int[] colors, int nbLoop, int timeMs, GWListener listener) {
        boolean found = false;
        for (IGWResource resource:getResourceList().values()) {
            if (resource instanceof ColorAnimationResource) {
                found = true;
                ((ColorAnimationResource)resource).setColorAnimation(colors, nbLoop, timeMs, listener);
                break;
            }
        }
        if (!found) {
            listener.onError(10004, "setColorAnimation, resource ColorAnimationResource not found");
        }
    }

    /**
     * Shares the ColorAnimationResource lookup with setColorAnimation but calls its Wi-Fi light
     * variant with the three timing values.
     */
    @Override
    public synchronized void setColorAnimationWifiLight(int sleepMs, int delayMs, int elapsedMs, GWListener listener) {
        boolean found = false;
        for (IGWResource resource:getResourceList().values()) {
            if (resource instanceof ColorAnimationResource) {
                found = true;
                ((ColorAnimationResource)resource).setColorAnimationWifiLight(sleepMs, delayMs, elapsedMs, listener);
                break;
            }
        }
        if (!found) {
            listener.onError(10004, "setColorAnimationWifiLight, resource ColorAnimationResource not found");
        }
    }


    /**
     * Returns 0xffff0000 when no ColourRGBResource is present, so the value alone does not show
     * whether a real colour was read. Check supportColorRGB first.
     */
    @Override
    public synchronized int getColor() {
        int argb = 0xffff0000;
        for (IGWResource resource:getResourceList().values()) {
            if (resource instanceof ColourRGBResource) {
                argb = ((ColourRGBResource)resource).getColor();
                break;
            }
        }
        return argb;
    }

    /**
     * brightness is not range-checked here; the resource decides which values it accepts.
     */
    @Override
    public synchronized void setBrightness(int brightness, GWListener listener) {
        boolean found = false;
        for (IGWResource resource:getResourceList().values()) {
            if (resource instanceof BrightnessResource) {
                found = true;
                ((BrightnessResource)resource).setBrightness(brightness, listener);
                break;
            }
        }
        if (!found) {
            listener.onError(10004, "setBrightness, resource BrightnessResource not found");
        }
    }

    /**
     * Defaults to 100 when there is no BrightnessResource.
     */
    @Override
    public synchronized int getBrightness() {
        int brightness = 100;
        for (IGWResource resource:getResourceList().values()) {
            if (resource instanceof BrightnessResource) {
                brightness = ((BrightnessResource)resource).getBrightness();
                break;
            }
        }
        return brightness;
    }

    @Override
    public synchronized void setTemperature(int level, GWListener listener) {
        boolean found = false;
        for (IGWResource resource:getResourceList().values()) {
            if (resource instanceof TemperatureResource) {
                found = true;
                ((TemperatureResource)resource).setTemperature(level, listener);
                break;
            }
        }
        if (!found) {
            listener.onError(10004, "setTemperature, resource TemperatureResource not found");
        }
    }

    /**
     * Also defaults to 100 without a TemperatureResource, the same value as getBrightness, so a
     * result of 100 can mean either "absent" or a real reading.
     */
    @Override
    public synchronized int getTemperature() {
        int level = 100;
        for (IGWResource resource:getResourceList().values()) {
            if (resource instanceof TemperatureResource) {
                level = ((TemperatureResource)resource).getTemperature();
                break;
            }
        }
        return level;
    }

    /**
     * ColorMode.Unknown marks a missing ColorModeResource. This class has no support check for it,
     * so this default is the only signal.
     */
    @Override
    public synchronized ColorMode getColorMode() {
        ColorMode colorMode = ColorMode.Unknown;
        for (IGWResource resource:getResourceList().values()) {
            if (resource instanceof ColorModeResource) {
                colorMode = ((ColorModeResource)resource).getColorMode();
                break;
            }
        }
        return colorMode;
    }

    /**
     * presetIndex is passed through without validation.
     */
    @Override
    public synchronized void storePreset(int presetIndex, GWListener listener) {
        boolean found = false;
        for (IGWResource resource:getResourceList().values()) {
            if (resource instanceof PresetResource) {
                found = true;
                ((PresetResource)resource).storePreset(presetIndex, listener);
                break;
            }
        }
        if (!found) {
            listener.onError(10004, "storePreset, resource PresetResource not found");
        }
    }

    /**
     * Restores through the same first PresetResource that storePreset writes to.
     */
    @Override
    public synchronized void restorePreset(int presetIndex, GWListener listener) {
        boolean found = false;
        for (IGWResource resource:getResourceList().values()) {
            if (resource instanceof PresetResource) {
                found = true;
                ((PresetResource)resource).restorePreset(presetIndex, listener);
                break;
            }
        }
        if (!found) {
            listener.onError(10004, "restorePreset, resource PresetResource not found");
        }
    }


    /**
     * Forwards id, state and scheduleData unchanged to the first SchedulesResource.
     */
    @Override
    public synchronized void setSchedule(String id, boolean state, JSONObject scheduleData, GWListener listener) {
        boolean found = false;
        for (IGWResource resource:getResourceList().values()) {
            if (resource instanceof SchedulesResource) {
                found = true;
                ((SchedulesResource)resource).setSchedule(id, state, scheduleData, listener);
                break;
            }
        }
        if (!found) {
            listener.onError(10004, "setSchedule(), resource SchedulesResource not found");
        }
    }

    /**
     * Returns null when there is no SchedulesResource, and otherwise whatever that resource
     * returns for id, so null alone does not tell the two cases apart.
     */
    @Override
    public synchronized JSONObject getSchedule(String id) {
        JSONObject schedule = null;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof SchedulesResource) {
                schedule = ((SchedulesResource)resource).getSchedule(id);
                break;
            }
        }
        return schedule;
    }

    /**
     * Same presence test as the other support methods, written with a flag instead of an early
     * return.
     */
    @Override
    public synchronized boolean supportSchedules(){
        boolean supported = false;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof SchedulesResource) {
                supported = true;
                break;
            }
        }
        return supported;
    }

    /**
     * Gives null, not an empty array, when there is no SchedulesResource, so callers must check
     * before iterating.
     */
    @Override
    public synchronized JSONArray getSchedulesArray() {
        JSONArray array = null;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof SchedulesResource) {
                array = ((SchedulesResource)resource).getSchedulesArray();
                break;
            }
        }
        return array;
    }

    /**
     * Defers entirely to the superclass, so resource handling for a light is the same as for any
     * hardware device.
     */
    @Override
    protected void handleResource(IGWResource resource) {
        super.handleResource(resource);
    }
}
