/*
 * Describes the DIOCAM-RI01 camera by constant names, one TP code, and the ri02 icon and cover
 * resources, which DioCam_RI02 also returns. openController builds a separate FenrofenController
 * for each Device passed in and keeps no reference to it.
 */
package com.melmelio.core.model.devices.camera;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.FenrofenController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.FenrofenDescriptor;

/**
 * Plain camera descriptor. Only rules support is added to the properties inherited from
 * FenrofenDescriptor.
 */
public class DioCam_RI01 extends FenrofenDescriptor {
	public final static String MODEL_NAME = "DIOCAM-RI01";
	public final static String L4HDeviceType = "L4HCamera";
    public final static String FRIENDLY_NAME = "DIOCAM-RI01";

	public DioCam_RI01() {
		rulesSupported = true;
	}

	@Override
	public int getIconResource() { return R.mipmap.ic_diocam_ri02; }

	@Override
	public int getCoverResource() { return R.drawable.cover_diocam_ri02; }

	/**
	 * Returns null instead of creating a Device.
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

    @Override
    public String getFriendlyName(Context context) { return FRIENDLY_NAME; }

    /**
     * Needs a non-null Context; the label is the shared camera_wifi string, not FRIENDLY_NAME.
     */
    @Override
    public String getCommercialName(Context context) { return context.getString(R.string.camera_wifi); }

    private static final String TP_VALUE = "700000008";

    @Override
    public String[] getTPValue() {
        // Single-entry array, new on each call.
        return new String[]{ TP_VALUE };
    }
}
