package com.melmelio.gateware.resource;

/**
 * Anything a device holds in its resource list: a resource, or a device linked to it (the
 * children of a bridge, the bridge of a light).
 */
public interface IGWResource {

    /**
     * @return the href the framework knows the resource by
     */
    String getHref();

    /**
     * @return the resource type ("rt"), e.g. "oic.r.switch.binary"
     */
    String getResourceType();
}
