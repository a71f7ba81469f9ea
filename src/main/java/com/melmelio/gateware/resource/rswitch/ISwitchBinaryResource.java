package com.melmelio.gateware.resource.rswitch;

import com.melmelio.gateware.resource.IGWResource;

/**
 * <b>Binary switch interface</b>: a resource with an on/off value.
 */
public interface ISwitchBinaryResource extends IGWResource {
}
