/*
 * Describes a mesh remote-control model. The constructor raises the inherited isRCU flag, clears
 * mesh entry-point eligibility and adds three mesh capability keys. Names come from Android string
 * resources, and devices of this model are opened through a new MeshController each time.
 */
package com.melmelio.core.model.devices.mesh_misc;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshDevice;

public class ERCUm extends MeshDevice {
	public static final String MODEL_NAME = "ERCUm";
	/**
	 * Product id bytes. getProductId returns this one shared array.
	 */
	public static final byte[] PRODUCT_ID = new byte[] { 0x00, 0x28 };

	@Override
	public byte[] getProductId() {
		return PRODUCT_ID;
	}

	public ERCUm() {
		isRCU = true;
		isElligibleForMeshEntryPoint = false;
		properties.add("mesh_network");
		properties.add("mesh_groups");
		properties.add("mesh_ota");
	}

	@Override
	public String getFriendlyName(Context context) {
		return context.getString(R.string.commercial_name_ercu_m);
	}

	@Override
	public String getCommercialName(Context context) {
		return context.getString(R.string.friendly_name_ercu_m);
	}

	@Override
	public DeviceController openController(Device device) {
		return new MeshController(device);
	}

	@Override
	public int getIconResource() {
		return R.drawable.ic_rcu;
	}

	@Override
	public int getCoverResource() {
		return R.drawable.cover_smart_rcu;
	}

	@Override
	public String getModelName() {
		return MODEL_NAME;
	}

	@Override
	public Device getNewDevice() {
		return null;
	}

}
