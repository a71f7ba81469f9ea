package com.melmelio.gateware.resource.device;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.IGWResource;

import java.util.Collection;
import java.util.Map;

import org.json.JSONObject;

/**
 * A device known to the gateware framework.
 */
public interface IGWDevice {

    /**
     * @return the device id, "provider_uuid" (e.g. "L4HActuator_1234")
     */
    String getID();

    /**
     * @return the href of the device; modules and the manager key their device maps by it
     */
    String getReference();

    String getName();

    /**
     * @return the provider that brought the device in, e.g. "L4HActuator", "BLELight"
     */
    String getProvider();

    boolean isReachable();

    /**
     * @return the device this one is reached through (e.g. its bridge), or null
     */
    IGWDevice getParentDevice();

    /**
     * @return the device state as last received
     */
    JSONObject getMessage();

    /**
     * @return the resources of the device, keyed by resource type (a second resource of a type
     * already present, and a linked device, is keyed by its href)
     */
    Map<String, IGWResource> getResourceList();

    /**
     * @return the resources of the device, same as getResourceList().values()
     */
    Collection<IGWResource> getResources();

    /**
     * @return the IP address of the route the device is reached by, or ""
     */
    String getIpAddress();

    /**
     * @return the route the device is reached by, e.g. "local", or ""
     */
    String getRoutePath();

    void setPTS(String pts, GWListener listener);
}
