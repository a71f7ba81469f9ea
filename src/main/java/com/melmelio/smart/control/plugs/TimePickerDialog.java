/*
 * Shows a modal 24-hour time picker inside an alert dialog and reports the chosen time to a
 * listener. When the OK button is pressed, the hour and minute are passed on, or the pair -1, -1
 * if the check box is ticked. The optional Delete button also sends -1, -1, and Cancel sends
 * nothing. An hour or minute of -1 passed to the constructor is replaced by the current clock
 * value.
 */
package com.melmelio.smart.control.plugs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.melmelio.smart.control.R;

import java.util.Calendar;

public class TimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {
    private final TimePicker mTimePicker;
    private final TextView timePickerDeactivationText;
    private final CheckBox mCheckBox;
    private final RelativeLayout mLayoutCheckBox;
    /**
     * May be null; onClick checks it before every callback.
     */
    private final OnTimeSetListener mListener;

    /**
     * Same as the full constructor with the Delete button left out.
     */
    public TimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute) {
        this(context, listener, hourOfDay, minute, false);
    }

    public TimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean showDelete) {
        super(context);

        // Used only to fill in an hour or minute given as -1. For example, a call with (-1, 30)
        // made at 14:05 starts the picker at 14:30.
        Calendar cal = Calendar.getInstance();
        View view = View.inflate(context, R.layout.dialog_time_picker_plugs, null);
        mTimePicker = view.findViewById(R.id.time_picker);
        timePickerDeactivationText = view.findViewById(R.id.time_picker_deactivation_text);
        mCheckBox = view.findViewById(R.id.check_box);
        mLayoutCheckBox = view.findViewById(R.id.layout_check_box);

        mListener = listener;
        mTimePicker.setIs24HourView(true);
        // setHour and setMinute exist only from API 23 (M), so older devices use the deprecated
        // setCurrentHour and setCurrentMinute instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mTimePicker.setHour(hourOfDay == -1 ? cal.get(Calendar.HOUR_OF_DAY) : hourOfDay);
            mTimePicker.setMinute(minute == -1 ? cal.get(Calendar.MINUTE) : minute);
        } else {
            mTimePicker.setCurrentHour(hourOfDay == -1 ? cal.get(Calendar.HOUR_OF_DAY) : hourOfDay);
            mTimePicker.setCurrentMinute(minute == -1 ? cal.get(Calendar.MINUTE) : minute);
        }
        setView(view);
        // The neutral button is added only on request, so callers that never pass showDelete never
        // receive a Delete callback.
        if (showDelete) {
            setButton(BUTTON_NEUTRAL, context.getString(R.string.delete), this);
        }
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
    }

    public interface OnTimeSetListener {
        void onTimeSet(TimePickerDialog dialog, int hourOfDay, int minute);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Clearing focus makes the picker commit any value still being typed in its text field
        // before it is read below.
        mTimePicker.clearFocus();
        // Delete and a ticked check box both report -1, -1, so the listener cannot tell these two
        // cases apart; Cancel falls through both branches and the listener is never called.
        if (which == BUTTON_NEUTRAL) {
            if (mListener != null) {
                mListener.onTimeSet(this, -1, -1);
            }
        } else if (which == BUTTON_POSITIVE && mListener != null) {
            if (mCheckBox.isChecked()) {
                mListener.onTimeSet(this, -1, -1);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mListener.onTimeSet(this, mTimePicker.getHour(), mTimePicker.getMinute());
            } else {
                mListener.onTimeSet(this, mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
            }
        }
    }

    /**
     * These accessors let callers change the dialog's views. This class itself never shows, hides
     * or relabels the check box, its layout or the deactivation text.
     */
    public TimePicker getTimePicker() {
        return mTimePicker;
    }

    public CheckBox getCheckBox() {
        return mCheckBox;
    }

    public RelativeLayout getLayoutCheckBox() {
        return mLayoutCheckBox;
    }

    public TextView getTimePickerDeactivationTextView() {
        return timePickerDeactivationText;
    }
}
