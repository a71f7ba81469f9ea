/*
 * Describes the Z3Sns-D Zigbee door sensor as a specialization of SensorDoor. It adjusts the
 * inherited flags and adds one extra property key. New Device objects carry MODEL_NAME, and
 * control goes through a GatewareController rather than the superclass's choice.
 */
package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.model.Device;

public class Z3DoorSensor extends SensorDoor
{
	public static final String MODEL_NAME = "Z3Sns-D";
	
	public Z3DoorSensor()
	{
		// These assignments run after the SensorDoor constructor, so they override whatever it
		// set. The key pts is appended after any keys it added.
		isBluefiDevice = false;
		isZ3Device = true;
		properties.add("pts");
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
		// Overrides the superclass controller choice with a new GatewareController for each call.
		return new GatewareController(device);
	}

	@Override
	public int getIconResource()
	{
		return R.mipmap.ic_dio_door_sensor;
	}

	@Override
	public int getCoverResource()
	{
		return R.drawable.cover_dio_door_sensor;
	}

	@Override
	public String getCommercialName(Context context)
	{
		// The literal names ignore the Context, so they are not localized.
		return "Zigbee";
	}

	@Override
	public String getFriendlyName(Context context)
	{
		return "Zigbee Door Sensor";
	}

	@Override
	public String getModelName()
	{
		return MODEL_NAME;
	}
	
}
