/*
 * Describes the DIOBELL-B01 doorbell. The constructor adjusts the property set and flags that
 * FenrofenDescriptor built, and the overrides return fixed names, resource ids and a TP code.
 * openController wraps the given Device in a new FenrofenController each time.
 */
package com.melmelio.core.model.devices.camera;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.FenrofenController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.FenrofenDescriptor;

public class DioBell_B01 extends FenrofenDescriptor {
    public final static String MODEL_NAME = "DIOBELL-B01";
    public final static String L4HDeviceType = "L4HCamera";
    public final static String FRIENDLY_NAME = "DIOBELL-B01";

    /**
     * This runs after the FenrofenDescriptor constructor, so these entries are added on top of
     * whatever properties the base already holds.
     */
    public DioBell_B01() {
	    properties.add("has_door_bell");
	    properties.add("has_433_ability");
	    rulesSupported = true;
	    // Base-class flag that marks this descriptor as a doorbell; only the two DioBell
	    // descriptors here set it.
	    mIsDoorbell = true;

	    properties.add("battery_level");
    }

    @Override
    public int getIconResource() { return R.mipmap.ic_diobell_b01; }

    @Override
    public int getCoverResource() { return R.drawable.cover_diobell_b01; }

    @Override
    public Device getNewDevice() { return null; }

    @Override
    public DeviceController openController(Device device) {
        return  new FenrofenController(device);
    }

    @Override
    public String getModelName() { return MODEL_NAME; }

    @Override
    public String getL4HDeviceType() { return L4HDeviceType; }

    @Override
    public String getFriendlyName() { return FRIENDLY_NAME; }

    @Override
    public String getFriendlyName(Context context) { return FRIENDLY_NAME; }

    /**
     * Needs a non-null Context to look up the string; the result is the shared doorbell label, not
     * the model name.
     */
    @Override
    public String getCommercialName(Context context) { return context.getString(R.string.doorbell_wifi); }

    private static final String TP_VALUE = "700000017";

    @Override
    public String[] getTPValue() {
        // Builds a new one-element array on each call, so callers may change it without affecting
        // later results.
        return new String[]{ TP_VALUE };
    }
}
