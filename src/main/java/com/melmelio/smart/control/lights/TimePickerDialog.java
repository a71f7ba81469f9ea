/*
 * Builds an AlertDialog around a 24-hour TimePicker inflated from a layout that also holds a text
 * view, a seek bar, a checkbox row and a deactivation text. The constructor seeds the picker with
 * the given hour and minute, using the current time for either one passed as -1, and routes both
 * OK and Cancel to onClick. OK reports the picker's hour and minute to the listener. The extra
 * views are only exposed through getters for callers to set up.
 */
package com.melmelio.smart.control.lights;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.melmelio.smart.control.R;

import java.util.Calendar;

public class TimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {
    /**
     * The callback interface used to indicate the user is done filling in
     * the time (they clicked on the OK button).
     */
    public interface OnTimeSetListener {

        /**
         * @param view      The view associated with this listener.
         * @param hourOfDay The hour that was set.
         * @param minute    The minute that was set.
         */
        void onTimeSet(TimePickerDialog view, int hourOfDay, int minute);
    }

    /**
     * May be null, in which case OK closes the dialog without any callback.
     */
    private OnTimeSetListener mListener;
    private TimePicker mTimePicker;

    private TextView mTextView;
    private SeekBar mSeekBar;
    private RelativeLayout mLayoutCheckBox;
    private CheckBox mCheckBox;
    private TextView timePickerDeactivationText;

    /**
     * @param context   Parent.
     * @param listener  Invoked when the time is set.
     * @param hourOfDay The hour initially shown on the dialog.
     * @param minute    The minute initially shown on the dialog.
     */
    public TimePickerDialog(Context context,
                            OnTimeSetListener listener,
                            int hourOfDay,
                            int minute) {
        super(context);

        // Read once and used only as the default for -1 arguments; e.g. hourOfDay -1 at 14:05
        // shows hour 14, while minute 30 is shown as given.
        Calendar calendar = Calendar.getInstance();

        final View view = View.inflate(context, R.layout.dialog_time_picker_lights, null);
        mTimePicker = (TimePicker) view.findViewById(R.id.time_picker);

        mTextView = (TextView) view.findViewById(R.id.text_view);
        mSeekBar = (SeekBar) view.findViewById(R.id.seek_bar);
        mLayoutCheckBox = (RelativeLayout) view.findViewById(R.id.layout_check_box);
        mCheckBox = (CheckBox) view.findViewById(R.id.check_box);

        timePickerDeactivationText = (TextView) view.findViewById(R.id.time_picker_deactivation_text);

        mListener = listener;

        mTimePicker.setIs24HourView(true);
        // setHour and setMinute exist from API 23 (M); older versions use the deprecated
        // setCurrentHour and setCurrentMinute, and onClick mirrors the same split for reading.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mTimePicker.setHour(hourOfDay == -1 ? calendar.get(Calendar.HOUR_OF_DAY) : hourOfDay);
        } else {
            mTimePicker.setCurrentHour(hourOfDay == -1 ? calendar.get(Calendar.HOUR_OF_DAY) : hourOfDay);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mTimePicker.setMinute(minute == -1 ? calendar.get(Calendar.MINUTE) : minute);
        } else {
            mTimePicker.setCurrentMinute(minute == -1 ? calendar.get(Calendar.MINUTE) : minute);
        }

        setView(view);
        // Both buttons share this onClick, which tells them apart by the which argument.
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), this);
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Focus is cleared first so a value still being typed into the picker's fields is
        // committed before it is read.
        mTimePicker.clearFocus();
        mTextView.clearFocus();
        mSeekBar.clearFocus();
        mCheckBox.clearFocus();

        // Cancel clears focus and reports nothing.
        if (which == BUTTON_POSITIVE && mListener != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mListener.onTimeSet(this, mTimePicker.getHour(), mTimePicker.getMinute());
            } else {
                mListener.onTimeSet(this, mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
            }
        }
    }

    /**
     * These getters let the caller configure the extra views, which this class only looks up and
     * never changes.
     */
    public TimePicker getTimePicker() {
        return mTimePicker;
    }

    public TextView getTextView() {
        return mTextView;
    }

    public SeekBar getSeekBar() {
        return mSeekBar;
    }

    public RelativeLayout getLayoutCheckBox() {
        return mLayoutCheckBox;
    }

    public CheckBox getCheckBox() {
        return mCheckBox;
    }

    public TextView getTimePickerDeactivationTextView() {
        return timePickerDeactivationText;
    }
}
