package com.melmelio.smart.control.lights.audio;

/**
 * Receives each microphone buffer read by RecordingThread, on the recording thread.
 */
public interface AudioListener {

    /**
     * @param buffer  the samples just read, 16-bit mono PCM
     * @param gain    level of the buffer in dB full scale, never below minGain
     * @param minGain lowest level reported, so (gain - minGain) / (maxGain - minGain) lies in 0..1
     * @param maxGain loudest level heard since recording started, always above minGain
     */
    void updateAudioData(short[] buffer, double gain, double minGain, double maxGain);
}
