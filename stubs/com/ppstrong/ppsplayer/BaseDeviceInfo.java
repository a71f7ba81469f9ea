package com.ppstrong.ppsplayer;

/**
 * Stand-in for the camera player's description of a camera found on the local network.
 */
public class BaseDeviceInfo {

    private String snNum;

    public String getSnNum() {
        return snNum;
    }

    public void setSnNum(String snNum) {
        this.snNum = snNum;
    }
}
