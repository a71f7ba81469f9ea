package com.fenrofen.sdk.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the camera SDK's camera list of an account, sorted by kind: cameras, doorbells and
 * voice bells. The lists are the caller's to change.
 */
public class FenrofenDevice {

    private final List<CameraInfo> ipcs = new ArrayList<>();
    private final List<CameraInfo> bells = new ArrayList<>();
    private final List<CameraInfo> voiceBells = new ArrayList<>();

    /** Sorts the camera by its type id (4 doorbell, 6 voice bell, any other a camera). */
    public void add(CameraInfo info) {
        (info.getDevTypeID() == 4 ? bells : info.getDevTypeID() == 6 ? voiceBells : ipcs).add(info);
    }

    public List<CameraInfo> getIpcs() {
        return ipcs;
    }

    public List<CameraInfo> getBells() {
        return bells;
    }

    public List<CameraInfo> getVoiceBells() {
        return voiceBells;
    }
}
