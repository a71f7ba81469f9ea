package com.melmelio.gateware.resource.device;

/**
 * A device found by discovery that tells where it can be reached (see UriResource).
 */
public interface IDiscoverableDevice extends IGWDevice {
}
