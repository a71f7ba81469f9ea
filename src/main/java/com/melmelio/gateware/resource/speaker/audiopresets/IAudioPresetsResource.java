package com.melmelio.gateware.resource.speaker.audiopresets;

/**
 * <b>Audio Preset interface</b>.
 */
public interface IAudioPresetsResource {
}
