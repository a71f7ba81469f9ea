/*
 * Shows and edits two device timers, one that switches the light on and one that switches it off
 * after a delay, each with an optional fade duration. onConnected asks the device for the two
 * delays and two fade durations, and onRead either stores the result or turns it into a clock-time
 * label. A positive delay schedules a re-read on mHandler at its expiry, so the label refreshes
 * itself. Clicks on a label open a TimePickerDialog whose result is written to every controller
 * and then read back, so the screen only changes through onRead.
 */
package com.melmelio.smart.control.lights;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melmelio.core.DeviceController;
import com.melmelio.core.util.DateUtils;
import com.melmelio.core.util.MathUtils;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;

import java.util.Locale;

public class AlarmsLegacyFragment extends DeviceControlFragment implements View.OnClickListener {

    /**
     * A Handler built without a Looper uses the looper of the thread creating the fragment; its
     * pending re-reads are dropped in onDestroyView.
     */
    private final Handler mHandler = new Handler();

    private LinearLayout mDeviceView;
    private TextView mGroupView;
    private TextView mTimerOffTextView, mTimerOnTextView;
    private ImageButton mTimerOffClear, mTimerOnClear;
    private View mTimerOffDelay, mTimerOnDelay;

    /**
     * Fade durations in milliseconds as last read from the device; they seed the dialog seek bar
     * and stay 0 until a read arrives.
     */
    private int mTimerOnFadeDuration, mTimerOffFadeDuration;
    /**
     * True when any controlled device lists either fade property; it decides whether the dialogs
     * show the fade seek bar, and onTimeSet relies on that visibility.
     */
    private boolean mSupportTimerDuration;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_alarms, container, false);

        // Evaluated once per view creation from getControllers(), so devices added later do not
        // change it until the view is rebuilt.
        mSupportTimerDuration = support("timer_on_fade_duration") || support("timer_off_fade_duration");

        mDeviceView = ((LinearLayout) v.findViewById(R.id.device_view));
        mGroupView = ((TextView) v.findViewById(R.id.group_view));
        mTimerOffTextView = ((TextView) v.findViewById(R.id.timer_off_text_view));
        mTimerOnTextView = ((TextView) v.findViewById(R.id.timer_on_text_view));
        mTimerOffClear = ((ImageButton) v.findViewById(R.id.timer_off_clear));
        mTimerOnClear = ((ImageButton) v.findViewById(R.id.timer_on_clear));
        mTimerOffDelay = v.findViewById(R.id.timer_off_delay);
        mTimerOnDelay = v.findViewById(R.id.timer_on_delay);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A group gets only the group view and a single device gets only the device view; the two
        // are never visible together.
        if (getItem().isGroup()) {
            mDeviceView.setVisibility(View.GONE);
            mGroupView.setVisibility(View.VISIBLE);
        } else {
            mGroupView.setVisibility(View.GONE);
            mDeviceView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Listeners are attached here, after the view state is restored, and both clear buttons
        // start disabled until onRead sees a positive delay.
        mTimerOffClear.setOnClickListener(this);
        mTimerOnClear.setOnClickListener(this);
        mTimerOffDelay.setOnClickListener(this);
        mTimerOnDelay.setOnClickListener(this);

        mTimerOffClear.setEnabled(false);
        mTimerOnClear.setEnabled(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removes every pending re-read so a timer expiring after the view is gone cannot call
        // read or touch these views.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onConnected(@NonNull DeviceController controller) {
        super.onConnected(controller);

        // Each request is answered asynchronously through onRead with the property name and its
        // value.
        controller.read("timer_on_delay");
        controller.read("timer_off_delay");
        controller.read("timer_on_fade_duration");
        controller.read("timer_off_fade_duration");
    }

    /**
     * values[0] is cast straight to int, so each of the four properties must arrive as an Integer
     * in the first slot.
     */
    @Override
    public void onRead(@NonNull DeviceController controller, @NonNull final String property, Object... values) {
        super.onRead(controller, property, values);

        if ("timer_on_fade_duration".equals(property)) {
            mTimerOnFadeDuration = (int) values[0];
        } else if ("timer_off_fade_duration".equals(property)) {
            mTimerOffFadeDuration = (int) values[0];
        } else if ("timer_on_delay".equals(property)) {
            // The delay is in milliseconds: it is added to System.currentTimeMillis() and passed
            // to postDelayed, e.g. 90 000 shows the time 1 min 30 s from now.
            int delay = (int) values[0];
            if (delay > 0) {
                mTimerOnTextView.setText(DateUtils.format("HH:mm", System.currentTimeMillis() + delay));
                mTimerOnClear.setEnabled(true);
                // At expiry the delay is read again; once the device reports 0, the else branch
                // shows the disabled text.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        read("timer_on_delay");
                    }
                }, delay);
            } else {
                // Zero or negative means no timer; the clear button is disabled and power_state is
                // requested again from every controller.
                mTimerOnTextView.setText(R.string.disabled);
                mTimerOnClear.setEnabled(false);
                read("power_state");
            }
        } else if ("timer_off_delay".equals(property)) {
            int delay = (int) values[0];
            if (delay > 0) {
                mTimerOffTextView.setText(DateUtils.format("HH:mm", System.currentTimeMillis() + delay));
                mTimerOffClear.setEnabled(true);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        read("timer_off_delay");
                    }
                }, delay);
            } else {
                mTimerOffTextView.setText(R.string.disabled);
                mTimerOffClear.setEnabled(false);
                read("power_state");
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Clearing writes 0 and reads the delay back, so the label and button update through
        // onRead rather than directly.
        if (view == mTimerOffClear) {
            write("timer_off_delay", 0);
            read("timer_off_delay");
        } else if (view == mTimerOnClear) {
            write("timer_on_delay", 0);
            read("timer_on_delay");
        } else if (view == mTimerOffDelay) {
            // Recovers the hour and minute from the label, e.g. "07:45" gives sep 2, h 7 and m 45;
            // text without a colon, such as the disabled string, gives -1 for both.
            String time = mTimerOffTextView.getText().toString();
            int sep = time.indexOf(":");
            int h = sep != -1 ? Integer.parseInt(time.substring(0, sep)) : -1;
            int m = sep != -1 ? Integer.parseInt(time.substring(sep + 1)) : -1;

            TimePickerDialog dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePickerDialog dialog, int hour, int minute) {
                    // The delay is derived from the picked clock time and cast to int before being
                    // written.
                    int delay = (int) DateUtils.delay(hour, minute);
                    write("timer_off_delay", delay);
                    // The seek bar is visible only when mSupportTimerDuration is true, so the fade
                    // is written only to devices that advertise it.
                    if (dialog.getSeekBar().getVisibility() == View.VISIBLE) {
                        int progress = dialog.getSeekBar().getProgress();
                        write("timer_off_fade_duration", MathUtils.progressToValue(progress, 0, 600_000));
                    }
                    read("timer_off_delay");
                    read("timer_off_fade_duration");
                }
            }, h, m);

            if (mSupportTimerDuration) {
                final TextView textView = dialog.getTextView();
                dialog.getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The label uses bounds 0..600, i.e. seconds, shown as minutes and
                        // seconds; onTimeSet maps the same progress with bounds 0..600 000 for
                        // milliseconds.
                        progress = MathUtils.progressToValue(progress, 0, 600);
                        String text = getString(R.string.turn_off_duration);
                        textView.setText(String.format(Locale.getDefault(), text, progress / 60, progress % 60));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                // Seeds the seek bar from the stored milliseconds and sets the label directly,
                // e.g. 90 000 ms gives 90 s, shown as 1 and 30.
                int progress = MathUtils.valueToProgress(mTimerOffFadeDuration, 0, 600_000);
                dialog.getSeekBar().setProgress(progress);
                String text = getString(R.string.turn_off_duration);
                textView.setText(String.format(Locale.getDefault(), text, (mTimerOffFadeDuration / 1000) / 60, (mTimerOffFadeDuration / 1000) % 60));
            } else {
                // Without fade support, both the label and the seek bar are hidden, and onTimeSet
                // then skips the fade write.
                dialog.getTextView().setVisibility(View.GONE);
                dialog.getSeekBar().setVisibility(View.GONE);
            }

            dialog.show();
        } else if (view == mTimerOnDelay) {
            // Same flow as the off timer, but it targets the on-timer properties and uses the
            // turn-on label string.
            String time = mTimerOnTextView.getText().toString();
            int sep = time.indexOf(":");
            int h = sep != -1 ? Integer.parseInt(time.substring(0, sep)) : -1;
            int m = sep != -1 ? Integer.parseInt(time.substring(sep + 1)) : -1;

            TimePickerDialog dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePickerDialog dialog, int hour, int minute) {
                    int delay = (int) DateUtils.delay(hour, minute);
                    write("timer_on_delay", delay);
                    if (dialog.getSeekBar().getVisibility() == View.VISIBLE) {
                        int progress = dialog.getSeekBar().getProgress();
                        write("timer_on_fade_duration", MathUtils.progressToValue(progress, 0, 600_000));
                    }
                    read("timer_on_delay");
                    read("timer_on_fade_duration");
                }
            }, h, m);

            if (mSupportTimerDuration) {
                final TextView textView = dialog.getTextView();
                dialog.getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        progress = MathUtils.progressToValue(progress, 0, 600);
                        String text = getString(R.string.turn_on_duration);
                        textView.setText(String.format(Locale.getDefault(), text, progress / 60, progress % 60));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                int progress = MathUtils.valueToProgress(mTimerOnFadeDuration, 0, 600_000);
                dialog.getSeekBar().setProgress(progress);
                String text = getString(R.string.turn_on_duration);
                textView.setText(String.format(Locale.getDefault(), text, (mTimerOnFadeDuration / 1000) / 60, (mTimerOnFadeDuration / 1000) % 60));
            } else {
                dialog.getTextView().setVisibility(View.GONE);
                dialog.getSeekBar().setVisibility(View.GONE);
            }

            dialog.show();
        }
    }

    /**
     * Sends the same write to every controller in getControllers(), so a group updates all its
     * members.
     */
    private void write(@NonNull String property, Object... values) {
        for (DeviceController controller : getControllers()) {
            controller.write(property, values);
        }
    }

    private void read(@NonNull String property) {
        for (DeviceController controller : getControllers()) {
            controller.read(property);
        }
    }
    /**
     * Returns true at the first controller whose device lists the property, and false when none do
     * or there are no controllers.
     */
    private boolean support(String property) {
        for (DeviceController controller : getControllers()) {
            if (controller.getDevice().getProperties().contains(property)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onMtuChanged(int mtu, int status) { }

}
