/*
 * Describes the DIOBELL-B02 doorbell in the same way as DioBell_B01, differing only in names, icon
 * and cover resources, and TP code. Its constructor runs after FenrofenDescriptor's, so the added
 * properties and flags sit on top of the base set.
 */
package com.melmelio.core.model.devices.camera;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.FenrofenController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.FenrofenDescriptor;

public class DioBell_B02 extends FenrofenDescriptor {
	public final static String MODEL_NAME = "DIOBELL-B02";
	public final static String L4HDeviceType = "L4HCamera";
    public final static String FRIENDLY_NAME = "DIOBELL-B02";

	public DioBell_B02() {
		properties.add("has_door_bell");
		properties.add("has_433_ability");
		rulesSupported = true;
		mIsDoorbell = true;

		properties.add("battery_level");
	}

	@Override
	public int getIconResource() { return R.mipmap.ic_diobell_b02; }

	@Override
	public int getCoverResource() { return R.drawable.cover_diobell_b02; }

	/**
	 * Returns null rather than building a Device, so callers get no instance from this descriptor.
	 */
	@Override
	public Device getNewDevice() { return null; }

	@Override
	public DeviceController openController(Device device) {
		return new FenrofenController(device);
	}

    @Override
    public String getModelName() { return MODEL_NAME; }

    @Override
    public String getL4HDeviceType() { return L4HDeviceType; }

    @Override
    public String getFriendlyName() { return FRIENDLY_NAME; }

    /**
     * The Context is unused; this gives the same constant as getFriendlyName().
     */
    @Override
    public String getFriendlyName(Context context) { return FRIENDLY_NAME; }

    @Override
    public String getCommercialName(Context context) { return context.getString(R.string.doorbell_wifi); }

    private static final String TP_VALUE = "700000018";

    @Override
    public String[] getTPValue() {
        // A fresh single-entry array is returned on every call.
        return new String[]{ TP_VALUE };
    }
}
