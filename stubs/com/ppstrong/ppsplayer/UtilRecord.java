package com.ppstrong.ppsplayer;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Stand-in for the camera player's microphone recorder used while talking: while a talk runs (see
 * CameraPlayer), each recorder that has a listener records from the microphone (AudioRecord, 8 kHz
 * mono) on its own thread and hands the listener each buffer and its volume, 0 to 100.
 */
public class UtilRecord {

    /** What the recorder reports. */
    public interface OnRecordListener {
        void sound(short[] buffer, int length);

        void showWarning();

        void volume(int volume);

        void error(String error);
    }

    private static final int SAMPLE_RATE = 8000;
    private static final Set<UtilRecord> sRecorders = Collections.newSetFromMap(new WeakHashMap<>());

    private OnRecordListener mListener;
    private volatile Thread mThread;

    public void setOnRecordListener(OnRecordListener listener) {
        mListener = listener;
        sRecorders.add(this);
    }

    /** A talk starts or ends: the recorders record while it runs. */
    static void talk(boolean running) {
        for (UtilRecord recorder : sRecorders) {
            if (running && recorder.mThread == null) {
                recorder.mThread = new Thread(recorder::record, "UtilRecord");
                recorder.mThread.start();
            } else if (!running) {
                recorder.mThread = null;
            }
        }
    }

    private void record() {
        int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord microphone = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size);
        if (microphone.getState() != AudioRecord.STATE_INITIALIZED) {
            mThread = null;
            mListener.error("microphone unavailable");
            return;
        }
        microphone.startRecording();
        short[] buffer = new short[size / 2];
        while (mThread == Thread.currentThread()) {
            int read = microphone.read(buffer, 0, buffer.length);
            double power = 0;
            for (int i = 0; i < read; i++) {
                power += buffer[i] * (double) buffer[i];
            }
            if (read > 0) {
                mListener.sound(Arrays.copyOf(buffer, read), read);
                mListener.volume((int) Math.min(100, Math.sqrt(power / read) * 100 / Short.MAX_VALUE));
            }
            try {
                // The microphone hands over a buffer once it is full.
                Thread.sleep(Math.max(10, read * 1000L / SAMPLE_RATE));
            } catch (InterruptedException e) {
                break;
            }
        }
        microphone.stop();
        microphone.release();
    }
}
