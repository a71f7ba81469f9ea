package com.ppstrong.ppsplayer;

/**
 * Stand-in for the camera player's listener told when a playback command has taken effect.
 */
public interface CameraPlayerVideoSeekListener {
    void onCameraPlayerVideoSeek();
}
