/*
 * Describes the DIOCAM-RI02 camera. The constructor sets rulesSupported on top of the base state,
 * the getters return constants or resource ids, and getTPValue reports the two TP codes that
 * belong to this model.
 */
package com.melmelio.core.model.devices.camera;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.FenrofenController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.FenrofenDescriptor;

public class DioCam_RI02 extends FenrofenDescriptor {
	public final static String MODEL_NAME = "DIOCAM-RI02";
	public final static String L4HDeviceType = "L4HCamera";
    public final static String FRIENDLY_NAME = "DIOCAM-RI02";

	public DioCam_RI02() {
		rulesSupported = true;
	}

	@Override
	public int getIconResource() { return R.mipmap.ic_diocam_ri02; }

	@Override
	public int getCoverResource() { return R.drawable.cover_diocam_ri02; }

	@Override
	public Device getNewDevice() { return null; }

	@Override
	public DeviceController openController(Device device) {
		// A new FenrofenController is built per call, and nothing is cached on the descriptor.
		return new FenrofenController(device);
	}

    @Override
    public String getModelName() { return MODEL_NAME; }

    @Override
    public String getL4HDeviceType() { return L4HDeviceType; }

    @Override
    public String getFriendlyName() { return FRIENDLY_NAME; }

    /**
     * Ignores the Context and returns FRIENDLY_NAME, the same as the no-argument overload.
     */
    @Override
    public String getFriendlyName(Context context) { return FRIENDLY_NAME; }

    @Override
    public String getCommercialName(Context context) { return context.getString(R.string.camera_wifi); }

    /**
     * Both codes identify this model, and getTPValue returns them in declaration order.
     */
    private static final String TP_VALUE_1 = "630040203";
    private static final String TP_VALUE_2 = "700000009";

    @Override
    public String[] getTPValue() {
        return new String[]{ TP_VALUE_1, TP_VALUE_2 };
    }
}
