/*
 * Maps a bounded double range onto a SeekBar's integer progress: the constructor clamps min, max
 * and step, then sets the bar's max to the number of steps, and getProgressValue and
 * getValueFromProgress convert between values and step counts.
 */
package com.melmelio.core.util;

import android.widget.SeekBar;

/**
 *  Custom Seek Bar
 */
public class SeekBarCustom {

    public static final int MIN_VALUE = 5;
    public static final int MAX_VALUE = 35;

    private SeekBar mSeekBar;
    private double mStep;
    private double mMin;
    private double mMax;

    public SeekBarCustom(double min, double max, double step, SeekBar seekBar) {

        if (min < MIN_VALUE) {
            min = MIN_VALUE;
        }

        if (step < 0) {
            step = 0.5;
        }

        if (max < min) {
            max = min;
        }

        if (max > MAX_VALUE) {
            max = MAX_VALUE;
        }

        mMin = min;
        mMax = max;
        mStep = step;
        mSeekBar = seekBar;

        // Truncates toward zero: min 5, max 35, step 0.5 gives 60 steps, so progress 60 maps back
        // to 35.
        int maxValueIncrement = (int) ((mMax - mMin) / mStep);

        seekBar.setMax(maxValueIncrement);
        mSeekBar.setSecondaryProgress(maxValueIncrement);
    }

    public int getProgressValue(double value) {

        int progressValue = (int) ((value - mMin) / mStep);

        return progressValue;
    }

    public double getValueFromProgress(int progressValue) {

        return mMin + progressValue * mStep;
    }

    public void setValue(int value) {

        mSeekBar.setProgress(value);
    }

}
