package com.fenrofen.sdk.bean;

/**
 * Stand-in for the camera SDK's SD card state as the player reads it from the camera. Status codes
 * as the app reads them: 0 no card, 1 card in use, 3 formatting. Sizes in MB.
 */
public class CameraSdCardInfo {

    private final int status;
    private final int total_space;
    private final int free_space;

    public CameraSdCardInfo(int status, int total_space, int free_space) {
        this.status = status;
        this.total_space = total_space;
        this.free_space = free_space;
    }

    public int getStatus() {
        return status;
    }

    public int getTotal_space() {
        return total_space;
    }

    public int getFree_space() {
        return free_space;
    }
}
