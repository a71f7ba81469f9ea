/*
 * Shows one program period of a thermostat schedule, with its start time and target temperature,
 * as a full-screen dialog and lets the user edit both. instantiate packs the schedule, day and
 * program indexes and the temperature range into arguments. onCreateView reads them back, and
 * onActivityCreated builds the seek-bar mapping, loads the period through refreshData and wires up
 * the toolbar and slider. Edits are held in mMinutesFromMidnight and mTempValue and set
 * mChangesToSave. Save writes them into the schedule and sends it to every controller taken from
 * the parent fragment, while back and navigation go through checkModif to confirm discarding
 * unsaved edits.
 */
package com.melmelio.smart.control.thermostat;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.schedules.ThermoSchedule;
import com.melmelio.core.util.Hour;
import com.melmelio.core.util.SeekBarCustom;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.plugs.TimePickerDialog;

import java.util.ArrayList;

public class ScheduleThermoPeriodDetailsFragment extends DialogFragment {

    private static final String TAG = ScheduleThermoPeriodDetailsFragment.class.getSimpleName();
    public static final String EXTRA_SCHEDULE = "extra_schedule";
    public static final String EXTRA_SCHEDULE_DAY_INDEX = "extra_schedule_day_index";
    public static final String EXTRA_SCHEDULE_PROG_INDEX = "extra_schedule_prog_index";
    public static final String EXTRA_MIN_TEMP = "extra_min_temp";
    public static final String EXTRA_MAX_TEMP = "extra_max_temp";
    public static final String EXTRA_STEP_TEMP = "extra_step_temp";
    private ThermoSchedule mSchedule;
    private int mDayIndex;
    private int mProgIndex;
    private double mMin;
    private double mMax;
    private double mStep;
    DialogInterface.OnDismissListener mDismissListener;

    public static int LAYOUT_ID = R.layout.schedule_period_details;

    /**
     * Working copy of the edited temperature, kept to one decimal; it reaches mSchedule only when
     * Save is pressed.
     */
    private double mTempValue;
    /**
     * Start of the period in minutes after midnight, so 7:30 is 450.
     */
    private int mMinutesFromMidnight;
    /**
     * Set only when the time or slider yields a value different from the current one, and cleared
     * on Save or on a confirmed discard; checkModif reads it to decide whether to ask before
     * closing.
     */
    private boolean mChangesToSave = false;
    public Hour startTime;
    ArrayList<DeviceController> deviceControllersList;

    SeekBarCustom mSeekBarCustom;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    @BindView(R.id.temp_value)
    TextView temp_value;
    @BindView(R.id.schedule_hour)
    TextView schedule_hour;
    @BindView(R.id.temp_seek)
    SeekBar temp_seek;

    final TimePickerDialog.OnTimeSetListener timeOnSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePickerDialog timePickerDialog, int hour, int minute) {
            // A -1 in either field is treated as no selection and leaves the time and the label
            // untouched.
            if (hour != -1 && minute != -1) {
                int mins = 60 * hour + minute;
                if (mins != mMinutesFromMidnight) {
                    mChangesToSave = true;
                    mMinutesFromMidnight = mins;
                }
                schedule_hour.setText(ScheduleThermostatFragment.getHourAsString(mMinutesFromMidnight));
            }
        }
    };

    private void refreshData() {
        if (mSchedule != null) {
            ThermoSchedule.DaySchedule.ProgramSchedule daySchedule = mSchedule.getProgram(mDayIndex, mProgIndex);
            mTempValue = daySchedule.getTempValue();
            // Truncates toward zero to one decimal rather than rounding: 21.57 becomes 215, then
            // 21.5.
            mTempValue = ((double) ((int) (mTempValue * 10))) / 10;
            mMinutesFromMidnight = daySchedule.getHour();
            // The seek-bar mapping exists only after onActivityCreated, so an earlier call updates
            // just the text fields.
            if (mSeekBarCustom != null) {
                int progress = mSeekBarCustom.getProgressValue(mTempValue);
                mSeekBarCustom.setValue(progress);
            }
            temp_value.setText(mTempValue + " ℃");
            schedule_hour.setText(ScheduleThermostatFragment.getHourAsString(mMinutesFromMidnight));

        }
    }

    /**
     * Replaces the schedule and reloads the shown period from it; the views must already be bound,
     * because refreshData writes to the text fields.
     */
    public void scheduleChanged(ThermoSchedule schedule) {
        mSchedule = schedule;
        refreshData();
    }

    @OnClick(R.id.schedule_hour)
    void schedule_hour() {
        schedule_hour.setText(ScheduleThermostatFragment.getHourAsString(mMinutesFromMidnight));
        int hour = mMinutesFromMidnight / 60;
        // Keeps the picker's hour in range: 1500 minutes gives hour 25, shown as 1, with 0
        // minutes.
        hour = hour % 24;

        int minutes = mMinutesFromMidnight % 60;
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), timeOnSetListener, hour, minutes);
        timePickerDialog.getLayoutCheckBox().setVisibility(View.GONE);
        timePickerDialog.getCheckBox().setChecked(false);
        timePickerDialog.show();
    }

    /**
     * The dismiss listener is kept only in a field, not in the arguments, so a fragment re-created
     * by the system has none.
     */
    public static ScheduleThermoPeriodDetailsFragment instantiate(ThermoSchedule schedule, int dayIndex, int progIndex, double min, double max, double step,
                                        DialogInterface.OnDismissListener dismissListener) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_SCHEDULE, schedule);
        args.putInt(EXTRA_SCHEDULE_DAY_INDEX, dayIndex);
        args.putInt(EXTRA_SCHEDULE_PROG_INDEX, progIndex);
        args.putDouble(EXTRA_MIN_TEMP, min);
        args.putDouble(EXTRA_MAX_TEMP, max);
        args.putDouble(EXTRA_STEP_TEMP, step);

        ScheduleThermoPeriodDetailsFragment fragment = new ScheduleThermoPeriodDetailsFragment();
        fragment.setArguments(args);
        fragment.mDismissListener = dismissListener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.AppTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LAYOUT_ID, container, false);
        ButterKnife.bind(this, view);

        // Fields are read from the arguments on first creation and again when the system has
        // re-created this fragment instance.
        if (savedInstanceState == null || mSchedule == null) {
            Bundle args = getArguments();
            if (args != null) {
                mSchedule = (ThermoSchedule) args.getSerializable(EXTRA_SCHEDULE);
                mDayIndex = args.getInt(EXTRA_SCHEDULE_DAY_INDEX);
                mProgIndex = args.getInt(EXTRA_SCHEDULE_PROG_INDEX);
                mMin = args.getDouble(EXTRA_MIN_TEMP);
                mMax = args.getDouble(EXTRA_MAX_TEMP);
                mStep = args.getDouble(EXTRA_STEP_TEMP);
            }
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The parent fragment must be a DeviceControlFragment. Its controllers are copied once
        // into a separate list here, so Save writes to that snapshot.
        deviceControllersList = new ArrayList<DeviceController>();
        DeviceControlFragment fragment = (DeviceControlFragment)getParentFragment();

        for(DeviceController controller : fragment.getControllers()){
            deviceControllersList.add(controller);
        }

        // Built before refreshData so the slider is positioned from the loaded temperature.
        // refreshData runs before the change listener below is attached, so loading does not mark
        // the period as changed.
        mSeekBarCustom = new SeekBarCustom(mMin, mMax, mStep, temp_seek);
        refreshData();
        ViewTreeObserver vto = temp_seek.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                temp_seek.getMax();
                temp_seek.setSecondaryProgress(100);
            }
        });

        CharSequence[] weekDays = getResources().getTextArray(R.array.week_days_short);

        // mDayIndex indexes the short weekday names, and the period number is shown starting from
        // 1.
        mToolbar.setTitle(weekDays[mDayIndex] + " - Periode " + (mProgIndex + 1));
        mToolbar.inflateMenu(R.menu.dialog_fragment_schedule);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Save copies the edits into the schedule and sends the whole schedule to each
                // controller under the name thermostat_schedule. The dialog stays open afterwards.
                if (item.getItemId() == R.id.menu_save) {
                    mSchedule.changeProgram(mDayIndex, mProgIndex, mMinutesFromMidnight, mTempValue);
                    for (DeviceController controller : deviceControllersList) {
                        controller.write("thermostat_schedule", mSchedule);
                    }
                    mChangesToSave = false;
                }
                return true;
            }
        });
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkModif();
            }
        });

        temp_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (mSeekBarCustom != null) {
                    double value = mSeekBarCustom.getValueFromProgress(seekBar.getProgress());
                    // Only a different value marks a change; the stored value is then truncated to
                    // one decimal, as in refreshData.
                    if (value != mTempValue) {
                        mTempValue = value;
                        mChangesToSave = true;
                    }
                    mTempValue = ((double) (int) (mTempValue * 10)) / 10;
                    temp_value.setText(mTempValue + " ℃");
                }
                // The ratio (100 - i) / 100 runs the thumb colour from the third gradient colour
                // at low progress to the first at high. For example, i = 30 gives 0.7, which lies
                // between stops 0.55 and 0.8, so the second and third colours are blended at 0.6.
                int color = getColorFromGradient(new int[]{0xFFFF3200, 0xFFFF8C00, 0xFF00A0FF}, new float[]{0, 0.55f, 0.8f}, ((100f - i) / 100));
                seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Piecewise-linear gradient. colors and positions must have the same non-zero length, with
     * positions ascending. A ratio at or beyond either end is clamped to that end's colour;
     * otherwise the two colours around it are blended, with the ratio rescaled to their segment.
     */
    public static int getColorFromGradient(int[] colors, float[] positions, float ratio) {
        if (colors.length == 0 || colors.length != positions.length) {
            throw new IllegalArgumentException();
        } else if (colors.length == 1) {
            return colors[0];
        } else if (ratio <= positions[0]) {
            return colors[0];
        } else if (ratio >= positions[positions.length - 1]) {
            return colors[positions.length - 1];
        } else {
            for (int i = 1; i < positions.length; i++) {
                if (ratio <= positions[i]) {
                    float subRatio = (ratio - positions[i - 1]) / (positions[i] - positions[i - 1]);
                    return lerpColor(colors[i - 1], colors[i], subRatio);
                }
            }
        }

        // Reached only when the loop finds no bounding position, such as for a NaN ratio, which
        // fails every comparison.
        throw new RuntimeException();
    }

    /**
     * Blends each ARGB channel separately and floors the result, so ratio 0 returns color1 and
     * ratio 1 returns color2. For 0xFFFF3200 and 0xFFFF8C00 at 0.5, green becomes floor((50 + 140)
     * / 2) = 95.
     */
    public static int lerpColor(int color1, int color2, float ratio) {
        return Color.argb(
                (int) Math.floor(Color.alpha(color1) * (1 - ratio) + Color.alpha(color2) * ratio),
                (int) Math.floor(Color.red(color1) * (1 - ratio) + Color.red(color2) * ratio),
                (int) Math.floor(Color.green(color1) * (1 - ratio) + Color.green(color2) * ratio),
                (int) Math.floor(Color.blue(color1) * (1 - ratio) + Color.blue(color2) * ratio)
        );
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // Stretches the dialog window to fill the screen in both directions once the window
        // exists.
        if (dialog != null && dialog.getWindow() != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setWindowAnimations(android.R.style.Animation_Dialog);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The navigation icon and the back key both end here. With unsaved edits the user must confirm
     * discarding them, and Cancel keeps the dialog open with the edits intact.
     */
    void checkModif() {
        if (mChangesToSave) {
            new AlertDialog.Builder(getContext())
                    .setMessage(getString(R.string.ignore_change))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mChangesToSave = false;
                            ScheduleThermoPeriodDetailsFragment.this.dismiss();
                        }
                    })
                    .show();
        } else {
            dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Passes the dismissal on to the listener given to instantiate, if there is one.
        if (mDismissListener != null) mDismissListener.onDismiss(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back is overridden rather than handed to the default handler, so it never dismisses
        // directly and always goes through checkModif.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                checkModif();
            }
        };
    }

}
