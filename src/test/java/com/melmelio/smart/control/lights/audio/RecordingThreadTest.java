package com.melmelio.smart.control.lights.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecordingThreadTest {

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    /**
     * The disco screen turns (gain - minGain) / (maxGain - minGain) into the hue, 0 to 360. Square
     * waves of amplitude 232 and 16384 are -43 dB and -6 dB.
     */
    @Test
    public void levelRunsFromSilenceToTheLoudestBufferHeard() throws Exception {
        final short[][] buffers = {square(232), square(16384), square(232), new short[4410]};
        final AtomicInteger next = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                int i = next.getAndIncrement();
                if (i >= buffers.length) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    return 0;
                }
                int count = Math.min(sizeInShorts, buffers[i].length);
                System.arraycopy(buffers[i], 0, audioData, offsetInShorts, count);
                return count;
            }
        });

        final List<Double> levels = Collections.synchronizedList(new ArrayList<Double>());
        final CountDownLatch latch = new CountDownLatch(buffers.length);
        RecordingThread thread = new RecordingThread(new AudioListener() {
            @Override
            public void updateAudioData(short[] buffer, double gain, double minGain, double maxGain) {
                levels.add((gain - minGain) / (maxGain - minGain));
                latch.countDown();
            }
        });
        thread.start();
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        thread.stopRunning();
        thread.join(5000);

        // Quiet, against the starting top of -30 dB: 27 / 40.
        assertEquals(27 / 40.0, levels.get(0), 0.01);
        // The loudest buffer so far is the top of the range.
        assertEquals(1.0, levels.get(1), 1e-9);
        // The same quiet buffer now sits lower: 27 / 64.
        assertEquals(27 / 64.0, levels.get(2), 0.01);
        // Silence is the bottom.
        assertEquals(0.0, levels.get(3), 1e-9);
    }

    private static short[] square(int amplitude) {
        short[] samples = new short[4410];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) ((i / 50) % 2 == 0 ? amplitude : -amplitude);
        }
        return samples;
    }
}
