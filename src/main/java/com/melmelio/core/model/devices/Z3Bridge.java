/*
 * Describes the Z3BRgw Zigbee bridge. Each new Device is stamped with MODEL_NAME, which is also
 * the reported model name, and is controlled through a GatewareController. The names are fixed
 * English literals, and no properties are registered.
 */
package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.model.Device;

public class Z3Bridge extends DeviceDescriptor
{
	public static final String MODEL_NAME = "Z3BRgw";
	
	/**
	 * Sets only the two flags and adds no property keys, so the inherited list stays as the
	 * superclass leaves it.
	 */
	public Z3Bridge()
	{
		isGatewareDevice = true;
		doRequireInternetAccess = true;
	}
	
	@Override
	public Device getNewDevice()
	{
		Device device = new Device();
		device.setModelName(MODEL_NAME);
		return device;
	}

	@Override
	public DeviceController openController(Device device)
	{
		// A new GatewareController is created on each call.
		return new GatewareController(device);
	}

	@Override
	public int getIconResource()
	{
		return R.mipmap.ic_chacon_plug_bridge_fr;
	}

	@Override
	public int getCoverResource()
	{
		return R.drawable.cover_chacon_plug_bridge_fr;
	}

	@Override
	public String getCommercialName(Context context)
	{
		// Returns a literal and ignores the Context, so this text is not localized and a null
		// Context is harmless here.
		return "Zigbee";
	}

	@Override
	public String getFriendlyName(Context context)
	{
		return "Zigbee Bridge";
	}

	@Override
	public String getModelName()
	{
		return MODEL_NAME;
	}
	
}
