package com.ppstrong.ppsplayer;

/**
 * Stand-in for the camera player's listener told why a stream closed: 6 the camera fell asleep,
 * 7 it fell asleep by its schedule, 9 it woke up again, 10 the stream was already playing.
 */
public interface CameraPlayerVideoStopListener {
    void onCameraPlayerVideoClosed(int code);
}
