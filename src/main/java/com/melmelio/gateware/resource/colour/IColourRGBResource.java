package com.melmelio.gateware.resource.colour;

import com.melmelio.gateware.resource.IGWResource;

/**
 * <b>RGB colour interface</b>: a resource that sets the colour of a light.
 */
public interface IColourRGBResource extends IGWResource {
}
