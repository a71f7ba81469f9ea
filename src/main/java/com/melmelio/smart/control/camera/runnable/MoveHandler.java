package com.melmelio.smart.control.camera.runnable;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Runs camera move commands one after the other on a background thread, so a slow command never
 * blocks the touch handling. A move still waiting is not queued twice, while every stop is queued,
 * so a release always ends the movement after the moves before it.
 */
public class MoveHandler extends Handler {

    /**
     * All handlers share one thread, started with the first one and kept for the process.
     */
    private static HandlerThread sThread;

    private MoveHandler(Looper looper) {
        super(looper);
    }

    public static synchronized MoveHandler newMoveHandler() {
        if (sThread == null) {
            sThread = new HandlerThread(MoveHandler.class.getSimpleName());
            sThread.start();
        }
        return new MoveHandler(sThread.getLooper());
    }

    public void addRunnable(MoveRunnable runnable) {
        if (runnable.isMove()) {
            removeCallbacks(runnable);
        }
        post(runnable);
    }
}
