package com.melmelio.smart.control.lights.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import com.melmelio.smart.control.common.Log;

import java.util.Arrays;

/**
 * Reads the microphone while disco mode is on and reports the level of every buffer to the
 * listener, about ten times per second. The caller must hold the RECORD_AUDIO permission; without
 * it, or without a microphone, the thread ends at once and reports nothing.
 */
public class RecordingThread extends Thread {
    private static final String TAG = RecordingThread.class.getSimpleName();

    private static final int SAMPLE_RATE = 44100; // Hz
    /**
     * One read is a tenth of a second, so each light gets at most ten writes per second.
     */
    private static final int SAMPLES_PER_READ = SAMPLE_RATE / 10;

    /**
     * Bottom of the reported range, equal to the lowest noise filter of the disco screen. Quieter
     * buffers, silence included, are reported at this level.
     */
    public static final double MIN_GAIN = -70; // dB
    /**
     * Top of the range until a louder buffer is heard. The range then grows with the loudest
     * buffer, so loud music still spans the whole colour wheel without leaving 0..1.
     */
    public static final double INITIAL_MAX_GAIN = -30; // dB

    private volatile boolean mShouldContinue = true;
    private volatile AudioListener mListener;
    private double mMaxGain = INITIAL_MAX_GAIN;

    public RecordingThread(AudioListener listener) {
        super(TAG);
        mListener = listener;
    }

    /**
     * A null listener keeps the thread recording but drops the levels.
     */
    public void setAudioListener(AudioListener listener) {
        mListener = listener;
    }

    /**
     * The loop ends after the read in progress, and the microphone is then released.
     */
    public void stopRunning() {
        mShouldContinue = false;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // Room for two reads, in bytes, so the recorder does not overrun between reads.
        bufferSize = Math.max(bufferSize, SAMPLES_PER_READ * 2 * 2);

        AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        } catch (IllegalArgumentException | SecurityException e) {
            Log.e(TAG, e, "Audio record could not be created");
            return;
        }
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "Audio record could not be initialized");
            record.release();
            return;
        }

        short[] buffer = new short[SAMPLES_PER_READ];
        try {
            record.startRecording();
            while (mShouldContinue) {
                int read = record.read(buffer, 0, buffer.length);
                // A negative count is an error code, and the microphone is given up.
                if (read < 0) {
                    Log.e(TAG, "Audio record read failed: %d", read);
                    break;
                }
                if (read == 0) {
                    continue;
                }

                double gain = gainOf(buffer, read);
                mMaxGain = Math.max(mMaxGain, gain);

                AudioListener listener = mListener;
                if (listener != null && mShouldContinue) {
                    listener.updateAudioData(read == buffer.length ? buffer : Arrays.copyOf(buffer, read),
                            gain, MIN_GAIN, mMaxGain);
                }
            }
            record.stop();
        } catch (IllegalStateException e) {
            Log.e(TAG, e, "Audio record stopped");
        } finally {
            record.release();
        }
    }

    /**
     * Root mean square of the first length samples in dB full scale, never below MIN_GAIN. A full
     * scale square wave gives 0 dB, a full scale sine about -3 dB, and one at a hundredth of full
     * scale about -43 dB.
     */
    static double gainOf(short[] buffer, int length) {
        double sum = 0;
        for (int i = 0; i < length; i++) {
            sum += (double) buffer[i] * buffer[i];
        }
        double rms = Math.sqrt(sum / length);
        if (rms <= 0) {
            return MIN_GAIN;
        }
        return Math.max(MIN_GAIN, 20 * Math.log10(rms / 32768.0));
    }
}
