package com.melmelio.gateware.resource.speaker.channelmapping;

/**
 * <b>AGW Channel Mapping interface</b>.
 * 
 */
public interface IChannelMappingResource {
}
