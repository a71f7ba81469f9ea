/*
 * Controls a fan through a speed seek bar, a button that toggles it on and off, and a turn-on
 * timer and a turn-off timer. After connecting it reads the speed and both timer delays; onRead
 * updates the views and, while a timer is active, posts a re-read on mHandler for when the delay
 * ends, and onDestroyView clears those posts. User actions write to every controller from
 * getControllers, and timer changes are read back at once so onRead refreshes the labels.
 * setAnimation keeps mLastSpeed and mFanIsOff in step with the seek bar and spins the button with
 * a period chosen from the speed.
 */
package com.melmelio.smart.control.lights;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.util.DateUtils;
import com.melmelio.core.util.MathUtils;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;

import java.util.List;

/**
 * Diffuser Component
 */
public class DiffuserFragment extends DeviceControlFragment implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    /**
     * Rotation periods in milliseconds, passed to MathUtils.progressToValue as its two ends when
     * the speed sets the animation duration.
     */
    private static final int ANIM_DURATION_SLOW = 4000;
    private static final int ANIM_DURATION_FAST = 1000;

    private TextView    mTimerOnTextView;
    private TextView    mTimerOffTextView;
    private SeekBar     mSpeed;
    private ImageButton mImageButton;
    private ImageButton mTimerOnClear;
    private ImageButton    mTimerOffClear;
    private View        mTimerOnDelay;
    private View        mTimerOffDelay;
    /**
     * Last known speed; the toggle button keeps it while the fan is off so it can turn the fan
     * back on at that speed.
     */
    private int         mLastSpeed = 0;
    private RotateAnimation mAnimation;
    /**
     * True when the speed is 0 or below; the toggle button reads it to decide whether to stop or
     * start the fan.
     */
    private boolean     mFanIsOff = true;
    private final Handler mHandler = new Handler();
    /**
     * Start speed that the turn-on timer applies, taken from the device's second value and used to
     * preset the picker's seek bar.
     */
    private int mStartSpeed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_diffuser, container, false);

        mImageButton      = (ImageButton) view.findViewById(R.id.image_button);

        mSpeed            = (SeekBar)     view.findViewById(R.id.speed);
        mTimerOffTextView = (TextView)    view.findViewById(R.id.timer_off_text_view);
        mTimerOnTextView  = (TextView)    view.findViewById(R.id.timer_on_text_view);
        mTimerOffClear    = (ImageButton) view.findViewById(R.id.timer_off_clear);
        mTimerOnClear     = (ImageButton) view.findViewById(R.id.timer_on_clear);
        mTimerOffDelay    = view.findViewById(R.id.timer_off_delay);
        mTimerOnDelay     = view.findViewById(R.id.timer_on_delay);

        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Listeners are attached here, after the views exist.
        mImageButton     .setOnClickListener(this);
        mSpeed           .setOnSeekBarChangeListener(this);
        mTimerOffClear   .setOnClickListener(this);
        mTimerOnClear    .setOnClickListener(this);
        mTimerOffDelay   .setOnClickListener(this);
        mTimerOnDelay    .setOnClickListener(this);

        // The clear buttons stay disabled until a read reports an active timer.
        mTimerOnClear.setEnabled(false);
        mTimerOffClear.setEnabled(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing pending re-reads stops timer callbacks from running after the views are gone.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}



    @Override
    public void onConnected(DeviceController controller) {
        super.onConnected(controller);
        controller.read("fan_speed");
        controller.read("fan_timer_on_delay");
        controller.read("fan_timer_off_delay");
    }

    @Override
    public void onRead(DeviceController device, String path, Object... values) {
        super.onRead(device, path, values);

        if ("fan_speed".equals(path)) {
            // The reply's first value must be an Integer, or the cast throws.
            mLastSpeed = (Integer) values[0];
            mSpeed.setProgress(mLastSpeed);
            mFanIsOff = mLastSpeed <=0;
        } else if ("fan_timer_on_delay".equals(path)) {
            int timerDelay = (Integer) values[0];
            // The turn-on timer reply carries two values: the delay and the start speed.
            mStartSpeed = (Integer) values[1];
            if (timerDelay > 0) {
                // The delay is in milliseconds and is shown as a clock time; with the time now
                // 14:10 and a delay of 1800000, the label reads 14:40.
                mTimerOnTextView.setText(DateUtils.format("HH:mm", System.currentTimeMillis() + timerDelay));
                mTimerOnClear.setEnabled(true);
                // When the delay ends the timer is read again; a reply of zero then shows it as
                // disabled and asks for the speed again.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        read("fan_timer_on_delay");
                    }
                }, timerDelay);
            } else {
                mTimerOnTextView.setText(R.string.disabled);
                mTimerOnClear.setEnabled(false);
                // Once the timer is off, the speed is read again because it may have changed.
                read("fan_speed");
            }
        } else if ("fan_timer_off_delay".equals(path)) {
            int timerDelay = (Integer) values[0];
            if (timerDelay > 0) {
                mTimerOffTextView.setText(DateUtils.format("HH:mm", System.currentTimeMillis() + timerDelay));
                mTimerOffClear.setEnabled(true);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        read("fan_timer_off_delay");
                    }
                }, timerDelay);
            } else {
                mTimerOffTextView.setText(R.string.disabled);
                mTimerOffClear.setEnabled(false);
                read("fan_speed");
            }
        }
    }

    @Override
    public void onMtuChanged(int mtu, int status) {
        // not implemented
    }



    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar == mSpeed) {
            // The animation follows every progress change, including ones set from onRead, but
            // only user changes that ViewUtils.canWriteProperty allows are written here.
            setAnimation(progress);
            if (fromUser && ViewUtils.canWriteProperty(seekBar)) {
                write("fan_speed", progress);
            }
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar == mSpeed) {
            // Releasing the thumb always writes the final value, even where onProgressChanged
            // skipped writes during the drag.
            write("fan_speed", mSpeed.getProgress());
        }
    }



    @Override
    public void onClick(View view) {
        if (view == mImageButton) {
            int speed;

            if (!mFanIsOff) {
                speed = mLastSpeed;

                // keep the last speed so the fan can be turned back on at the same speed
                mSpeed.setProgress(0);
                // setProgress(0) has just run setAnimation(0), which set mLastSpeed to 0, so the
                // saved speed is put back here.
                mLastSpeed = speed;
                speed = 0;
            } else {
                // Turning on with no remembered speed uses 50.
                speed = mLastSpeed != 0 ? mLastSpeed : 50;
                mSpeed.setProgress(speed);
            }

            write("fan_speed", speed);

        } else if (view == mTimerOffClear) {
            // Writing a delay of 0 clears the timer, and the read-back makes onRead show it as
            // disabled.
            write("fan_timer_off_delay", 0);
            read ("fan_timer_off_delay");

        } else if (view == mTimerOnClear) {
            // The turn-on timer takes both a delay and a start speed, so clearing it writes zero
            // for both.
            write("fan_timer_on_delay", 0, 0);
            read ("fan_timer_on_delay");

        } else if (view == mTimerOffDelay) {
            String text = mTimerOffTextView.getText().toString();

            int colonIndex = text.indexOf(":");
            // The current label is parsed to preset the picker; text without a colon, such as the
            // disabled label, gives -1 for hour and minute.
            int hour   = colonIndex != -1 ? Integer.parseInt(text.substring(0, colonIndex))     : -1;
            int minute = colonIndex != -1 ? Integer.parseInt(text.substring(colonIndex + 1)) : -1;

            TimePickerDialog dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePickerDialog dialog, int hour, int minute) {
                    // DateUtils.delay turns the picked clock time into a delay, which is narrowed
                    // to int before it is sent.
                    int timerDelay = (int) DateUtils.delay(hour, minute);
                    write("fan_timer_off_delay", timerDelay);
                    read ("fan_timer_off_delay");
                }
            }, hour, minute);

            // The turn-off timer needs no start speed, so the picker's text and seek bar are
            // hidden.
            dialog.getTextView().setVisibility(View.GONE);
            dialog.getSeekBar () .setVisibility(View.GONE);

            dialog.show();

        } else if (view == mTimerOnDelay) {
            String text = mTimerOnTextView.getText().toString();

            int colonIndex = text.indexOf(":");
            int hour   = colonIndex != -1 ? Integer.parseInt(text.substring(0, colonIndex))     : -1;
            int minute = colonIndex != -1 ? Integer.parseInt(text.substring(colonIndex + 1)) : -1;

            TimePickerDialog dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePickerDialog dialog, int hour, int minute) {
                    int timerDelay = (int) DateUtils.delay(hour, minute);
                    // The start speed comes from the picker's seek bar and is written together
                    // with the delay.
                    int startSpeed = dialog.getSeekBar().getProgress();
                    write("fan_timer_on_delay", timerDelay, startSpeed);
                    read ("fan_timer_on_delay");
                }
            }, hour, minute);


            // With no timer set, the picker starts from the last speed or 50; otherwise it uses
            // the start speed the device reported.
            if(colonIndex == -1){
                int startSpeed = mLastSpeed != 0 ? mLastSpeed : 50;
                mStartSpeed = startSpeed;
            }

            dialog.getSeekBar().setProgress(mStartSpeed);
            dialog.getTextView().setText(R.string.start_speed);
            dialog.show();
        }
    }



    /**
     * Sends the value to every current controller; an empty list writes nothing.
     */
    private void write(String path, Object... values) {
        List<DeviceController> devices = getControllers();
        for (DeviceController device : devices) {
            device.write(path, values);
        }
    }

    private void read(String path) {
        List<DeviceController> devices = getControllers();
        for (DeviceController device : devices) {
            device.read(path);
        }
    }


    /**
     * On the first positive speed this builds an endless linear rotation about the button's
     * centre; after that it only changes the duration. A speed of 0 or below clears the animation
     * and marks the fan off.
     */
    private void setAnimation(int speed) {
        mLastSpeed = speed;
        if (speed > 0) {
            mFanIsOff = false;
            if (mAnimation == null) {
                mAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                mAnimation.setInterpolator(new LinearInterpolator());
                mAnimation.setRepeatCount(Animation.INFINITE);
                mAnimation.setDuration(MathUtils.progressToValue(speed, ANIM_DURATION_SLOW, ANIM_DURATION_FAST));
                mImageButton.startAnimation(mAnimation);
            } else {
                mAnimation.setDuration(MathUtils.progressToValue(speed, ANIM_DURATION_SLOW, ANIM_DURATION_FAST));
            }
        } else {
            mFanIsOff = true;
            mImageButton.setAnimation(null);
            mAnimation = null;
        }
    }

}
