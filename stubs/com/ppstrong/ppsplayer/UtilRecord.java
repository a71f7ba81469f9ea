package com.ppstrong.ppsplayer;

/**
 * Stand-in for the camera player's microphone recorder used while talking. This stand-in records
 * nothing; it only holds the listener.
 */
public class UtilRecord {

    /** What the recorder reports. */
    public interface OnRecordListener {
        void sound(short[] buffer, int length);

        void showWarning();

        void volume(int volume);

        void error(String error);
    }

    private OnRecordListener mListener;

    public void setOnRecordListener(OnRecordListener listener) {
        mListener = listener;
    }
}
