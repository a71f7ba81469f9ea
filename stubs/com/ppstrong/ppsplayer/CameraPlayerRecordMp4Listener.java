package com.ppstrong.ppsplayer;

/**
 * Stand-in for the camera player's video recording listener: told when a recording ends because
 * its stream stopped (1 when the file was kept).
 */
public interface CameraPlayerRecordMp4Listener {
    void RecordMp4Interrupt(int saveSuccess);
}
