/*
 * Describes one mesh sensor model. The constructor sets inherited flags and capability keys, the
 * getters map names and images to Android resources, and devices of this model get a
 * MeshController. getNewDevice and getModelName share MODEL_NAME, which ties a created Device to
 * this descriptor.
 */
package com.melmelio.core.model.devices.mesh_misc;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshDevice;

public class EPIRm extends MeshDevice {
	public static final String MODEL_NAME = "EPIRm";
	/**
	 * Two-byte product id. getProductId returns this same array on every call rather than a copy.
	 */
	public static final byte[] PRODUCT_ID = new byte[] { 0x00, 0x58 };

	public EPIRm() {
		isSensor = true;
		isElligibleForMeshEntryPoint = false;
		properties.add("mesh_network");
		properties.add("mesh_groups");
		properties.add("mesh_ota");
		properties.add("pir_settings");
		properties.add("pir_current_luminosity");
	}

	@Override
	public String getFriendlyName(Context context) {
		return context.getString(R.string.eglo_pir);
	}

	@Override
	public String getCommercialName(Context context) {
		return context.getString(R.string.eglo_pir);
	}

	@Override
	public int getIconResource() {
		return R.mipmap.ic_eglo_pir;
	}

	@Override
	public int getCoverResource() {
		return R.drawable.cover_blem_pir_sensor;
	}

	@Override
	public DeviceController openController(Device device) {
		return new MeshController(device);
	}

	@Override
	public byte[] getProductId() {
		return PRODUCT_ID;
	}

	@Override
	public Device getNewDevice() {
		Device device = new Device();
		device.setModelName(MODEL_NAME);
		return device;
	}

	@Override
	public String getModelName() {
		return MODEL_NAME;
	}
}
