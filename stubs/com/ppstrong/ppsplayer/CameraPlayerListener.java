package com.ppstrong.ppsplayer;

/**
 * Stand-in for the camera player's result listener: a JSON text on success, a JSON text with a
 * "code" on failure.
 */
public interface CameraPlayerListener {
    void PPSuccessHandler(String success);

    void PPFailureError(String error);
}
