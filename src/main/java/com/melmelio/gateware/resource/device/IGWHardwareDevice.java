package com.melmelio.gateware.resource.device;

/**
 * A device that is a piece of hardware, with a model and a firmware.
 */
public interface IGWHardwareDevice extends IGWDevice {

    String getModelName();

    String getFirmwareVersion();
}
