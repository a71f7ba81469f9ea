package com.melmelio.smart.control.lights;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.Sequence;
import com.melmelio.core.model.schedules.DawnSimulator;
import com.melmelio.core.model.schedules.Nightlight;
import com.melmelio.core.model.schedules.PresenceSimulator;
import com.melmelio.core.model.schedules.Program;
import com.melmelio.core.model.schedules.Schedule;
import com.melmelio.core.model.schedules.ScheduleTimer;
import com.melmelio.core.model.schedules.StartAndEndTime;
import com.melmelio.core.util.DateUtils;
import com.melmelio.core.util.Hour;
import com.melmelio.smart.control.AbsSeekBarCompat;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SimpleDeviceListener;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.widget.CardImageView;
import com.melmelio.smart.control.widget.ColorTemperaturePicker;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The implemented listener interfaces let the scene chooser and the 24-hour presence grid report
 * choices back; each callback writes straight into mSchedule and refreshes the matching views.
 */
public class ScheduleDialogFragment extends DialogFragment implements OnFavoriteClickListener, OnColorTemperatureClickListener, OnSequenceClickListener, PresenceSimulatorScheduler.OnSchedulerChangeListener {

  /**
   * ButterKnife fills these in onCreateView, so they are null before then; everything that reads
   * them runs from onActivityCreated on.
   */
  @BindView(R.id.schedule_brightness)
  SeekBar schedule_brightness;
  @BindView(R.id.schedule_color)
  CardImageView schedule_color;
  @BindView(R.id.schedule_sequence)
  ImageView schedule_sequence;
  @BindView(R.id.scheduler_24h)
  PresenceSimulatorScheduler scheduler_24h;
  @BindView(R.id.turn_on_off)
  SwitchCompat turn_on_off;
  @BindView(R.id.start_time)
  TextView start_time;
  @BindView(R.id.at_opening_time)
  TextView at_opening_time;
  @BindView(R.id.at_closing_time)
  TextView at_closing_time;
  @BindView(R.id.end_time)
  TextView end_time;
  @BindView(R.id.text_start_time)
  TextView text_start_time;
  @BindView(R.id.text_end_time)
  TextView text_end_time;
  @BindView(R.id.dawn_duration)
  SeekBar dawn_duration;
  @BindView(R.id.text_dawn)
  TextView text_dawn;
  @BindView(R.id.day_1)
  TextView day_1;
  @BindView(R.id.day_2)
  TextView day_2;
  @BindView(R.id.day_3)
  TextView day_3;
  @BindView(R.id.day_4)
  TextView day_4;
  @BindView(R.id.day_5)
  TextView day_5;
  @BindView(R.id.day_6)
  TextView day_6;
  @BindView(R.id.day_7)
  TextView day_7;
  @BindView(R.id.enable_switch)
  SwitchCompat enable_switch;
  @BindView(R.id.random_schedule_switch)
  SwitchCompat random_schedule_switch;
  @BindView(R.id.layout_schedule_scene)
  LinearLayout layout_schedule_scene;
  @BindView(R.id.layout_random_scheduler)
  RelativeLayout layout_random_scheduler;
  @BindView(R.id.layout_scheduler_24h)
  RelativeLayout layout_scheduler_24h;
  @BindView(R.id.layout_end_time)
  RelativeLayout layout_end_time;
  @BindView(R.id.layout_start_time)
  RelativeLayout layout_start_time;
  @BindView(R.id.layout_turn_on_off)
  RelativeLayout layout_turn_on_off;
  @BindView(R.id.layout_dawn_duration)
  LinearLayout mLayoutDawnDuration;

  /**
   * Open and close level widgets are shown only when some device of the parent lists
   * movement_linear; for presence schedules the two bars map to startOnLevel and stopOnLevel.
   */
  @BindView(R.id.level_open_procent)
  TextView mShutterOpenLevel;
  @BindView(R.id.level_close_procent)
  TextView mShutterCloseLevel;
  @BindView(R.id.level_close_seek)
  SeekBar mShutterCloseSeek;
  @BindView(R.id.shuter_levels)
  LinearLayout mLayoutShutters;
  @BindView(R.id.level_open_seek)
  SeekBar mShutterOpenSeek;

  /**
   * Inflated in onCreateView; being a mutable static, assigning it changes the layout for every
   * instance created afterwards.
   */
  public static int LAYOUT_ID = R.layout.dialog_fragment_schedule;

  // Last scene page selected (favorite, color, sequence)
  int mLastScenePage = -1;

  /**
   * Working copy of the schedule. It is a deep clone from instantiate, a type default built in
   * onActivityCreated when null, or the device value adopted in onRead. Its concrete class must
   * match mType, since the code casts it without checks.
   */
  Schedule mSchedule;
  /**
   * Set only by instantiate and not stored in the arguments, so a fragment recreated by the system
   * has it null and onActivityCreated closes the dialog.
   */
  SCHEDULE_TYPE mType;
  /**
   * Its listener reads the device and confirms writes. Must be set through setReferenceController
   * before onActivityCreated, which registers the listener and inspects its device.
   */
  DeviceController referenceController;
  /**
   * Filled in onActivityCreated with the parent's controllers whose device lists the type's
   * property; the save menu writes to each of them.
   */
  ArrayList<DeviceController> deviceControllersList;

  /**
   * Kept so that a new discard confirmation replaces an earlier one instead of stacking on top of
   * it.
   */
  AlertDialog mIgnoreAlertDialog;

  /**
   * Looked up by id in onViewCreated instead of through ButterKnife.
   */
  Toolbar mToolbar;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View root = inflater.inflate(LAYOUT_ID, container, false);
    // Binding has to happen here, before onViewCreated and onActivityCreated touch the annotated
    // views.
    ButterKnife.bind(this, root);
    return root;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mToolbar = view.findViewById(R.id.toolbar);
    layout_start_time = view.findViewById(R.id.layout_start_time);
  }

  /**
   * The parent fragment must implement this: onWrite casts getParentFragment() to it and passes
   * the schedule reported by the device write.
   */
  interface OnScheduleChangeListener {
    void onScheduleChange(Schedule mSchedule);
  }

  /**
   * Set in onActivityCreated to true when any controller of the parent, matching the type or not,
   * has a device listing movement_linear.
   */
  boolean mIsShutter = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // No title bar and the app theme; together with the MATCH_PARENT window layout in onStart the
    // dialog covers the whole screen.
    setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme);
  }

  @Override
  public void onResume() {
    super.onResume();
    // The key listener sees both key down and key up, which is one reason an earlier confirmation
    // is dismissed before a new one is built.
    getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface v, int keyCode, KeyEvent event) {
        // Back is consumed either way, so the system never closes the dialog on its own; it closes
        // only through dismiss, directly or after the user confirms discarding.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
          if (mSchedule.hasChangeToSave()) {
            if (mIgnoreAlertDialog != null) {
              mIgnoreAlertDialog.dismiss();
            }
            mIgnoreAlertDialog = new AlertDialog.Builder(getContext())
                    .setMessage(getString(R.string.ignore_change))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                      }
                    })
                    .show();
          } else {
            dismiss();
          }
          return true;
        } else {
          return false;
        }
      }
    });
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // A fragment rebuilt by the system arrives here without mType, because it lives only in a
    // field; closing at once avoids using a null type below.
    if (mType == null) {
      Log.e(getClass().getName(), "onActivityCreated() mType is null => close the dialog");
      dismiss();
      return;
    }

    TypedValue typedValue = new TypedValue();
    Activity thisActivity = getActivity();
    Resources.Theme theme = thisActivity.getTheme();
    theme.resolveAttribute(R.attr.colorAccent, typedValue, true);
    deviceControllersList = new ArrayList<>();
    // The parent must be a DeviceControlFragment. For a NIGHTLIGHT dialog, for example, only
    // controllers whose properties contain "nightlight" are kept for saving, while mIsShutter
    // looks at every controller.
    for (DeviceController controller : ((DeviceControlFragment) getParentFragment()).getControllers()) {
      mIsShutter |= controller.getDevice().getProperties().contains("movement_linear");
      if (controller.getDevice().getProperties().contains(mType.getProperty())) {
        deviceControllersList.add(controller);
      }
    }

    // Shutter devices reuse the presence on/off labels for opening and closing and show two level
    // bars. An empty schedule starts at 100 open and 0 closed; these setProgress calls run before
    // the listeners are attached, so they neither store levels nor raise the change flag.
    if (mIsShutter) {
      at_opening_time.setText(R.string.item_presence_selected);
      at_closing_time.setText(R.string.item_presence_not_selected);
      mLayoutShutters.setVisibility(View.VISIBLE);
      if (mSchedule.isEmpty()) {
        mShutterOpenLevel.setText("100%");
        mShutterOpenSeek.setProgress(100);
        mShutterCloseLevel.setText("0%");
        mShutterCloseSeek.setProgress(0);
      }

      // Label and level follow the thumb live, but the change flag is raised only on release.
      // Levels are stored only for presence schedules; for other types the bars change just their
      // label.
      mShutterOpenSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          mShutterOpenLevel.setText("" + progress + "%");
          if (mType.equals(SCHEDULE_TYPE.PRESENCE_SIMULATOR)) {
            ((PresenceSimulator) mSchedule).startOnLevel = progress;
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
          mSchedule.setHasChangeToSave(true);
        }
      });
      mShutterCloseSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          mShutterCloseLevel.setText("" + progress + "%");
          if (mType.equals(SCHEDULE_TYPE.PRESENCE_SIMULATOR)) {
            ((PresenceSimulator) mSchedule).stopOnLevel = progress;
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
          mSchedule.setHasChangeToSave(true);
        }
      });
    } else {
      mLayoutShutters.setVisibility(View.GONE);
    }


    // From here on onConnected, onRead and onWrite may fire; onRead replaces mSchedule only while
    // no edits are pending. onDestroy unregisters the listener.
    referenceController.registerDeviceListener(mListener);

    mToolbar.setTitle(mType.getTitleResId());
    mToolbar.inflateMenu(R.menu.dialog_fragment_schedule);
    // Save writes the same mSchedule object to every matching controller. The dialog stays open
    // until the reference controller reports the write through mListener.onWrite. Every menu item
    // is consumed because the method returns true.
    mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
          for (DeviceController controller : deviceControllersList) {
            controller.write(mType.getProperty(), mSchedule);
          }
        }
        return true;
      }
    });
    mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
    // Mirrors the hardware back handling in onResume: ask before discarding when the change flag
    // is set, otherwise close right away.
    mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mSchedule.hasChangeToSave()) {
          if (mIgnoreAlertDialog != null) {
            mIgnoreAlertDialog.dismiss();
          }
          mIgnoreAlertDialog = new AlertDialog.Builder(getContext())
                  .setMessage(getString(R.string.ignore_change))
                  .setNegativeButton(android.R.string.cancel, null)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      dismiss();
                    }
                  })
                  .show();
        } else {
          dismiss();
        }
      }
    });
    // Capabilities are merged across all controllers of the parent, not only the matching ones: a
    // flag becomes true as soon as any device lists the property.
    boolean isColor = false;
    boolean isWhiteBrightness = false;
    boolean isWhiteTemperature = false;
    int whiteTemperatureFixed = 100;
    for (DeviceController controller : ((DeviceControlFragment) getParentFragment()).getControllers()) {
      ArrayList<String> properties = controller.getDevice().getProperties();
      if (!isColor && properties.contains("color")) {
        isColor = true;
      }
      if (!isWhiteBrightness && properties.contains("white_brightness")) {
        isWhiteBrightness = true;
      }
      if (!isWhiteTemperature && properties.contains("white_temperature")) {
        isWhiteTemperature = true;
      }
      // 100 acts as not yet found: the loop adopts the first device value other than 100 and stops
      // updating after that. With device values 100, -1 and 40 the result is -1.
      if (whiteTemperatureFixed == 100) {
        whiteTemperatureFixed = controller.getDevice().getFixedWhiteTemperature();
      }
    }

    // Scene chooser mode passed to SceneDialogFragment: 2 with color and white brightness, 1 with
    // color alone, 0 without color whatever the white flags. Devices with color but no
    // white_brightness give 1.
    int lightMode = isColor ? (isWhiteBrightness ? 2 : 1) : 0;

    if (mType != null) {
      // Each case builds a default when mSchedule is null and hides the sections its type does not
      // use. PRESENCE_SIMULATOR also hands this fragment to the 24-hour grid so that
      // onSchedulerChange receives its edits.
      switch (mType) {
        case NIGHTLIGHT:
          if (mSchedule == null) {
            mSchedule = Nightlight.getDefaultNightlight(isColor, whiteTemperatureFixed);
          }
          text_start_time.setText(R.string.nightlight_start_time);
          text_end_time.setText(R.string.nightlight_end_time);
          mLayoutDawnDuration.setVisibility(View.GONE);
          layout_scheduler_24h.setVisibility(View.GONE);
          layout_random_scheduler.setVisibility(View.GONE);
          layout_turn_on_off.setVisibility(View.GONE);
          break;
        case DAWN_SIMULATOR:
          if (mSchedule == null) {
            mSchedule = DawnSimulator.getDefaultDawnSimulator(isColor, whiteTemperatureFixed);
          }
          text_start_time.setText(R.string.dawn_simulator_start_time);
          text_end_time.setText(R.string.dawn_simulator_end_time);
          layout_scheduler_24h.setVisibility(View.GONE);
          layout_random_scheduler.setVisibility(View.GONE);
          layout_turn_on_off.setVisibility(View.GONE);
          break;
        case PRESENCE_SIMULATOR:
          if (mSchedule == null) {
            if ((referenceController.getDevice().getDeviceDescriptor() != null) &&
                    (!referenceController.getDevice().getDeviceDescriptor().getProperties().contains("white_brightness"))) {
              // Devices without white brightness (on/off only) get the plug defaults
              mSchedule = PresenceSimulator.getDefaultPresenceSimulatorForPlug();
            } else {
              mSchedule = PresenceSimulator.getDefaultPresenceSimulator(isColor, whiteTemperatureFixed);
            }
          }
          scheduler_24h.setFragmentForCallback(this);
          layout_start_time.setVisibility(View.GONE);
          layout_end_time.setVisibility(View.GONE);
          mLayoutDawnDuration.setVisibility(View.GONE);
          layout_turn_on_off.setVisibility(View.GONE);
          break;
        case PROGRAM:
          if (mSchedule == null) {
            mSchedule = Program.getDefaultProgram(isColor, whiteTemperatureFixed);
          }
          text_start_time.setText(R.string.nightlight_start_time);
          layout_end_time.setVisibility(View.GONE);
          mLayoutDawnDuration.setVisibility(View.GONE);
          layout_scheduler_24h.setVisibility(View.GONE);
          layout_random_scheduler.setVisibility(View.GONE);
          break;
        case TIMER:
          if (mSchedule == null) {
            mSchedule = ScheduleTimer.getDefaultProgram();
          }
          text_start_time.setText(R.string.nightlight_start_time);
          layout_end_time.setVisibility(View.GONE);
          mLayoutDawnDuration.setVisibility(View.GONE);
          layout_scheduler_24h.setVisibility(View.GONE);
          layout_random_scheduler.setVisibility(View.GONE);
          break;
      }
    }

    // An empty schedule shows as enabled. This and the other fills below run before the widget
    // listeners are attached further down, so filling does not raise the change flag.
    enable_switch.setChecked(mSchedule.enabled || mSchedule.isEmpty());

    // Fills the type-specific widgets; every cast relies on mSchedule's class matching mType.
    switch (mType) {
      case NIGHTLIGHT:
        start_time.setText(showHour(((Nightlight) mSchedule).startTime));
        end_time.setText(showHour(((Nightlight) mSchedule).endTime));
        break;
      case DAWN_SIMULATOR:
        start_time.setText(showHour(((DawnSimulator) mSchedule).startTime));
        // With endOn set the label reads never, while endTime keeps whatever value it holds.
        if (((DawnSimulator) mSchedule).endOn) {
          end_time.setText(R.string.never);
        } else {
          end_time.setText(showHour(((DawnSimulator) mSchedule).endTime));
        }
        // Duration is shown in minutes from 0 to 60; a stored value above 60 is clamped by the
        // bar, and the label formats the clamped progress.
        dawn_duration.setMax(60);
        dawn_duration.setProgress(((DawnSimulator) mSchedule).dawnDuration);
        text_dawn.setText(getString(R.string.format_min, dawn_duration.getProgress()));
        AbsSeekBarCompat.setThumbTintList(dawn_duration, ColorStateList.valueOf(Color.WHITE));
        AbsSeekBarCompat.setProgressTintList(dawn_duration, ColorStateList.valueOf(Color.WHITE));
        break;
      case PRESENCE_SIMULATOR:
        // An empty presence schedule edits a fresh copy of the static default grid, so changes
        // made in the grid cannot alter PresenceSimulator.defaultSchedule itself.
        boolean[] schedule = ((PresenceSimulator) mSchedule).schedule;
        if (mSchedule.isEmpty()) {
          schedule = Arrays.copyOf(PresenceSimulator.defaultSchedule, PresenceSimulator.defaultSchedule.length);
        }
        scheduler_24h.setSchedule(schedule);
        random_schedule_switch.setChecked(((PresenceSimulator) mSchedule).randomSchedule);
        // A level of -1 or less leaves the bar at the position set earlier.
        if (((PresenceSimulator) mSchedule).startOnLevel > -1) {
          mShutterOpenLevel.setText("" + ((PresenceSimulator) mSchedule).startOnLevel + "%");
          mShutterOpenSeek.setProgress(((PresenceSimulator) mSchedule).startOnLevel);
        }
        if (((PresenceSimulator) mSchedule).stopOnLevel > -1) {
          mShutterCloseLevel.setText("" + ((PresenceSimulator) mSchedule).stopOnLevel + "%");
          mShutterCloseSeek.setProgress(((PresenceSimulator) mSchedule).stopOnLevel);
        }
        // The level listeners are already attached at this point, so for an empty shutter schedule
        // these calls also write 100 and 0 into startOnLevel and stopOnLevel.
        if (mIsShutter && mSchedule.isEmpty()) {
          mShutterOpenLevel.setText("100%");
          mShutterOpenSeek.setProgress(100);
          mShutterCloseLevel.setText("0%");
          mShutterCloseSeek.setProgress(0);
        }
        // Devices that are not lights get no scene section.
        if (!referenceController.getDevice().isLight()) {
          layout_schedule_scene.setVisibility(View.GONE);
        }
        break;
      case PROGRAM:
        start_time.setText(showHour(((Program) mSchedule).startTime));
        turn_on_off.setChecked(((Program) mSchedule).turnOn);
        // A program that switches the device off dims the scene section to 30% and blocks dragging
        // of the brightness bar through the touch listener below.
        layout_schedule_scene.setAlpha(((Program) mSchedule).turnOn ? 1f : 0.3f);
        schedule_brightness.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            // || binds tighter than ?:, so the test is (!PROGRAM || turnOn). Returning true
            // without forwarding consumes the touch, and the thumb stays where it is.
            return (!mType.equals(SCHEDULE_TYPE.PROGRAM)) || ((Program) mSchedule).turnOn ? schedule_brightness.onTouchEvent(event) : true;
          }
        });
        break;
      case TIMER:
        // The timeout is divided by 60 with integer division, so 150 is shown as 2.
        start_time.setText(getString(R.string.format_min, ((ScheduleTimer) mSchedule).timeout / 60));
        turn_on_off.setChecked(((ScheduleTimer) mSchedule).turnOn);
        break;
      default:
        break;
    }

    // Indexes 1 to 6 fill the first six day views and index 0 goes to day_7, so the week is shown
    // from index 1 with index 0 last. Each label is the first character of the weekday name.
    day_1.setText(DateUtils.weekDay(getContext(), 1).substring(0, 1));
    day_1.setActivated(mSchedule.daysOfWeek[1]);
    day_2.setText(DateUtils.weekDay(getContext(), 2).substring(0, 1));
    day_2.setActivated(mSchedule.daysOfWeek[2]);
    day_3.setText(DateUtils.weekDay(getContext(), 3).substring(0, 1));
    day_3.setActivated(mSchedule.daysOfWeek[3]);
    day_4.setText(DateUtils.weekDay(getContext(), 4).substring(0, 1));
    day_4.setActivated(mSchedule.daysOfWeek[4]);
    day_5.setText(DateUtils.weekDay(getContext(), 5).substring(0, 1));
    day_5.setActivated(mSchedule.daysOfWeek[5]);
    day_6.setText(DateUtils.weekDay(getContext(), 6).substring(0, 1));
    day_6.setActivated(mSchedule.daysOfWeek[6]);
    day_7.setText(DateUtils.weekDay(getContext(), 0).substring(0, 1));
    day_7.setActivated(mSchedule.daysOfWeek[0]);

    // Scene display by mode: 0 holds an int converted by ColorTemperaturePicker, 1 an HSV float
    // array, 2 a Sequence drawn as a left-to-right gradient. Only mode 0 tolerates a null scene;
    // the other modes need one.
    if (mSchedule.mode == 0) {
      if (mSchedule.scene != null) {
        schedule_color.setImageDrawable(new ColorDrawable(ColorTemperaturePicker.getColor((int) mSchedule.scene)));
        schedule_sequence.setVisibility(View.GONE);
      }
    } else if (mSchedule.mode == 1) {
      schedule_color.setImageDrawable(new ColorDrawable(Color.HSVToColor((float[]) mSchedule.scene)));
      schedule_sequence.setVisibility(View.GONE);
    } else if (mSchedule.mode == 2) {
      Sequence sceneS = (Sequence) mSchedule.scene;
      GradientDrawable gradientDrawable;
      int[] colors = new int[sceneS.colors.size()];
      for (int i = 0; i < colors.length; i++) {
        colors[i] = sceneS.colors.get(i).intValue();
      }
      gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
      schedule_sequence.setImageDrawable(gradientDrawable);
      schedule_color.setVisibility(View.GONE);
    }

    schedule_brightness.setProgress(mSchedule.brightness);

    // The brightness bar takes the scene's color. For a sequence it uses colors.get(6) when preset
    // is 12 and colors.get(3) otherwise, so the list must hold at least seven or four entries.
    if (mSchedule.scene != null) {
      ColorStateList color;
      if (mSchedule.mode == 0) {
        color = ColorStateList.valueOf(ColorTemperaturePicker.getColor((int) mSchedule.scene));
      } else if (mSchedule.mode == 1) {
        color = ColorStateList.valueOf(Color.HSVToColor((float[]) mSchedule.scene));
      } else {
        color = (((Sequence) mSchedule.scene).preset == 12) ? ColorStateList.valueOf(((Sequence) mSchedule.scene).colors.get(6)) : ColorStateList.valueOf(((Sequence) mSchedule.scene).colors.get(3));
      }
      AbsSeekBarCompat.setThumbTintList(schedule_brightness, color);
      AbsSeekBarCompat.setProgressTintList(schedule_brightness, color);
    }

    // From here on every widget listener raises the change flag, which drives the discard
    // confirmation and keeps onRead from replacing the edits.
    enable_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mSchedule.setHasChangeToSave(true);
        mSchedule.enabled = isChecked;
      }
    });

    // Each listener reads the current start or end time in its constructor to seed the time
    // picker.
    start_time.setOnClickListener(new HourClickListener(true));

    end_time.setOnClickListener(new HourClickListener(false));

    // The label follows the thumb; the duration is stored and flagged only when the thumb is
    // released, and only for dawn schedules.
    dawn_duration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        text_dawn.setText(getString(R.string.format_min, dawn_duration.getProgress()));
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        mSchedule.setHasChangeToSave(true);
        if (mType.equals(SCHEDULE_TYPE.DAWN_SIMULATOR)) {
          ((DawnSimulator) mSchedule).dawnDuration = seekBar.getProgress();
        }
      }
    });
    random_schedule_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (mType.equals(SCHEDULE_TYPE.PRESENCE_SIMULATOR)) {
          mSchedule.setHasChangeToSave(true);
          ((PresenceSimulator) mSchedule).randomSchedule = isChecked;
        }
      }
    });

    // Each toggle installs a new brightness touch guard that captures isChecked, so later touches
    // follow the last toggle instead of re-reading turnOn.
    turn_on_off.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (mType.equals(SCHEDULE_TYPE.PROGRAM)) {
          mSchedule.setHasChangeToSave(true);
          ((Program) mSchedule).turnOn = isChecked;
          layout_schedule_scene.setAlpha(isChecked ? 1f : 0.3f);
          schedule_brightness.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
              return (mType.equals(SCHEDULE_TYPE.PROGRAM)) && !isChecked ? true : schedule_brightness.onTouchEvent(event);
            }
          });
        }
      }
    });
    day_1.setOnClickListener(new DayClickListener(1));
    day_2.setOnClickListener(new DayClickListener(2));
    day_3.setOnClickListener(new DayClickListener(3));
    day_4.setOnClickListener(new DayClickListener(4));
    day_5.setOnClickListener(new DayClickListener(5));
    day_6.setOnClickListener(new DayClickListener(6));
    day_7.setOnClickListener(new DayClickListener(0));
    // Scene editing is offered only when the resolved fixed white temperature is -1; otherwise
    // both scene views are dimmed to 30% and get no click listener.
    if (whiteTemperatureFixed == -1) {
      final boolean finalIsWhiteTemperature = isWhiteTemperature;
      final int finalLightModeS = lightMode;
      schedule_color.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The flag is raised on every tap, before the program turnOn check. mLastScenePage
          // reopens the chooser on the page of the last choice; it is -1 until a choice is made.
          mSchedule.setHasChangeToSave(true);
          if (!mType.equals(SCHEDULE_TYPE.PROGRAM) || ((Program) mSchedule).turnOn) {
            SceneDialogFragment.instantiate(mLastScenePage, finalLightModeS, finalIsWhiteTemperature, mSchedule.mode, mSchedule.scene).show(getChildFragmentManager(), null);
          }
        }
      });
      schedule_sequence.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mSchedule.setHasChangeToSave(true);
          if (!mType.equals(SCHEDULE_TYPE.PROGRAM) || ((Program) mSchedule).turnOn) {
            SceneDialogFragment.instantiate(mLastScenePage, finalLightModeS, finalIsWhiteTemperature, mSchedule.mode, mSchedule.scene).show(getChildFragmentManager(), null);
          }
        }
      });
    } else {
      schedule_color.setAlpha(0.3f);
      schedule_sequence.setAlpha(0.3f);
    }

    // Brightness is stored and flagged only on release; setProgress calls elsewhere do not reach
    // mSchedule because onProgressChanged is empty.
    schedule_brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        mSchedule.setHasChangeToSave(true);
        mSchedule.brightness = seekBar.getProgress();
      }
    });
  }

  @Override
  public void onStart() {
    super.onStart();
    final Dialog dialog = getDialog();
    if (dialog != null && dialog.getWindow() != null) {
      // MATCH_PARENT on both axes turns the dialog into a full-screen page; the null checks cover
      // a fragment that has no dialog or window.
      dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
      dialog.getWindow().setWindowAnimations(android.R.style.Animation_Dialog);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (referenceController != null) {
      // Pairs with the registration in onActivityCreated; skipped when no controller was ever set.
      referenceController.unregisterDeviceListener(mListener);
    }
  }

  /**
   * Opens the time picker for the start time (true) or the end time (false) and writes the picked
   * value into mSchedule. hour and min seed the picker; they are read once in the constructor and
   * then change only when a time is set. PRESENCE_SIMULATOR and TIMER leave both at 0.
   */
  private class HourClickListener implements View.OnClickListener {
    private boolean start;
    private int hour, min;

    private HourClickListener(boolean start) {
      this.start = start;
      // A program has only a start time, so it reads startTime for both flags.
      switch (mType) {
        case NIGHTLIGHT:
          hour = start ? ((Nightlight) mSchedule).startTime.hourOfDay : ((Nightlight) mSchedule).endTime.hourOfDay;
          min = start ? ((Nightlight) mSchedule).startTime.minute : ((Nightlight) mSchedule).endTime.minute;
          break;
        case DAWN_SIMULATOR:
          hour = start ? ((DawnSimulator) mSchedule).startTime.hourOfDay : ((DawnSimulator) mSchedule).endTime.hourOfDay;
          min = start ? ((DawnSimulator) mSchedule).startTime.minute : ((DawnSimulator) mSchedule).endTime.minute;
          break;
        case PROGRAM:
          hour = ((Program) mSchedule).startTime.hourOfDay;
          min = ((Program) mSchedule).startTime.minute;
          break;
      }
    }

    @Override
    public void onClick(View v) {
      TimePickerDialog dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute) {
          // A -1 hour or minute counts as no choice: nothing is stored and the change flag keeps
          // its value.
          if (hourOfDay == -1 || minute == -1) {
            return;
          }
          mSchedule.setHasChangeToSave(true);
          // An existing Hour is updated in place, and a new Hour is created only when the slot is
          // null. Picking 6:30 for a start of 22:00 makes startTime 6:30 and the label 06:30.
          switch (mType) {
            case NIGHTLIGHT:
              StartAndEndTime nightlight = (StartAndEndTime) mSchedule;
              if (start) {
                if (nightlight.getStartTime() == null) {
                  nightlight.setStartTime(new Hour(hourOfDay, minute));
                } else {
                  nightlight.getStartTime().hourOfDay = hourOfDay;
                  nightlight.getStartTime().minute = minute;
                }
                start_time.setText(showHour(nightlight.getStartTime()));
                hour = hourOfDay;
                min = minute;
              } else {
                if (nightlight.getEndTime() == null) {
                  nightlight.setEndTime(new Hour(hourOfDay, minute));
                } else {
                  nightlight.getEndTime().hourOfDay = hourOfDay;
                  nightlight.getEndTime().minute = minute;
                }
                end_time.setText(showHour(nightlight.getEndTime()));
                hour = hourOfDay;
                min = minute;
              }
              break;
            case DAWN_SIMULATOR:
              StartAndEndTime dawnSimulator = (StartAndEndTime) mSchedule;
              if (start) {
                if (dawnSimulator.getStartTime() == null) {
                  dawnSimulator.setStartTime(new Hour(hourOfDay, minute));
                } else {
                  dawnSimulator.getStartTime().hourOfDay = hourOfDay;
                  dawnSimulator.getStartTime().minute = minute;
                }
                start_time.setText(showHour(dawnSimulator.getStartTime()));
                hour = hourOfDay;
                min = minute;
              } else {
                if (dawnSimulator.getEndTime() == null) {
                  dawnSimulator.setEndTime(new Hour(hourOfDay, minute));
                } else {
                  dawnSimulator.getEndTime().hourOfDay = hourOfDay;
                  dawnSimulator.getEndTime().minute = minute;
                }
                // An end time picked while endOn is set is still stored, but the label keeps
                // showing never.
                if (((DawnSimulator) mSchedule).endOn) {
                  end_time.setText(R.string.never);
                  hour = hourOfDay;
                  min = minute;
                } else {
                  end_time.setText(showHour(dawnSimulator.getEndTime()));
                  hour = hourOfDay;
                  min = minute;
                }
              }
              break;
            case PROGRAM:
              StartAndEndTime program = (StartAndEndTime) mSchedule;
              if (program.getStartTime() == null) {
                program.setStartTime(new Hour(hourOfDay, minute));
              } else {
                program.getStartTime().hourOfDay = hourOfDay;
                program.getStartTime().minute = minute;
              }
              start_time.setText(showHour(program.getStartTime()));
              hour = hourOfDay;
              min = minute;
              break;
          }
        }
      }, hour, min);
      // The picker's extra seek bar and text are not used for schedules and stay hidden.
      dialog.getSeekBar().setVisibility(View.GONE);
      dialog.getTextView().setVisibility(View.GONE);
      // For the dawn end time the checkbox writes endOn as soon as it is toggled, even if the
      // picker is then cancelled, and greys the time picker while set. The end label changes only
      // through onTimeSet.
      if (mType.equals(SCHEDULE_TYPE.DAWN_SIMULATOR)) {
        if (!start) {
          dialog.getTimePicker().setAlpha(((DawnSimulator) mSchedule).endOn ? 0.3f : 1f);
          dialog.getLayoutCheckBox().setVisibility(View.VISIBLE);
          dialog.getCheckBox().setChecked(((DawnSimulator) mSchedule).endOn);
          dialog.getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
              ((DawnSimulator) mSchedule).endOn = isChecked;
              dialog.getTimePicker().setAlpha(isChecked ? 0.3f : 1f);
            }
          });
        }
      }
      dialog.show();
    }
  }

  /**
   * Toggles one weekday index in daysOfWeek; index 0 belongs to day_7.
   */
  private class DayClickListener implements View.OnClickListener {
    private int dayIndex;

    private DayClickListener(int dayIndex) {
      this.dayIndex = dayIndex;
    }

    @Override
    public void onClick(View v) {
      mSchedule.setHasChangeToSave(true);
      // The clicked view is the day's own view, so !v.isActivated() is the new state and the flip
      // below matches it. Tapping an inactive day_3 sets daysOfWeek[3] to true and activates
      // day_3.
      setRepeat(mSchedule, dayIndex, !v.isActivated());
      if (dayIndex == 1) {
        day_1.setActivated(!day_1.isActivated());
      } else if (dayIndex == 2) {
        day_2.setActivated(!day_2.isActivated());
      } else if (dayIndex == 3) {
        day_3.setActivated(!day_3.isActivated());
      } else if (dayIndex == 4) {
        day_4.setActivated(!day_4.isActivated());
      } else if (dayIndex == 5) {
        day_5.setActivated(!day_5.isActivated());
      } else if (dayIndex == 6) {
        day_6.setActivated(!day_6.isActivated());
      } else if (dayIndex == 0) {
        day_7.setActivated(!day_7.isActivated());
      }
    }
  }

  /**
   * Registered only on referenceController, so reads and write confirmations come from that one
   * device.
   */
  private final DeviceController.DeviceListener mListener = new SimpleDeviceListener() {

    @Override
    public void onConnected(DeviceController controller) {
      // On connection it requests the property of the current type; TIMER has no case and requests
      // nothing.
      switch (mType) {
        case NIGHTLIGHT:
          controller.read("nightlight");
          break;
        case DAWN_SIMULATOR:
          controller.read("dawn_simulator");
          break;
        case PRESENCE_SIMULATOR:
          controller.read("presence_simulator");
          break;
        case PROGRAM:
          controller.read("program");
          break;
      }
    }

    @Override
    public void onWrite(DeviceController controller, String key, Object... params) {
      // Only a write of this dialog's own property counts: the schedule in params[0] goes to the
      // parent's OnScheduleChangeListener, then the dialog closes.
      if ((key.equals("nightlight") && mType.equals(SCHEDULE_TYPE.NIGHTLIGHT)) ||
              (key.equals("dawn_simulator") && mType.equals(SCHEDULE_TYPE.DAWN_SIMULATOR)) ||
              (key.equals("presence_simulator") && mType.equals(SCHEDULE_TYPE.PRESENCE_SIMULATOR)) ||
              (key.equals("program") && mType.equals(SCHEDULE_TYPE.PROGRAM))) {
        ((OnScheduleChangeListener) getParentFragment()).onScheduleChange((Schedule) params[0]);
        ScheduleDialogFragment.this.dismiss();
      }
    }

    @Override
    public void onRead(DeviceController controller, String key, Object... params) {
      if ((key.equals("nightlight") && mType.equals(SCHEDULE_TYPE.NIGHTLIGHT)) ||
              (key.equals("dawn_simulator") && mType.equals(SCHEDULE_TYPE.DAWN_SIMULATOR)) ||
              (key.equals("presence_simulator") && mType.equals(SCHEDULE_TYPE.PRESENCE_SIMULATOR)) ||
              (key.equals("program") && mType.equals(SCHEDULE_TYPE.PROGRAM))) {

        Schedule schedule = (Schedule) params[0];
        // A device value is adopted only when it is present and no local edits are pending, so a
        // late read cannot overwrite the user's changes; the widgets are then refilled from it.
        if ((schedule != null) && (mSchedule == null || !mSchedule.hasChangeToSave())) {
          mSchedule = schedule;
          enable_switch.setChecked(mSchedule.enabled || mSchedule.isEmpty());
          switch (mType) {
            case NIGHTLIGHT:
              start_time.setText(showHour(((Nightlight) mSchedule).startTime));
              end_time.setText(showHour(((Nightlight) mSchedule).endTime));
              break;
            case DAWN_SIMULATOR:
              start_time.setText(showHour(((DawnSimulator) mSchedule).startTime));
              if (((DawnSimulator) mSchedule).endOn) {
                end_time.setText(R.string.never);
              } else {
                end_time.setText(showHour(((DawnSimulator) mSchedule).endTime));
              }
              dawn_duration.setProgress(((DawnSimulator) mSchedule).dawnDuration);
              break;
            case PRESENCE_SIMULATOR:
              boolean[] presenceSchedule = ((PresenceSimulator) mSchedule).schedule;
              if (mSchedule.isEmpty()) {
                presenceSchedule = Arrays.copyOf(PresenceSimulator.defaultSchedule, PresenceSimulator.defaultSchedule.length);
              }
              scheduler_24h.setSchedule(presenceSchedule);
              random_schedule_switch.setChecked(((PresenceSimulator) mSchedule).randomSchedule);
              if (((PresenceSimulator) mSchedule).startOnLevel > -1) {
                mShutterOpenLevel.setText("" + ((PresenceSimulator) mSchedule).startOnLevel + "%");
                mShutterOpenSeek.setProgress(((PresenceSimulator) mSchedule).startOnLevel);
              }
              if (((PresenceSimulator) mSchedule).stopOnLevel > -1) {
                mShutterCloseLevel.setText("" + ((PresenceSimulator) mSchedule).stopOnLevel + "%");
                mShutterCloseSeek.setProgress(((PresenceSimulator) mSchedule).stopOnLevel);
              }
              if (mIsShutter && mSchedule.isEmpty()) {
                mShutterOpenLevel.setText("100%");
                mShutterOpenSeek.setProgress(100);
                mShutterCloseLevel.setText("0%");
                mShutterCloseSeek.setProgress(0);
              }
              break;
            case PROGRAM:
              start_time.setText(showHour(((Program) mSchedule).startTime));
              turn_on_off.setChecked(((Program) mSchedule).turnOn);
              layout_schedule_scene.setAlpha(((Program) mSchedule).turnOn ? 1f : 0.3f);
              schedule_brightness.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                  return (mType.equals(SCHEDULE_TYPE.PROGRAM)) && !((Program) mSchedule).turnOn ? true : schedule_brightness.onTouchEvent(event);
                }
              });
              break;
            default:
              break;
          }

          day_1.setActivated(mSchedule.daysOfWeek[1]);
          day_2.setActivated(mSchedule.daysOfWeek[2]);
          day_3.setActivated(mSchedule.daysOfWeek[3]);
          day_4.setActivated(mSchedule.daysOfWeek[4]);
          day_5.setActivated(mSchedule.daysOfWeek[5]);
          day_6.setActivated(mSchedule.daysOfWeek[6]);
          day_7.setActivated(mSchedule.daysOfWeek[0]);

          // Both scene views get explicit visibility here, since an earlier fill or scene choice
          // may have hidden either one.
          if (mSchedule.mode == 0) {
            schedule_color.setImageDrawable(new ColorDrawable(ColorTemperaturePicker.getColor((int) mSchedule.scene)));
            schedule_sequence.setVisibility(View.GONE);
            schedule_color.setVisibility(View.VISIBLE);
          } else if (mSchedule.mode == 1) {
            schedule_color.setImageDrawable(new ColorDrawable(Color.HSVToColor((float[]) mSchedule.scene)));
            schedule_sequence.setVisibility(View.GONE);
            schedule_color.setVisibility(View.VISIBLE);
          } else if (mSchedule.mode == 2) {
            Sequence sceneS = (Sequence) mSchedule.scene;
            GradientDrawable gradientDrawable;
            int[] colors = new int[sceneS.colors.size()];
            for (int i = 0; i < colors.length; i++) {
              colors[i] = sceneS.colors.get(i).intValue();
            }
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
            schedule_sequence.setImageDrawable(gradientDrawable);
            schedule_sequence.setVisibility(View.VISIBLE);
            schedule_color.setVisibility(View.GONE);
          }

          schedule_brightness.setProgress(mSchedule.brightness);

          // Mode 2 keeps the white default tint here, unlike the first fill, which tints from the
          // sequence colors.
          ColorStateList color = ColorStateList.valueOf(Color.WHITE);
          if (mSchedule.mode == 0) {
            color = ColorStateList.valueOf(ColorTemperaturePicker.getColor((int) mSchedule.scene));
          } else if (mSchedule.mode == 1) {
            color = ColorStateList.valueOf(Color.HSVToColor((float[]) mSchedule.scene));
          }
          AbsSeekBarCompat.setThumbTintList(schedule_brightness, color);
          AbsSeekBarCompat.setProgressTintList(schedule_brightness, color);
          // Filling the switches above runs their listeners; the adopted schedule has no local edits.
          mSchedule.setHasChangeToSave(false);
        }
      }
    }
  };

  // Syntactic sugar.
  public static ScheduleDialogFragment instantiate(SCHEDULE_TYPE type, Schedule schedule) {
    // The arguments bundle stays empty; the type and the schedule live only in fields.
    Bundle args = new Bundle();
    ScheduleDialogFragment dialog = new ScheduleDialogFragment();
    // The deep clone keeps edits off the caller's object until the parent receives the written
    // schedule. The schedule's class must match type or the cast throws ClassCastException.
    switch (type) {
      case NIGHTLIGHT:
        dialog.mSchedule = ((Nightlight) schedule).deepClone();
        break;
      case DAWN_SIMULATOR:
        dialog.mSchedule = ((DawnSimulator) schedule).deepClone();
        break;
      case PRESENCE_SIMULATOR:
        dialog.mSchedule = ((PresenceSimulator) schedule).deepClone();
        break;
      case PROGRAM:
        dialog.mSchedule = ((Program) schedule).deepClone();
        break;
      case TIMER:
        dialog.mSchedule = ((ScheduleTimer) schedule).deepClone();
        break;
    }
    dialog.mType = type;
    dialog.setArguments(args);
    return dialog;
  }

  /**
   * Formats a zero-padded HH:MM string: Hour(7, 5) gives 07:05, and null gives an empty label.
   */
  String showHour(Hour hour) {
    String time = "";
    if (hour != null) {
      int hourOfDay = hour.hourOfDay;
      int minute = hour.minute;
      String hourString = hourOfDay < 10 ? "0" + hourOfDay : "" + hourOfDay;
      String minuteString = minute < 10 ? "0" + minute : "" + minute;
      time = hourString + ":" + minuteString;
    }
    return time;
  }

  // True - on
  // False - off
  void setRepeat(Schedule schedule, int daysOfWeek, boolean day) {
    // daysOfWeek is used as an index here, 0 to 6 as the day views pass it; an index beyond the
    // array throws ArrayIndexOutOfBoundsException.
    schedule.daysOfWeek[daysOfWeek] = day;
  }

  /**
   * Each type carries its toolbar title and the property key used both to pick controllers and to
   * write the schedule.
   */
  public enum SCHEDULE_TYPE {
    NIGHTLIGHT(R.string.nightlight, "nightlight"),
    DAWN_SIMULATOR(R.string.dawn_simulator, "dawn_simulator"),
    PRESENCE_SIMULATOR(R.string.presence_simulator, "presence_simulator"),
    PROGRAM(R.string.program, "program"),
    TIMER(R.string.timer, "timer");

    int titleResId;
    String property;

    SCHEDULE_TYPE(int titleResId, String property) {
      this.titleResId = titleResId;
      this.property = property;
    }

    public int getTitleResId() {
      return titleResId;
    }

    public String getProperty() {
      return property;
    }
  }

  @Override
  public void onFavoriteClick(Favorite favorite) {
    // No change flag is raised here, because the tap that opened the chooser has already raised
    // it.
    mLastScenePage = 0;
    mSchedule.setMode(favorite.lightMode);
    float[] tmpColor = new float[3];
    // In mode 1 the favorite's ARGB color becomes HSV. Mode 0 stores the white temperature int
    // with the white brightness; any other mode stores the HSV array with the color brightness.
    if (mSchedule.mode == 1) {
      Color.colorToHSV(favorite.color, tmpColor);
    }
    mSchedule.scene = mSchedule.mode == 0 ? favorite.whiteTemperature : tmpColor;
    mSchedule.brightness = mSchedule.mode == 0 ? favorite.whiteBrightness : favorite.colorBrightness;
    if (mSchedule.mode == 0) {
      schedule_color.setImageDrawable(new ColorDrawable(ColorTemperaturePicker.getColor((int) mSchedule.scene)));
    } else {
      schedule_color.setImageDrawable(new ColorDrawable(Color.HSVToColor((float[]) mSchedule.scene)));
    }
    schedule_sequence.setVisibility(View.GONE);
    schedule_color.setVisibility(View.VISIBLE);
    // This setProgress does not reach mSchedule, since that bar's onProgressChanged is empty; the
    // brightness was already stored above.
    schedule_brightness.setProgress(mSchedule.brightness);
    ColorStateList color;
    if (mSchedule.mode == 0) {
      color = ColorStateList.valueOf(ColorTemperaturePicker.getColor((int) mSchedule.scene));
    } else {
      color = ColorStateList.valueOf(Color.HSVToColor((float[]) mSchedule.scene));
    }
    AbsSeekBarCompat.setThumbTintList(schedule_brightness, color);
    AbsSeekBarCompat.setProgressTintList(schedule_brightness, color);
  }

  @Override
  public void onColorTemperatureClick(int lightMode, int color) {
    mLastScenePage = 1;
    // Unlike a favorite, this choice leaves the stored brightness unchanged.
    mSchedule.setMode(lightMode);
    float[] colorHSV = new float[3];
    if (mSchedule.mode == 1) {
      Color.colorToHSV(color, colorHSV);
    }
    mSchedule.scene = mSchedule.mode == 0 ? color : colorHSV;
    if (mSchedule.mode == 0) {
      schedule_color.setImageDrawable(new ColorDrawable(ColorTemperaturePicker.getColor((int) mSchedule.scene)));
    } else {
      schedule_color.setImageDrawable(new ColorDrawable(Color.HSVToColor((float[]) mSchedule.scene)));
    }
    schedule_color.setVisibility(View.VISIBLE);
    schedule_sequence.setVisibility(View.GONE);
    ColorStateList colorS;
    if (mSchedule.mode == 0) {
      colorS = ColorStateList.valueOf(ColorTemperaturePicker.getColor((int) mSchedule.scene));
    } else {
      colorS = ColorStateList.valueOf(Color.HSVToColor((float[]) mSchedule.scene));
    }
    AbsSeekBarCompat.setThumbTintList(schedule_brightness, colorS);
    AbsSeekBarCompat.setProgressTintList(schedule_brightness, colorS);
  }

  @Override
  public void onSequenceClick(Sequence sceneS) {
    mLastScenePage = 2;
    mSchedule.setMode(2);
    mSchedule.scene = sceneS;
    schedule_color.setVisibility(View.GONE);
    schedule_sequence.setVisibility(View.VISIBLE);
    GradientDrawable gradientDrawable;
    int[] colors = new int[sceneS.colors.size()];
    for (int i = 0; i < colors.length; i++) {
      colors[i] = sceneS.colors.get(i).intValue();
    }
    gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
    schedule_sequence.setImageDrawable(gradientDrawable);
    // The bar tint follows the same rule as in onActivityCreated: the seventh color for preset 12,
    // otherwise the fourth.
    ColorStateList color = (((Sequence) mSchedule.scene).preset == 12) ? ColorStateList.valueOf(((Sequence) mSchedule.scene).colors.get(6)) : ColorStateList.valueOf(((Sequence) mSchedule.scene).colors.get(3));
    AbsSeekBarCompat.setThumbTintList(schedule_brightness, color);
    AbsSeekBarCompat.setProgressTintList(schedule_brightness, color);
  }

  @Override
  public void onSchedulerChange(boolean[] schedule) {
    // Called by the 24-hour grid after setFragmentForCallback; the array reference is kept as
    // passed, not copied.
    mSchedule.setHasChangeToSave(true);
    ((PresenceSimulator) mSchedule).schedule = schedule;
  }

  /**
   * Must be called before the dialog reaches onActivityCreated; the field is not saved, so a
   * recreated fragment does not have it.
   */
  public void setReferenceController(DeviceController referenceController) {
    this.referenceController = referenceController;
  }
}
