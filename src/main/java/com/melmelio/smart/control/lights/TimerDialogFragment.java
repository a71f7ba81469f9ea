/*
 * Shows a full-screen dialog that edits one ScheduleTimer and writes it to the parent's device
 * controllers. The timer holds an enabled flag, either an on/off target state or a shutter level,
 * and a timeout in minutes. The static factory puts a clone of the timer in a static field, and
 * onActivityCreated scans the parent DeviceControlFragment's controllers to choose the write
 * targets and the shutter or power-state layout. setReferenceController must be called before
 * onActivityCreated, because that controller's listener is registered there and unregistered in
 * onDestroy. Reads refresh the widgets, while a confirmed write reports the timer to the parent,
 * which must implement OnTimerChangeListener, and closes the dialog.
 */
package com.melmelio.smart.control.lights;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.schedules.ScheduleTimer;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SimpleDeviceListener;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class TimerDialogFragment extends DialogFragment {
    /**
     * Inflated by onCreateView; the layout must contain every id used by the BindView fields
     * below.
     */
    public static int LAYOUT_ID = R.layout.dialog_fragment_timer;

    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.alarm_switch)
    SwitchCompat mEnable;
    @BindView(R.id.power_state_switch)
    SwitchCompat mPowerState;
    @BindView(R.id.time_picker)
    NumberPicker mTimePicker;

    @BindView(R.id.power_state_layout)
    RelativeLayout mPowerStateLayout;

    @BindView(R.id.shuter_levels)
    LinearLayout mLayoutShutters;
    @BindView(R.id.level_open_seek)
    SeekBar mShutterOpenSeek;
    @BindView(R.id.level_open_procent)
    TextView mShutterOpenLevel;
    /**
     * Static, so every instance of this dialog shares it: instantiate fills it, the widget
     * listeners edit it in place, and saveTimer writes it out.
     */
    private static ScheduleTimer mTimer;
    /**
     * Source of the read and write callbacks handled by mListener; it is set from outside through
     * setReferenceController.
     */
    DeviceController referenceController;

    private final DeviceController.DeviceListener mListener = new SimpleDeviceListener() {
        @Override
        public void onConnected(DeviceController controller) {
            // Asks for the current "actuator_time" value; the answer arrives in onRead, which
            // loads it into the widgets.
            controller.read("actuator_time");
        }
        @Override
        public void onWrite(DeviceController controller, String property,
                            Object... params) {
            // "timer" and "actuator_time" writes are handled the same way: params[0] goes to the
            // parent, whose class must implement OnTimerChangeListener or the cast throws
            // ClassCastException, and then the dialog closes on the first such event.
            if (property.equals("timer")) {
                 ((TimerDialogFragment.OnTimerChangeListener) getParentFragment()).onTimerChange((ScheduleTimer) params[0]);
                TimerDialogFragment.this.dismiss();
            }else if(property.equals("actuator_time"))
            {
                ((TimerDialogFragment.OnTimerChangeListener) getParentFragment()).onTimerChange((ScheduleTimer) params[0]);
                TimerDialogFragment.this.dismiss();
            }
        }

        @Override
        public void onRead(DeviceController controller, String property,
                           Object... params) {
            if (property.equals("timer")) {
                // A null result is ignored, so the widgets keep their current values.
                ScheduleTimer results = (ScheduleTimer) params[0];
                if (results != null) {
                    mTimer = results;
                    mEnable.setChecked(mTimer.enabled);
                    mPowerState.setChecked(mTimer.turnOn);
                    // Integer division turns seconds into picker minutes, e.g. 900 s shows 15 and
                    // 90 s shows 1.
                    mTimePicker.setValue(mTimer.timeout/ 60);
                    // A negative level is shown as 0%, e.g. -1 displays "0%" and puts the seek bar
                    // at 0.
                    mShutterOpenLevel.setText(""+(results.level<0?0:results.level)+"%");
                    mShutterOpenSeek.setProgress(results.level>=0?results.level:0);
                    // Cleared last because setChecked above runs the switch listeners attached in
                    // onActivityCreated, which mark the timer as changed.
                    mTimer.setHasChangeToSave(false);
                }
            } else if (property.equals("actuator_time")) {
                // Same handling as the "timer" branch above.
                ScheduleTimer results = (ScheduleTimer) params[0];
                if (results != null) {
                    mTimer = results;
                    mEnable.setChecked(mTimer.enabled);
                    mPowerState.setChecked(mTimer.turnOn);
                    mTimePicker.setValue(mTimer.timeout/ 60);
                    mShutterOpenLevel.setText(""+(results.level<0?0:results.level)+"%");
                    mShutterOpenSeek.setProgress(results.level>=0?results.level:0);
                    mTimer.setHasChangeToSave(false);
                }
            }
        }
    };
    boolean mIsShutter;
    ArrayList<DeviceController> deviceControllersList;

    public static TimerDialogFragment instantiate(ScheduleTimer timer) {
        final Bundle args = new Bundle();
        // Any timer passed in is kept only in the static field, and the arguments Bundle stays
        // empty; a null timer throws NullPointerException here.
        mTimer = timer.deepClone();
        TimerDialogFragment fragment = new TimerDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No window title, because the toolbar shows the title instead.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LAYOUT_ID, container, false);
        // Fills the BindView fields through TimerDialogFragment_ViewBinding; a missing or wrongly
        // typed view throws at this point.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);

        // The parent must be a DeviceControlFragment. One controller with "movement_linear" is
        // enough to switch the whole dialog to shutter mode, and only controllers with "program"
        // or "actuator_time" receive the save. With none of them, saving writes nothing.
        deviceControllersList = new ArrayList<>();
            for(DeviceController c : ((DeviceControlFragment) getParentFragment()).getControllers()) {
                mIsShutter = mIsShutter || c.getDevice().getProperties().contains("movement_linear");
                if (c.getDevice().getProperties().contains("program")||c.getDevice().getProperties().contains("actuator_time")) {
                   deviceControllersList.add(c);
                }
        }
        // Shutter mode replaces the power-state switch with the open-level seek bar.
        if (mIsShutter) {
            mLayoutShutters.setVisibility(View.VISIBLE);
            mPowerStateLayout.setVisibility(View.GONE);
            mShutterOpenSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    mShutterOpenLevel.setText("" + progress + "%");
                    // Level follows every progress change, but the timer is flagged as changed
                    // only when the user lifts the finger.
                    mTimer.level = progress;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    mTimer.setHasChangeToSave(true);
                }
            });
        } else {

            mLayoutShutters.setVisibility(View.GONE);
            mPowerStateLayout.setVisibility(View.VISIBLE);
        }
        // referenceController must already be set, or this throws NullPointerException.
        referenceController.registerDeviceListener(mListener);

        mToolbar.setTitle(R.string.timer);
        mToolbar.inflateMenu(R.menu.dialog_fragment_schedule);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_save) {
                    saveTimer();
                }
                // Every menu click is consumed, and only menu_save acts.
                return true;
            }
        });
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With unsaved changes, leaving needs confirmation; cancel keeps the dialog open.
                if (mTimer.hasChangeToSave()) {
                    new AlertDialog.Builder(getContext())
                            .setMessage(getString(R.string.ignore_change))
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dismiss();
                                }
                            }).show();
                } else {
                    dismiss();
                }
            }
        });

        // Uses ScheduleTimer.getDefaultProgram() when the static field holds no timer.
        if (mTimer == null) {
            mTimer = ScheduleTimer.getDefaultProgram();
        }

        // These initial values are set before the listeners below are attached, so they do not
        // mark the timer as changed.
        mEnable.setChecked(mTimer.enabled);
        mPowerState.setChecked(mTimer.turnOn);

        // Picker range is 1 to 60 minutes, so a timeout under 60 s gives 0 and lies below the
        // minimum.
        mTimePicker.setMinValue(1);
        mTimePicker.setMaxValue(60);
        mTimePicker.setValue(mTimer.timeout / 60);
        mShutterOpenLevel.setText("" + (mTimer.level < 0 ? 0 : mTimer.level) + "%");
        mShutterOpenSeek.setProgress(mTimer.level < 0 ? 0 : mTimer.level);

        // Recolor the picker's selection divider through reflection
        for (Field f : NumberPicker.class.getDeclaredFields()) {
            // Searches for the picker's private divider field by name; if it is absent the divider
            // keeps its color, and any reflection error is only printed.
            if (f.getName().equals("mSelectionDivider")) {
                f.setAccessible(true);
                try {
                    ColorDrawable color = new ColorDrawable(Color.WHITE);
                    f.set(mTimePicker, color);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }

        mEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mTimer.setHasChangeToSave(true);
                mTimer.enabled = isChecked;
            }
        });
        mPowerState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mTimer.setHasChangeToSave(true);
                mTimer.turnOn = isChecked;
            }
        });
        mTimePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mTimer.setHasChangeToSave(true);
                // Minutes are stored as seconds, e.g. 5 becomes 300.
                mTimer.timeout = picker.getValue() * 60;
            }
        });
    }
    /**
     * Saving the timer by writing it to every controller that supports it
     */
    private void saveTimer() {
        // Restarts the countdown at the full timeout, then writes the same object to each chosen
        // controller. The dialog stays open until a write callback arrives.
        mTimer.remainingTime = mTimer.timeout;
        for(DeviceController c: deviceControllersList){
            c.write("actuator_time", mTimer);
        }
    }

    /**
     * Callback for timer changes.
     */
    public interface OnTimerChangeListener {
        /**
         * Called by {@link TimerDialogFragment} to let parent know that
         * timer has been written.
         *
         * @param timer {@link ScheduleTimer} timer information.
         */
        void onTimerChange(ScheduleTimer timer);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog can be null when the fragment is not shown as a dialog, so both checks guard
        // the window calls.
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);

            dialog.getWindow().setWindowAnimations(android.R.style.Animation_Dialog);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onActivityCreated, so the listener stops touching views
        // once the fragment is gone.
        referenceController.unregisterDeviceListener(mListener);
    }

    /**
     * Must be called before onActivityCreated.
     */
    public void setReferenceController(DeviceController referenceController) {
        this.referenceController = referenceController;
    }
}
