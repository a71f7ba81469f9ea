package com.ppstrong.ppsplayer;

/**
 * Stand-in for the camera player's talk listener: microphone level, or an error when the
 * microphone cannot be used.
 */
public interface CameraPlayerRecordVolumeListener {
    void onCameraPlayerRecordvolume(int volume);

    void error(String error);
}
