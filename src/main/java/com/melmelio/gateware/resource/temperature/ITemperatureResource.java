package com.melmelio.gateware.resource.temperature;

import com.melmelio.gateware.resource.IGWResource;

/**
 * <b>White temperature interface</b>: a resource that sets the white temperature of a light.
 */
public interface ITemperatureResource extends IGWResource {
}
