package com.melmelio.gateware.resource.colour;

import com.melmelio.gateware.resource.IGWResource;

/**
 * <b>Colour animation interface</b>: a resource that plays colour sequences on a light.
 */
public interface IColorAnimationResource extends IGWResource {
}
