/*
 * Describes the Z3SMPGeneric Zigbee plug. The constructor registers two properties and marks the
 * descriptor as a gateway-connected Zigbee actuator. New Device objects are stamped with
 * MODEL_NAME, the same value reported as the model name, and each is driven through a
 * GatewareController. The names are fixed literals rather than resources.
 */
package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.model.Device;

public class Z3Plug extends DeviceDescriptor
{
	public static final String MODEL_NAME = "Z3SMPGeneric";
	
	public Z3Plug()
	{
		// Keys are added before the flags are set. The order is irrelevant here because the two
		// steps touch separate inherited fields.
		properties.add("power_state");
		properties.add("plug_power_control");
		isGatewareDevice = true;
		isZ3Device = true;
		isActuator = true;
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
		// Each call returns a fresh GatewareController for the given Device.
		return new GatewareController(device);
	}

	@Override
	public int getIconResource()
	{
		// The icon comes from mipmap resources, while the cover comes from drawables.
		return R.mipmap.ic_dio_plug_nano;
	}

	@Override
	public int getCoverResource()
	{
		return R.drawable.cover_dio_plug_nano;
	}

	@Override
	public String getCommercialName(Context context)
	{
		// Returns a literal and ignores the Context, so the text stays in English in every locale.
		return "Zigbee";
	}

	@Override
	public String getFriendlyName(Context context)
	{
		return "Zigbee Plug";
	}

	@Override
	public String getModelName()
	{
		return MODEL_NAME;
	}
	
}
