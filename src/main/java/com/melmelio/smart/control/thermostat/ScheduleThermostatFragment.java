/*
 * Shows and edits a thermostat's weekly schedule: seven day buttons select mCurrentDayIndex, and
 * four period panels show the time and temperature of that day's first four programs. The schedule
 * is requested from a controller in onConnected or after a matching local broadcast, arrives in
 * onRead, and refreshUI repaints the panels from it. Tapping a period opens a details dialog,
 * which receives later schedule updates until it is dismissed. Copying a day to or from other days
 * goes through an item selector, and its result in onDialogItemSelected changes the schedule and
 * writes it to every controller. Views must be bound in onCreateView before onActivityCreated
 * labels them.
 */
package com.melmelio.smart.control.thermostat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.model.schedules.ScheduleTimer;
import com.melmelio.core.model.schedules.ThermoSchedule;
import com.melmelio.core.util.DateUtils;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlApplication;
import com.melmelio.smart.control.adapters.ItemSelectorDialog;
import com.melmelio.smart.control.adapters.SchedulesPlugAdapter;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.lights.TimerDialogFragment;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleThermostatFragment extends DeviceControlFragment
		implements SchedulesPlugAdapter.OnScheduleClickListener, TimerDialogFragment.OnTimerChangeListener,
		ItemSelectorDialog.OnDialogSelectItemListener {

	public static int LAYOUT_ID = R.layout.schedule_thermo;
	private static final String TAG = ScheduleThermostatFragment.class.getSimpleName();

	@BindView(R.id.period_1)
	View period_1;

	@BindView(R.id.period_2)
	View period_2;

	@BindView(R.id.period_3)
	View period_3;

	@BindView(R.id.period_4)
	View period_4;

	@BindView(R.id.apply_to)
	TextView apply_to;

	@BindView(R.id.apply_from)
	TextView apply_from;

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

	/**
	 * Selected day from 0 to 6; the mapping set up in onActivityCreated makes 0 Monday and 6
	 * Sunday, matching day_1 to day_7, and every period dialog and copy action works on this day.
	 */
	private int mCurrentDayIndex;

	/**
	 * The open period dialog, or null; it is kept so onRead can pass it a fresh schedule, and
	 * mDetailsDismissListener clears it.
	 */
	ScheduleThermoPeriodDetailsFragment mDetailsDialogFragment;

	/**
	 * Each holder gets the title, temperature and hour views of one period panel in onCreateView;
	 * refreshUI fills progr_1 to progr_4 from programs 0 to 3.
	 */
	ProgramLayout progr_1 = new ProgramLayout();
	ProgramLayout progr_2 = new ProgramLayout();
	ProgramLayout progr_3 = new ProgramLayout();
	ProgramLayout progr_4 = new ProgramLayout();

	static class ProgramLayout {

		@BindView(R.id.period_title)
		TextView period_title;

		@BindView(R.id.period_temp_value)
		TextView period_temp_value;

		@BindView(R.id.period_hour)
		TextView period_hour;
	}

	/**
	 * Moves the activated state from the old day's button to the new one and records newIdx; both
	 * indices are expected to be 0 to 6, because the buttons are picked by index.
	 */
	void switchActiveDay(int oldIdx, int newIdx) {

		TextView idx = null;
		TextView newView = null;

		if (oldIdx == 0)
			idx = day_1;
		else if (oldIdx == 1)
			idx = day_2;
		else if (oldIdx == 2)
			idx = day_3;
		else if (oldIdx == 3)
			idx = day_4;
		else if (oldIdx == 4)
			idx = day_5;
		else if (oldIdx == 5)
			idx = day_6;
		else if (oldIdx == 6)
			idx = day_7;

		if (newIdx == 0)
			newView = day_1;
		else if (newIdx == 1)
			newView = day_2;
		else if (newIdx == 2)
			newView = day_3;
		else if (newIdx == 3)
			newView = day_4;
		else if (newIdx == 4)
			newView = day_5;
		else if (newIdx == 5)
			newView = day_6;
		else if (newIdx == 6)
			newView = day_7;

		idx.setActivated(false);
		newView.setActivated(true);

		mCurrentDayIndex = newIdx;
	}

	/**
	 * Each day button switches the selection and repaints the periods from the schedule already
	 * loaded, without a new device read.
	 */
	@OnClick(R.id.day_1)
	void day_1() {
		switchActiveDay(mCurrentDayIndex, 0);
		refreshUI();
	}

	@OnClick(R.id.day_2)
	void day_2() {
		switchActiveDay(mCurrentDayIndex, 1);
		refreshUI();
	}

	@OnClick(R.id.day_3)
	void day_3() {
		switchActiveDay(mCurrentDayIndex, 2);
		refreshUI();
	}

	@OnClick(R.id.day_4)
	void day_4() {
		switchActiveDay(mCurrentDayIndex, 3);
		refreshUI();
	}

	@OnClick(R.id.day_5)
	void day_5() {
		switchActiveDay(mCurrentDayIndex, 4);
		refreshUI();
	}

	@OnClick(R.id.day_6)
	void day_6() {
		switchActiveDay(mCurrentDayIndex, 5);
		refreshUI();
	}

	@OnClick(R.id.day_7)
	void day_7() {
		switchActiveDay(mCurrentDayIndex, 6);
		refreshUI();
	}

	/**
	 * Opens the details dialog for period 0 of the current day, using the range from onRead and
	 * the 0.5 step; the dialog stays in mDetailsDialogFragment until it is dismissed.
	 */
	@OnClick(R.id.period_1)
	void period_1() {
		mDetailsDialogFragment = ScheduleThermoPeriodDetailsFragment.instantiate(
				schedule, mCurrentDayIndex, 0, mMin, mMax, mStep, mDetailsDismissListener);
		mDetailsDialogFragment.show(getChildFragmentManager(), null);
	}

	@OnClick(R.id.period_2)
	void period_2() {
		mDetailsDialogFragment = ScheduleThermoPeriodDetailsFragment.instantiate(
				schedule, mCurrentDayIndex, 1, mMin, mMax, mStep, mDetailsDismissListener);
		mDetailsDialogFragment.show(getChildFragmentManager(), null);
	}

	@OnClick(R.id.period_3)
	void period_3() {
		mDetailsDialogFragment = ScheduleThermoPeriodDetailsFragment.instantiate(
				schedule, mCurrentDayIndex, 2, mMin, mMax, mStep, mDetailsDismissListener);
		mDetailsDialogFragment.show(getChildFragmentManager(), null);
	}

	@OnClick(R.id.period_4)
	void period_4() {
		mDetailsDialogFragment = ScheduleThermoPeriodDetailsFragment.instantiate(
				schedule, mCurrentDayIndex, 3, mMin, mMax, mStep, mDetailsDismissListener);
		mDetailsDialogFragment.show(getChildFragmentManager(), null);
	}

	/**
	 * The choice comes back through onDialogItemSelected, which tells the two copy actions apart
	 * by the R.id passed here.
	 */
	@OnClick(R.id.apply_to)
	void applyTo() {
		CharSequence[] items = getResources().getTextArray(R.array.week_days_short);
		ItemSelectorDialog itemSelectorDialog = ItemSelectorDialog.instantiate(
				getResources().getString(R.string.thermostat_apply_to),
				items, 10, "", R.id.apply_to, true, mCurrentDayIndex);
		itemSelectorDialog.show(getChildFragmentManager(), null, getActivity());
	}

	@OnClick(R.id.apply_from)
	void applyFrom() {
		CharSequence[] items = getResources().getTextArray(R.array.week_days_short);
		ItemSelectorDialog itemSelectorDialog = ItemSelectorDialog.instantiate(
				getResources().getString(R.string.thermostat_apply_from),
				items, 10, "", R.id.apply_from, false, mCurrentDayIndex);
		itemSelectorDialog.show(getChildFragmentManager(), null, getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The fragment's own bind must run first: it fills period_1 to period_4, which the next
		// four binds use as roots for the program holders.
		View root = inflater.inflate(LAYOUT_ID, container, false);
		ButterKnife.bind(this, root);
		ButterKnife.bind(progr_1, period_1);
		ButterKnife.bind(progr_2, period_2);
		ButterKnife.bind(progr_3, period_3);
		ButterKnife.bind(progr_4, period_4);
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		int indexDay = Calendar.getInstance(Locale.getDefault()).get(Calendar.DAY_OF_WEEK);
		// Calendar numbers Sunday 1 through Saturday 7, so subtracting 2 makes Monday 0, and
		// Sunday, which would give -1, is mapped to 6; on a Wednesday, 4 - 2 = 2 activates day_3.
		mCurrentDayIndex = indexDay == Calendar.SUNDAY ? 6 : indexDay - 2; // default day

		// Each button shows the first character of the day name DateUtils returns for 1 to 7, and
		// only the button matching mCurrentDayIndex starts activated.
		day_1.setText(DateUtils.weekDay(getContext(), 1).substring(0, 1));
		day_1.setActivated(mCurrentDayIndex == 0);
		day_2.setText(DateUtils.weekDay(getContext(), 2).substring(0, 1));
		day_2.setActivated(mCurrentDayIndex == 1);
		day_3.setText(DateUtils.weekDay(getContext(), 3).substring(0, 1));
		day_3.setActivated(mCurrentDayIndex == 2);
		day_4.setText(DateUtils.weekDay(getContext(), 4).substring(0, 1));
		day_4.setActivated(mCurrentDayIndex == 3);
		day_5.setText(DateUtils.weekDay(getContext(), 5).substring(0, 1));
		day_5.setActivated(mCurrentDayIndex == 4);
		day_6.setText(DateUtils.weekDay(getContext(), 6).substring(0, 1));
		day_6.setActivated(mCurrentDayIndex == 5);
		day_7.setText(DateUtils.weekDay(getContext(), 7).substring(0, 1));
		day_7.setActivated(mCurrentDayIndex == 6);

		// Titles are numbered 1 to 4, one above the zero-based period index each panel opens.
		progr_1.period_title.setText(getString(R.string.item_intervals_title) + " 1");
		progr_2.period_title.setText(getString(R.string.item_intervals_title) + " 2");
		progr_3.period_title.setText(getString(R.string.item_intervals_title) + " 3");
		progr_4.period_title.setText(getString(R.string.item_intervals_title) + " 4");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The receiver is registered here and removed in onPause, so broadcasts trigger schedule
		// reads only while the fragment is resumed.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiverLocal,
				new IntentFilter(SmartControlApplication.class.getName()));
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiverLocal);
	}

	@Override
	public void onConnected(DeviceController controller) {
		super.onConnected(controller);
		// The schedule is requested as soon as a controller connects, and onRead handles the reply
		// under the same feature name.
		controller.read("thermostat_schedule");
	}

	@Override
	public void onRead(DeviceController controller, String feature, Object... feedback) {
		super.onRead(controller, feature, feedback);
		if("thermostat_schedule".equals(feature)) {
			// feedback[0] is expected to be a ThermoSchedule; an open details dialog is handed the
			// same object so it shows the new values.
			schedule = (ThermoSchedule) feedback[0];
			refreshUI();
			if (mDetailsDialogFragment != null)
				mDetailsDialogFragment.scheduleChanged(schedule);
		}
		else if ("thermostat_info_desired_temperature".equals(feature)) {
			String descriptor = (String) feedback[0];
			try {
				JSONObject jsonObject = new JSONObject(descriptor);

				// min and max fall back to 0 and 100 when a key is missing; invalid JSON is
				// ignored and leaves the previous range, which is 0 for both until the first
				// successful parse.
				mMin = jsonObject.optDouble("min", 0);
				mMax = jsonObject.optDouble("max", 100);
			} catch (JSONException e) {}
		}

	}

	@Override
	public void onScheduleClick(Object sender) {

	}

	@Override
	public void onScheduleToggle(Object sender) {

	}

	@Override
	public void onTimerChange(ScheduleTimer timer) {

	}

	ThermoSchedule schedule;

	/**
	 * Step and range are passed to every period dialog; mMin and mMax are set only in onRead.
	 */
	double mStep = 0.5;
	double mMin;
	double mMax;

	@Override
	public void onDialogItemSelected(int id, String optionpTag) {
		// optionpTag is a comma-separated list of day indices, such as "2,4"; nothing happens for
		// an empty tag or while no schedule is loaded.
		if (!TextUtils.isEmpty(optionpTag)) {
			String[] indexes = optionpTag.split(",");
			if (indexes != null && indexes.length > 0 && schedule != null) {
				if (id == R.id.apply_to) {
					// The current day and the selected indices are handed to copyTo, and the whole
					// schedule is written to each controller; the current day's panels are not
					// repainted here.
					schedule.copyTo(mCurrentDayIndex, indexes);
					for (DeviceController controller : getControllers()) {
						controller.write("thermostat_schedule", schedule);
					}
				}
				else if (id == R.id.apply_from) {
					// Only the first selected index is used as the source, and a non-numeric entry
					// makes parseInt throw NumberFormatException; after copyFrom the schedule is
					// written out and the panels are repainted.
					int sourceIdx = Integer.parseInt(indexes[0]);
					schedule.copyFrom(mCurrentDayIndex, sourceIdx);
					for (DeviceController controller : getControllers()) {
						controller.write("thermostat_schedule", schedule);
					}
					refreshUI();
				}
			}
		}
	}

	/**
	 * Dropping the reference stops onRead from updating a closed dialog, and the repaint picks up
	 * any change made to schedule while the dialog was open.
	 */
	DialogInterface.OnDismissListener mDetailsDismissListener = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			mDetailsDialogFragment = null;
			refreshUI();
		}
	};

	/**
	 * The {@link BroadcastReceiver} implementation used to respond to events from the Smart Control application.
	 */
	private final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only when the DEVICE extra is this fragment's device, or the fragment shows a
			// group holding exactly that one device; for devices where isTuyaDevice() is true,
			// that device's controller is asked for the schedule again.
			Device device = intent.getParcelableExtra("DEVICE");
			if (((getItem() instanceof DeviceItem) && ((DeviceItem) getItem()).device.equals(device))
					|| (getItem().isGroup()
					&& ((GroupItem) getItem()).deviceItems.size() == 1
					&& ((GroupItem) getItem()).deviceItems.contains(new DeviceItem(device)))) {

				if (device.isTuyaDevice()) {
					DeviceController controller = DeviceManager.getInstance().getController(device, false);

					controller.read("thermostat_schedule");
				}
			}
		}
	};

	@Override
	public void onMtuChanged(int i, int i1) {

	}

	/**
	 * Formats a minute count as "HH : MM" with zero padding and hours wrapped at 24; 615 gives 10
	 * hours and 15 minutes, so "10 : 15", and 1500 gives 25 hours, shown as "01 : 00".
	 */
	static String getHourAsString(int minutes) {

		int hours = (int) (((double) minutes) / 60);
		int minutes2 = (minutes) - hours * 60;
		return new StringBuilder()
				.append("").append((hours%24) < 10 ? "0" : "").append((hours%24)).append(" : ")
				.append(( minutes2 ) < 10 ? "0" : "").append(( minutes2 )).toString();

	}

	/**
	 * Writes one program's time (getHour, read as minutes) and its temperature with a degree
	 * Celsius sign into a panel; the title keeps the text set in onActivityCreated.
	 */
	void refreshProgram(ProgramLayout progLayout, ThermoSchedule.DaySchedule.ProgramSchedule progSch) {
		if (progLayout != null) {
			progLayout.period_hour.setText(getHourAsString(progSch.getHour()));
			progLayout.period_temp_value.setText(progSch.getTempValue() + " \u2103");
		}
	}

	void refreshUI() {

		// Panels keep their previous text when the schedule is null or empty, and the same log
		// message covers both cases.
		if (schedule != null && !schedule.isEmpty()) {

			// Fills panels in program order and stops at the first null program or after the
			// fourth, so a day with fewer than four programs leaves the remaining panels
			// unchanged.
			for (int i=0; i<schedule.programSize(mCurrentDayIndex); i++) {

				ThermoSchedule.DaySchedule.ProgramSchedule progSch = schedule.getProgram(mCurrentDayIndex, i);
				if (progSch == null) {
					Log.e(TAG, "refreshUI progSch is null for this index:" + mCurrentDayIndex);
					return;
				}

				if (i == 0) {
					refreshProgram(progr_1, progSch);
				} else if (i == 1) {
					refreshProgram(progr_2, progSch);
				} else if (i == 2) {
					refreshProgram(progr_3, progSch);
				} else if (i == 3) {
					refreshProgram(progr_4, progSch);
				} else {
					return;
				}
			}
		} else
			Log.e(TAG, "refreshUI, schedule is null");
	}
}
