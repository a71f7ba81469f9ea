/*
 * Keeps one process-wide record of the clicked alarm triplet and a has-video flag. Setting the
 * alarm to null also clears the flag.
 */
package com.melmelio.smart.control.camera.ui;

import com.melmelio.core.util.Triplet;

public class CameraViewController
{
    // General: ==============================

    private Triplet<String, String, String> mClickedAlarm;
    private boolean mHasVideo = false;

    public void setClickedAlarm(Triplet<String, String, String> time) {
        mClickedAlarm=time;
        if(time==null){
            mHasVideo=false;
        }
    }

    public Triplet<String, String, String> getClickedAlarm() {
        return mClickedAlarm;
    }

    public void setHasVideo(boolean video)
    {
        mHasVideo=video;
    }

    public boolean getHasVideo()
    {
        return mHasVideo;
    }

    // Instance: =============================

    private static CameraViewController mInstance;

    /**
     * Creation is synchronized so concurrent first calls share one instance; the getters and
     * setters are not synchronized.
     */
    public static synchronized CameraViewController getInstance()
    {
        if (mInstance == null)
            mInstance = new CameraViewController();

        return mInstance;
    }
}
