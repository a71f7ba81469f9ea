/*
 * Edits one PlugSchedule in a full-screen dialog and sends it to the parent fragment's devices.
 * The edited object, mSchedule, is a deep clone made by instantiate(item) or updateSchedule, and
 * it must be set before onActivityCreated, which reads it while wiring the switch, day boxes, time
 * pickers and, for shutters, the level seek bars. User edits write straight into mSchedule and set
 * its change flag once a click or touch completes. The Save item writes mSchedule to every parent
 * controller, and the first controller's write callback hands it to the parent and closes the
 * dialog. The parent must be a DeviceControlFragment that also implements
 * OnSchedulerChangeListener.
 */
package com.melmelio.smart.control.plugs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.schedules.PlugSchedule;
import com.melmelio.core.util.DateUtils;
import com.melmelio.core.util.Hour;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SimpleDeviceListener;
import com.melmelio.smart.control.lights.TimePickerDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SchedulePlugDialogFragment extends DialogFragment
		implements OnSchedulerChangeListener {

	/**
	 * Inflated in onCreateView; being static and non-final, reassigning it changes the layout of
	 * every instance created afterwards.
	 */
	public static int LAYOUT_ID = R.layout.dialog_fragment_schedule_plug_mesh;

	/**
	 * The first entry of deviceControllersList and the only controller mListener is registered
	 * with, so onWrite and onRead react to this device alone; set in onActivityCreated and used
	 * again in onDestroy.
	 */
	private DeviceController mDeviceController;

	/**
	 * A copy of the parent's controllers taken in onActivityCreated; Save writes the schedule to
	 * each of them in list order.
	 */
	ArrayList<DeviceController> deviceControllersList;

	@BindView(R.id.toolbar)
	Toolbar mToolbar;

	@BindView(R.id.alarm_switch)
	SwitchCompat mEnable;

	/**
	 * This group is shown only for shutters (mIsShutter); the open/close layout below is shown
	 * otherwise.
	 */
	@BindView(R.id.shuter_levels)
	LinearLayout mLayoutShutters;
	@BindView(R.id.level_open_procent)
	TextView mShutterOpenLevel;
	@BindView(R.id.level_close_procent)
	TextView mShutterCloseLevel;
	@BindView(R.id.level_open_seek)
	SeekBar mShutterOpenSeek;
	@BindView(R.id.level_close_seek)
	SeekBar mShutterCloseSeek;
	@BindView(R.id.level_open_start_time)
	TextView mShutterOpenTime;
	@BindView(R.id.level_close_start_time)
	TextView mShutterCloseTime;

	@BindView(R.id.open_close_layout)
	LinearLayout mLayoutOpenClose;
	@BindView(R.id.open_hour_layout)
	LinearLayout mOpenHourLayout;
	@BindView(R.id.close_hour_layout)
	LinearLayout mCloseHourLayout;

	/**
	 * mDay1 to mDay6 show daysOfWeek[1] to daysOfWeek[6], while mDay7 shows daysOfWeek[0].
	 */
	@BindView(R.id.day_1)
	TextView mDay1;
	@BindView(R.id.day_2)
	TextView mDay2;
	@BindView(R.id.day_3)
	TextView mDay3;
	@BindView(R.id.day_4)
	TextView mDay4;
	@BindView(R.id.day_5)
	TextView mDay5;
	@BindView(R.id.day_6)
	TextView mDay6;
	@BindView(R.id.day_7)
	TextView mDay7;

	/**
	 * Every time label is written together with its shutter twin (mShutterOpenTime or
	 * mShutterCloseTime), so whichever layout is visible is current.
	 */
	@BindView(R.id.start_time)
	TextView mStartTime;
	@BindView(R.id.end_time)
	TextView mEndTime;
	@BindView(R.id.text_start_time)
	TextView mTextStartTime;
	@BindView(R.id.text_end_time)
	TextView mTextEndTime;

	/**
	 * Registered with mDeviceController in onActivityCreated and removed in onDestroy.
	 */
	private final DeviceController.DeviceListener mListener = new SimpleDeviceListener() {

		// Any write from the listened controller, whatever its itemName, casts params[0] to
		// PlugSchedule for the parent and then closes the dialog, so the dialog stays open after
		// Save until this callback arrives.
		@Override
		public void onWrite(DeviceController controller, String itemName, Object... params) {
			((OnSchedulerChangeListener) getParentFragment()).onScheduleChange((PlugSchedule) params[0]);
			dismiss();
		}

		@Override
		public void onRead(DeviceController controller, String itemName, Object... params) {
			// Reads are ignored while the user has unsaved edits, so a device report never
			// overwrites them; schedules for another slot (index differs from mItemSchedule) are
			// ignored too, as are all schedules while mItemSchedule is unset.
			if (params[0] instanceof PlugSchedule) {
				if (mSchedule == null || !mSchedule.hasChangeToSave()) {

					PlugSchedule schedule = (PlugSchedule) params[0];

					if (schedule != null) {

						if (mItemSchedule == null || mItemSchedule.index != schedule.index) {
							return;
						}

						// The device's object itself becomes the edited schedule, so later edits
						// change that object directly.
						mSchedule = schedule;

						mEnable.setChecked(mSchedule.enabled);

						// A disabled start shows R.string.never; for example startOn true with
						// 7:05 shows "07:05".
						String startTimeText = getString(R.string.never);
						if (mSchedule.startOn)
							startTimeText = showHour(mSchedule.startTime);
						mStartTime.setText(startTimeText);
						mShutterOpenTime.setText(startTimeText);

						String endTimeText = getString(R.string.never);
						if (mSchedule.stopOn)
							endTimeText = showHour(mSchedule.stopTime);
						mEndTime.setText(endTimeText);
						mShutterCloseTime.setText(endTimeText);

						// A level of -1 or below leaves the label and seek bar as they were.
						if (mSchedule.startOnLevel > -1) {
							mShutterOpenLevel.setText(mSchedule.startOnLevel + "%");
							mShutterOpenSeek.setProgress(mSchedule.startOnLevel);
						}

						if (mSchedule.stopOnLevel > -1) {
							mShutterCloseLevel.setText(mSchedule.stopOnLevel + "%");
							mShutterCloseSeek.setProgress(mSchedule.stopOnLevel);
						}

						// Same index-to-box mapping as in onActivityCreated: index 0 is shown by
						// the seventh box.
						mDay1.setActivated(mSchedule.daysOfWeek[1]);
						mDay2.setActivated(mSchedule.daysOfWeek[2]);
						mDay3.setActivated(mSchedule.daysOfWeek[3]);
						mDay4.setActivated(mSchedule.daysOfWeek[4]);
						mDay5.setActivated(mSchedule.daysOfWeek[5]);
						mDay6.setActivated(mSchedule.daysOfWeek[6]);
						mDay7.setActivated(mSchedule.daysOfWeek[0]);
					}
				}
			}
		}

		@Override
		public void onConnected(DeviceController controller) {
		}
	};
	/**
	 * The schedule this dialog edits; instantiate(item), updateSchedule and onScheduleChange all
	 * replace it.
	 */
	private PlugSchedule mSchedule;
	/**
	 * The caller's object passed to updateSchedule; onRead accepts only schedules with its index,
	 * and Save copies the edits back into it.
	 */
	private PlugSchedule mItemSchedule;
	/**
	 * True when the first device's properties contain "movement_linear"; chooses the visible
	 * layout and the wording of the picker's checkbox.
	 */
	boolean mIsShutter;

	/**
	 * The clone keeps the caller's item untouched until Save; nothing is put in the arguments, so
	 * the clone lives only in this instance's field.
	 */
	public static SchedulePlugDialogFragment instantiate(PlugSchedule item) {
		Bundle args = new Bundle();

		SchedulePlugDialogFragment f = new SchedulePlugDialogFragment();
		f.mSchedule = item.deepClone();
		f.setArguments(args);
		return f;
	}

	/**
	 * Leaves mSchedule null, so updateSchedule must be called before onActivityCreated
	 * dereferences it.
	 */
	public static SchedulePlugDialogFragment instantiate() {
		Bundle args = new Bundle();

		SchedulePlugDialogFragment f = new SchedulePlugDialogFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme set here is what getTheme() returns in onCreateDialog.
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(LAYOUT_ID, container, false);
		// Fills every @BindView field; onActivityCreated relies on them being bound already.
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
		// The device controllers of the parent fragment; the first one is listened to
		deviceControllersList = new ArrayList<>();
		// The parent must be a DeviceControlFragment and must supply at least one controller,
		// since get(0) below fails on an empty list.
		List<DeviceController> deviceControllers = ((DeviceControlFragment) getParentFragment()).getControllers();

		final Iterator<DeviceController> iterator = deviceControllers.iterator();
		while (iterator.hasNext()) {
			final DeviceController controller = iterator.next();
			deviceControllersList.add(controller);
		}

		mDeviceController = deviceControllersList.get(0);
		mDeviceController.registerDeviceListener(mListener);

		// The width is known only after layout, so the gradient is built in a global layout
		// listener; the listener stays registered and rebuilds the drawable on each layout pass.
		ViewTreeObserver vto = mShutterOpenSeek.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				//block for gradient view
				int width = mShutterOpenSeek.getWidth();
				// The gradient runs from x = width to x = 0, so the first colour sits at the right
				// end; with width 500, the stop at 0.8 falls at x = 100 and CLAMP paints x 0 to
				// 100 with the last colour.
				Shader shader = new LinearGradient(
						width, 0, 0, 0,
						new int[]{0xFFFF3200, 0xFFFF8C00, 0xFF00A0FF},
						new float[]{0, 0.55f, 0.8f},
						Shader.TileMode.CLAMP);

				ShapeDrawable gradShapeDrawable;
				RectShape r = new RectShape();
				r.resize(width, 1f);

				gradShapeDrawable = new ShapeDrawable(r);
				gradShapeDrawable.getPaint().setShader(shader);

				mShutterOpenSeek.setProgressDrawable(gradShapeDrawable);

				int max = mShutterOpenSeek.getMax();
				// Secondary progress at max keeps the whole track drawn regardless of the current
				// progress.
				mShutterOpenSeek.setSecondaryProgress(max);
			}
		});

		ViewTreeObserver ov = mShutterCloseSeek.getViewTreeObserver();
		ov.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				mShutterCloseSeek.getMax();
				// The close bar keeps its default track; its thumb is tinted instead in
				// onProgressChanged below.
				mShutterCloseSeek.setSecondaryProgress(100);
			}
		});


		mToolbar.setTitle(R.string.program);

		mToolbar.inflateMenu(R.menu.dialog_fragment_schedule);

		mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Save copies the edits into the caller's object before writing the same mSchedule
				// object to every controller.
				if (item.getItemId() == R.id.menu_save) {

					// mItemSchedule is set only by updateSchedule and is null after the dialog is
					// recreated.
					if (mItemSchedule != null)
						mItemSchedule.copyInternal(mSchedule);

					for (DeviceController itemDc : deviceControllersList) {
						itemDc.write("plug_mesh_schedule", mSchedule);
					}
				}
				// Returning true consumes every menu click, including items other than Save.
				return true;
			}
		});
		mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same confirm-before-discard logic as onBackPressed in onCreateDialog; here
				// dismiss() is the fragment's.
				if (mSchedule.hasChangeToSave()) {
					new AlertDialog.Builder(getContext())
							.setMessage(getString(R.string.ignore_change))
							.setNegativeButton(android.R.string.cancel, null)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
															int which) {
											dismiss();
										}
									}).show();
				} else {
					dismiss();
				}
			}
		});

		mIsShutter = mDeviceController.getDevice().getProperties().contains("movement_linear");

		// shutters extra config
		if (mIsShutter) {
			mLayoutShutters.setVisibility(View.VISIBLE);
			mLayoutOpenClose.setVisibility(View.GONE);

			mTextStartTime.setText(R.string.open);

			mTextEndTime.setText(R.string.close);

		}
		// plug or lamp config
		else {
			mLayoutShutters.setVisibility(View.GONE);
			mLayoutOpenClose.setVisibility(View.VISIBLE);

			mTextStartTime.setText(R.string.turn_on);

			mTextEndTime.setText(R.string.turn_off);

		}

		// Initial fill from mSchedule, mirroring what onRead does when a device report arrives.
		mEnable.setChecked(mSchedule.enabled);

		// A click listener rather than a checked-change listener, so setChecked calls from onRead
		// do not mark the schedule as changed.
		mEnable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSchedule.setHasChangeToSave(true);
				mSchedule.enabled = mEnable.isChecked();
			}
		});

		String startTimeText = getString(R.string.never);
		if (mSchedule.startOn)
			startTimeText = showHour(mSchedule.startTime);

		mStartTime.setText(startTimeText);
		mShutterOpenTime.setText(startTimeText);

		String endTimeText = getString(R.string.never);
		if (mSchedule.stopOn)
			endTimeText = showHour(mSchedule.stopTime);

		mEndTime.setText(endTimeText);
		mShutterCloseTime.setText(endTimeText);


		if (mSchedule.startOnLevel > -1) {
			mShutterOpenLevel.setText(mSchedule.startOnLevel + "%");
			mShutterOpenSeek.setProgress(mSchedule.startOnLevel);
		}

		if (mSchedule.stopOnLevel > -1) {
			mShutterCloseLevel.setText(mSchedule.stopOnLevel + "%");
			mShutterCloseSeek.setProgress(mSchedule.stopOnLevel);
		}

		// Each box shows the first character of DateUtils.weekDay for its index; index 0 labels
		// mDay7.
		mDay1.setText(DateUtils.weekDay(getContext(), 1).substring(0, 1));
		mDay1.setActivated(mSchedule.daysOfWeek[1]);
		mDay2.setText(DateUtils.weekDay(getContext(), 2).substring(0, 1));
		mDay2.setActivated(mSchedule.daysOfWeek[2]);
		mDay3.setText(DateUtils.weekDay(getContext(), 3).substring(0, 1));
		mDay3.setActivated(mSchedule.daysOfWeek[3]);
		mDay4.setText(DateUtils.weekDay(getContext(), 4).substring(0, 1));
		mDay4.setActivated(mSchedule.daysOfWeek[4]);
		mDay5.setText(DateUtils.weekDay(getContext(), 5).substring(0, 1));
		mDay5.setActivated(mSchedule.daysOfWeek[5]);
		mDay6.setText(DateUtils.weekDay(getContext(), 6).substring(0, 1));
		mDay6.setActivated(mSchedule.daysOfWeek[6]);
		mDay7.setText(DateUtils.weekDay(getContext(), 0).substring(0, 1));
		mDay7.setActivated(mSchedule.daysOfWeek[0]);

		// Each HourClickListener copies the current start or stop hour and minute when built, and
		// a picked time updates only the instance that was clicked, so mStartTime and
		// mOpenHourLayout may open the picker at different times.
		mStartTime.setOnClickListener(new HourClickListener(true));

		mOpenHourLayout.setOnClickListener(new HourClickListener(true));

		mEndTime.setOnClickListener(new HourClickListener(false));

		mCloseHourLayout.setOnClickListener(new HourClickListener(false));

		// The indices passed here are the daysOfWeek indices, with 0 going to mDay7.
		mDay1.setOnClickListener(new DayClickListener(1));
		mDay2.setOnClickListener(new DayClickListener(2));
		mDay3.setOnClickListener(new DayClickListener(3));
		mDay4.setOnClickListener(new DayClickListener(4));
		mDay5.setOnClickListener(new DayClickListener(5));
		mDay6.setOnClickListener(new DayClickListener(6));
		mDay7.setOnClickListener(new DayClickListener(0));

		// Progress is written into mSchedule on every change, including setProgress calls from
		// onRead and from the initial fill, while the change flag is set only when a touch ends.
		mShutterOpenSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			int progressChanged;

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				progressChanged = progress;
				mShutterOpenLevel.setText(progressChanged + "%");
				mSchedule.startOnLevel = progress;
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				mSchedule.setHasChangeToSave(true);
            }
        });

        mShutterCloseSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			int progressSeek;

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				progressSeek = progress;
				mShutterCloseLevel.setText(progressSeek + "%");
				mSchedule.stopOnLevel = progress;

				int[] color_list = {0xFFFF3200, 0xFFFF8C00, 0xFF00A0FF};
                float[] position_list = {0, 0.55f, 0.8f};
                // The location is reversed to match the reversed track gradient, with 100 as full
                // scale: progress 100 gives 0.0, the first colour; progress 30 gives 0.7, which
                // lies 0.6 of the way from the 0.55 stop to the 0.8 stop.
                int color = getColorFromGradient(color_list, position_list, (100 - progress) / 100.0f);

				// SRC_ATOP tints only the thumb's own pixels with the computed colour.
				seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {

				mSchedule.setHasChangeToSave(true);
			}
		});
	}

	/**
	 * Piecewise-linear lookup over ascending positions, clamped to the first colour at or below
	 * positions[0] and to the last at or above the final position. For example, location 0.7 with
	 * positions {0, 0.55, 0.8} stops at i = 2 and blends the second and third colours with t =
	 * 0.6. An empty or mismatched input throws IllegalArgumentException.
	 */
	public static int getColorFromGradient(int[] colorList, float[] positions, float location) {
		if (colorList.length == 0 || colorList.length != positions.length) {
			throw new IllegalArgumentException();
		} else if (colorList.length == 1) {
			return colorList[0];
		} else if (location <= positions[0]) {
			return colorList[0];
		} else if (location >= positions[positions.length - 1]) {
			return colorList[positions.length - 1];
		} else {
			for (int i = 1; i < positions.length; ++i) {
				if (location <= positions[i]) {
					return lerpColor(colorList[i - 1], colorList[i], (location - positions[i - 1]) / (positions[i] - positions[i - 1]));
				}
			}
		}
		// Reached for a NaN location, since every comparison with NaN is false.
		throw new RuntimeException();
	}

	/**
	 * Blends each ARGB channel linearly and floors it; t = 0 returns color1 and t = 1 returns
	 * color2, while a channel of 255 and one of 0 at t = 0.5 give 127.
	 */
	public static int lerpColor(int color1, int color2, float t) {
		int a = (int) Math.floor((float) Color.alpha(color1) * (1 - t) + (float) Color.alpha(color2) * t);
		int r = (int) Math.floor((float) Color.red(color1) * (1 - t) + (float) Color.red(color2) * t);
		int g = (int) Math.floor((float) Color.green(color1) * (1 - t) + (float) Color.green(color2) * t);
		int b = (int) Math.floor((float) Color.blue(color1) * (1 - t) + (float) Color.blue(color2) * t);
		return Color.argb(a, r, g, b);
	}

	@Override
	public void onStart() {
		super.onStart();

		Dialog dialog = getDialog();
		if (dialog != null && dialog.getWindow() != null) {
			// Done in onStart because the dialog's window exists only after the dialog has been
			// created.
			dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

			dialog.getWindow().setWindowAnimations(android.R.style.Animation_Dialog);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters from the same controller that onActivityCreated registered with.
		mDeviceController.unregisterDeviceListener(mListener);
	}

	/**
	 * Formats as zero-padded HH:mm, for example 7 and 5 give "07:05"; a null hour gives
	 * R.string.unknown.
	 */
	String showHour(Hour hour) {

		String result = getString(R.string.unknown);

		if (hour != null) {
			String hours = "";
			String minutes = "";
			if (hour.hourOfDay < 10) {
				hours += "0";
			}
			hours += hour.hourOfDay;

			if (hour.minute < 10) {
				minutes += "0";
			}
			minutes += hour.minute;

			result = hours + ":" + minutes;
		}

		return result;
	}

	/**
	 * field is a daysOfWeek index, 0 to 6 as used by DayClickListener.
	 */
	void setRepeat(PlugSchedule item, int field, boolean active) {
		item.daysOfWeek[field] = active;
	}

	@Override
	public void onScheduleChange(PlugSchedule item) {
		// Replaces the edited schedule with the given object itself, without a clone.
		this.mSchedule = item;
	}

	/**
	 * Keeps the caller's object for the onRead index filter and for Save, while the clone receives
	 * the edits.
	 */
	public void updateSchedule(PlugSchedule item) {
		this.mItemSchedule = item;
		this.mSchedule = item.deepClone();
	}

	/**
	 * Toggles one day: the flag is set from the clicked box's current state, and then that same
	 * box is flipped, so flag and box end up equal.
	 */
	private class DayClickListener
			implements View.OnClickListener {
		private int dayIndex;

		private DayClickListener(int dayIndex) {
			this.dayIndex = dayIndex;
		}

		@Override
		public void onClick(View v) {
			mSchedule.setHasChangeToSave(true);
			setRepeat(mSchedule, dayIndex, !v.isActivated());
			if (dayIndex == 1) {
				mDay1.setActivated(!mDay1.isActivated());
			} else if (dayIndex == 2) {
				mDay2.setActivated(!mDay2.isActivated());
			} else if (dayIndex == 3) {
				mDay3.setActivated(!mDay3.isActivated());
			} else if (dayIndex == 4) {
				mDay4.setActivated(!mDay4.isActivated());
			} else if (dayIndex == 5) {
				mDay5.setActivated(!mDay5.isActivated());
			} else if (dayIndex == 6) {
				mDay6.setActivated(!mDay6.isActivated());
			} else if (dayIndex == 0) {
				mDay7.setActivated(!mDay7.isActivated());
			}
		}
	}

	/**
	 * hour and min are the picker's starting values; they stay 0 when the matching time is null.
	 */
	private class HourClickListener
			implements View.OnClickListener {

		private int hour;
		private int min;

		private boolean start;

		private HourClickListener(final boolean start) {
			this.start = start;
			if (start) {
				if (mSchedule.startTime != null) {
					hour = mSchedule.startTime.hourOfDay;
					min = mSchedule.startTime.minute;
				}
			} else {
				if (mSchedule.stopTime != null) {
					hour = mSchedule.stopTime.hourOfDay;
					min = mSchedule.stopTime.minute;
				}
			}
		}

		@Override
		public void onClick(View v) {
			TimePickerDialog dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePickerDialog dialog, int newHour, int newMin) {
					// -1 for either hour or minute means no time was chosen, and the schedule is
					// left unchanged.
					if (newHour != -1 && newMin != -1) {
						mSchedule.setHasChangeToSave(true);

						// start (open) time
						if (start) {

							String startTime = getString(R.string.never);
							// A checked box disables the start, resets startTime to 0:00 and
							// leaves the label as R.string.never.
							mSchedule.startOn = !dialog.getCheckBox().isChecked();
							if (!mSchedule.startOn) {
								mSchedule.startTime = new Hour(0, 0);
							} else {
								// An existing Hour is changed in place, so any other holder of
								// that same object sees the new time.
								if (mSchedule.startTime == null) {
									mSchedule.startTime = new Hour(newHour, newMin);
									startTime = showHour(mSchedule.startTime);
								} else {
									mSchedule.startTime.hourOfDay = newHour;
									mSchedule.startTime.minute = newMin;
									startTime = showHour(mSchedule.startTime);
								}
							}
							mStartTime.setText(startTime);
							mShutterOpenTime.setText(startTime);
							// Remembered so the next opening from this view starts at the time
							// just picked, even when the action was disabled.
							hour = newHour;
							min = newMin;

						// stop (close) time
						} else {

							String stopTime = getString(R.string.never);
							mSchedule.stopOn = !dialog.getCheckBox().isChecked();
							if (!mSchedule.stopOn) {
								mSchedule.stopTime = new Hour(0, 0);
							} else {
								if (mSchedule.stopTime == null) {
									mSchedule.stopTime = new Hour(newHour, newMin);
									stopTime = showHour(mSchedule.stopTime);
								} else {
									mSchedule.stopTime.hourOfDay = newHour;
									mSchedule.stopTime.minute = newMin;
									stopTime = showHour(mSchedule.stopTime);
								}
							}
							mEndTime.setText(stopTime);
							mShutterCloseTime.setText(stopTime);
							hour = newHour;
							min = newMin;

						}
					}
				}
			}, hour, min);
			// The shared picker is reduced to the time picker plus the checkbox row.
			dialog.getSeekBar().setVisibility(View.GONE);
			dialog.getTextView().setVisibility(View.GONE);
			dialog.getLayoutCheckBox().setVisibility(View.VISIBLE);
			// Each opening starts with the "do not" box unchecked; the time is marked active or
			// inactive only when a time is chosen.
			dialog.getCheckBox().setChecked(false);

			if (start) {
				// The checkbox text depends on which end is edited and whether the device is a
				// shutter.
				dialog.getTimePickerDeactivationTextView().setText(mIsShutter ? getString(R.string.do_not_open) : getString(R.string.do_not_switch_on));
			} else {
				dialog.getTimePickerDeactivationTextView().setText(mIsShutter ? getString(R.string.do_not_close) : getString(R.string.do_not_switch_off));
			}
			dialog.getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
					// Toggling the box alone already marks the schedule as changed, even if no
					// time is chosen afterwards.
					mSchedule.setHasChangeToSave(true);
					// A checked box dims the picker; the action is disabled only when a time is chosen.
					dialog.getTimePicker().setAlpha(checked ? 0.3f : 1);
				}
			});
			dialog.show();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A Dialog subclass so Back asks before discarding unsaved edits.
		return new Dialog(getActivity(), getTheme()) {
			@Override
			public void onBackPressed() {
				if (mSchedule.hasChangeToSave()) {
					new AlertDialog.Builder(SchedulePlugDialogFragment.this.getContext())
							.setMessage(getString(R.string.ignore_change))
							.setNegativeButton(android.R.string.cancel, null)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
															int which) {
											// Inside this Dialog subclass, dismiss() resolves to
											// the Dialog's own method rather than the fragment's.
											dismiss();
										}
									}).show();
				} else {
					dismiss();
				}
			}
		};
	}
}
