/*
 * Shows a plug's on/off schedule rules in an expandable list and lets the user edit them. Each
 * group row is one rule (name, on time, off time, active switch, repeat summary), and its single
 * child row holds collapse, delete and day toggles. On connect the fragment writes the current
 * time, then reads "plug_schedule". onRead stores the list per device uuid in mMapRules and gives
 * that same list object to the adapter, so adapter edits change the stored list in place. Every
 * edit calls startInactivityTimer, which restarts a 500 ms delayed mSaveRunnable that writes the
 * whole list back, and the add button is hidden once 5 rules exist.
 */
package com.melmelio.smart.control.plugs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.AutoActivationRule;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.util.DateUtils;
import com.melmelio.core.util.Hour;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class CalendarLegacyFragment extends DeviceControlFragment {
    public static int LAYOUT_ID = R.layout.fragment_calendar;
    /**
     * Debounce window for startInactivityTimer: edits closer together than this are coalesced into
     * a single "plug_schedule" write.
     */
    private static final int SAVE_DELAY = 500; // 500ms

    private ExpandableListView mListView;
    private PlugRuleAdapter mRuleAdapter;
    private View mEmptyView;
    private TextView mEmpty;
    private View mDeviceView;
    private TextView mGroupView;
    private View mAddButton;
    /**
     * Times given to a rule created by onAdd: on at 07:00, off at 23:00.
     */
    private final byte DEFAULT_ON_HOUR = 7;
    private final byte DEFAULT_ON_MIN = 0;
    private final byte DEFAULT_OFF_HOUR = 23;
    private final byte DEFAULT_OFF_MIN = 0;
    /**
     * Rule lists keyed by device uuid, filled by onRead or by onAdd when the adapter had no list
     * yet. The adapter's mRules is the same object, so mSaveRunnable finds the edited list here.
     */
    private Map<String, ArrayList<AutoActivationRule>> mMapRules = new HashMap<>();
    /**
     * Runs both the debounced save and the delayed scroll of expandGroupSmoothly; onDestroy clears
     * everything queued on it.
     */
    private final Handler mHandler = new Handler();
    /**
     * Writes the full rule list of the first controller's device. Nothing is written for a
     * non-DeviceItem or when no list is stored under that uuid.
     */
    private Runnable mSaveRunnable = new Runnable() {
        @Override
        public void run() {
            if (getItem() instanceof DeviceItem) {
                DeviceController deviceController = getControllers().get(0);
                ArrayList<AutoActivationRule> rules = mMapRules.get(deviceController.getDevice().uuid);
                if (rules != null) {
                    deviceController.write("plug_schedule", rules);
                }
            }
        }
    };


    @Override
    public void onMtuChanged(int mtu, int result){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        return inflater.inflate(LAYOUT_ID, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views are only looked up here; adapter setup waits for onActivityCreated, which relies
        // on these fields being set.
        mListView = view.findViewById(android.R.id.list);
        mEmptyView = view.findViewById(android.R.id.empty);
        mEmpty = view.findViewById(R.id.no_schedules);
        mDeviceView = view.findViewById(R.id.device_view);
        mGroupView = (TextView) view.findViewById(R.id.group_view);
        mAddButton = view.findViewById(R.id.fab_add_rule);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mRuleAdapter = new PlugRuleAdapter(getActivity(), mListView);
        mListView.setAdapter(mRuleAdapter);
        // The empty view stays visible while the adapter reports zero groups, that is until rules
        // are loaded or added.
        mListView.setEmptyView(mEmptyView);

        mEmpty.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_empty_schedules, 0, 0);

        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onAdd returns the new count. The button stays while it is below 5 and is hidden
                // when the fifth rule is added.
                int size = mRuleAdapter.onAdd();
                if (size < 5) {
                    mAddButton.setVisibility(View.VISIBLE);
                    mAddButton.setActivated(true);
                } else
                    mAddButton.setVisibility(View.GONE);
            }
        });

        // A group item gets no rule list at all; only the group message is shown.
        if (getItem().isGroup()) {
            mDeviceView.setVisibility(View.GONE);
            mGroupView.setVisibility(View.VISIBLE);

            mGroupView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_empty_schedules, 0, 0);
        } else {
            mGroupView.setVisibility(View.GONE);
            mDeviceView.setVisibility(View.VISIBLE);

            // Only the first controller is used for rules, in line with mSaveRunnable and onAdd.
            DeviceController deviceController = getControllers().get(0);

            // size stays 0 when nothing is cached for this uuid, so the add button shows. Rules
            // cached by an earlier onRead are shown again when the view is recreated.
            int size = 0;
            if (getItem() instanceof DeviceItem) {
                if (getControllers().get(0).getDevice().uuid.equals(deviceController.getDevice().uuid)) {
                    ArrayList<AutoActivationRule> rules = mMapRules.get(deviceController.getDevice().uuid);
                    if (rules != null) {
                        size = rules.size();
                        mRuleAdapter.setRules(rules);
                    }
                }
            }

            if (size < 5) {
                mAddButton.setActivated(true);
                mAddButton.setVisibility(View.VISIBLE);
            } else
                mAddButton.setVisibility(View.GONE);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Passing null removes every pending runnable, so neither the save nor a scroll runs after
        // destruction. An edit made within the last 500 ms is therefore not written.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onConnected(DeviceController controller) {
        super.onConnected(controller);
        // The clock is written before the schedule is requested; the rules themselves arrive later
        // through onRead.
        controller.write("time", System.currentTimeMillis());
        getRuleData(controller);
    }

    @Override
    public void onRead(DeviceController controller, String characteristic, Object... values) {
        super.onRead(controller, characteristic, values);
        // Other characteristics are left to the superclass only.
        if (characteristic.equals("plug_schedule")) {

            // The first value is taken as the rule list; the map and the adapter then share this
            // one object.
            ArrayList<AutoActivationRule> rules = DeviceController.cast(values[0]);
            // Replaces any list stored earlier for this device.
            mMapRules.put(controller.getDevice().uuid, rules);

            // For groups the list is stored but not shown.
            if (getItem() instanceof DeviceItem) {
                int size = rules.size();

                mRuleAdapter.setRules(rules);
                if (size < 5) {
                    mAddButton.setActivated(true);
                    mAddButton.setVisibility(View.VISIBLE);
                } else
                    mAddButton.setVisibility(View.GONE);
            }
        }
    }

    public void startInactivityTimer () {
        // Removing first restarts the countdown. With edits at 0 ms and 300 ms, the only write
        // happens at 800 ms.
        mHandler.removeCallbacks(mSaveRunnable);
        mHandler.postDelayed(mSaveRunnable, SAVE_DELAY);
    }

    private void getRuleData(DeviceController controller) {
        // Asynchronous: the answer comes back through onRead.
        controller.read("plug_schedule");
    }

    /**
     * Adapts the rule list to the expandable list, one group per rule with exactly one details
     * child. It keeps at most one group expanded, tracked in mLastExpandedPosition, and holds an
     * undo slot for the most recently deleted rule.
     */
    private class PlugRuleAdapter extends BaseExpandableListAdapter {

        private LayoutInflater mInflater;
        /**
         * Position of the open group, or -1 when none is open.
         */
        private int mLastExpandedPosition = -1;
        private ArrayList<AutoActivationRule> mRules;
        private Activity mActivity;
        /**
         * Undo slot: index and rule of the last deletion, or -1 and null when there is nothing to
         * restore. A new deletion overwrites it.
         */
        private int mDeletedIndex = -1;
        private AutoActivationRule mDeletedRule;
        /**
         * The same list view as the fragment's mListView, passed in by the constructor.
         */
        private ExpandableListView mListView;

        PlugRuleAdapter(Activity activity, ExpandableListView listView) {
            this.mActivity = activity;
            this.mListView = listView;
            mInflater = activity.getLayoutInflater();
        }

        /**
         * Keeps the reference rather than a copy, so edits made here change the list held in
         * mMapRules.
         */
        void setRules(ArrayList<AutoActivationRule> rules) {
            this.mRules = rules;
            notifyDataSetChanged();
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Only the rule name is returned; getChildView reads the full rule through getGroup
            // instead.
            return (mRules != null ? mRules.get(groupPosition).name : null);
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
            // Closes the previously open group so that only one stays expanded. The checked state
            // follows the expansion.
            if (groupPosition != mLastExpandedPosition && mLastExpandedPosition >= 0) {
                mListView.collapseGroup(mLastExpandedPosition);
                mListView.setItemChecked(mLastExpandedPosition, false);
            }
            super.onGroupExpanded(groupPosition);
            mListView.setItemChecked(groupPosition, true);
            mLastExpandedPosition = groupPosition;
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {
            super.onGroupCollapsed(groupPosition);
            mListView.setItemChecked(groupPosition, false);
            // The tracking is reset only when the group being closed is the tracked one.
            if (groupPosition == mLastExpandedPosition)
                mLastExpandedPosition = -1;
        }

        void expandGroupSmoothly(final int groupPosition) {
            // If the group is already open, it is only scrolled to.
            if (mLastExpandedPosition != groupPosition) {
                if (mLastExpandedPosition >= 0) {
                    mListView.collapseGroup(mLastExpandedPosition);
                    mListView.setItemChecked(mLastExpandedPosition, false);
                }
                mListView.expandGroup(groupPosition);
                mListView.setItemChecked(groupPosition, true);
                mLastExpandedPosition = groupPosition;
            }
            // The scroll runs 200 ms later on the fragment's handler, so onDestroy cancels it too.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    mListView.smoothScrollToPosition(groupPosition);
                }
            }, 200L);
        }

        /**
         * Puts the rule back at its original index and schedules a save, unless the list already
         * holds 5 rules. Returns the new size, or the current size when nothing is restored.
         */
        int onUndo() {
            int ret = mRules != null ? mRules.size() : 0;
            // A pending deletion is not restored while 5 rules exist; it then stays in the slot.
            // mRules is non-null here because the deletion removed the rule from it.
            if (mDeletedIndex != -1 && ret < 5) {
                mRules.add(mDeletedIndex, mDeletedRule);
                notifyDataSetChanged();
                expandGroupSmoothly(mDeletedIndex);
                // The slot is cleared so that a second undo does nothing.
                mDeletedIndex = -1;
                mDeletedRule = null;
                startInactivityTimer();
                ret = mRules.size();
            }
            return ret;
        }

        /**
         * No limit is checked here; the click handler hides the add button once the returned size
         * reaches 5. With 4 rules, the new rule lands at index 4, group 4 is expanded and 5 is
         * returned.
         */
        int onAdd() {
            // The new rule is named from R.string.schedule, runs 07:00 to 23:00, has all seven day
            // flags false and false as its last argument.
            AutoActivationRule rule = new AutoActivationRule(getActivity().getResources().getString(R.string.schedule), new Hour(DEFAULT_ON_HOUR, DEFAULT_ON_MIN), new Hour(DEFAULT_OFF_HOUR, DEFAULT_OFF_MIN), new boolean[]{false, false, false, false, false, false, false}, false);
            if (mRules == null) {
                // First rule for a device with nothing stored: the new list is registered under
                // the first controller's uuid so mSaveRunnable can find it.
                mRules = new ArrayList<>();
                mMapRules.put(getControllers().get(0).getDevice().uuid, mRules);
            }
            mRules.add(rule);
            notifyDataSetChanged();
            expandGroupSmoothly(mRules.size() - 1);
            startInactivityTimer();

            return mRules.size();
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {

            // getGroup is used because getChild returns only the name.
            final AutoActivationRule rule = (AutoActivationRule) getGroup(groupPosition);
            GroupDetailsViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_alarm_detail, null);
                holder = new GroupDetailsViewHolder();

                holder.collapseButton = (TextView) convertView.findViewById(R.id.collapse);
                holder.deleteButton = (ImageButton) convertView.findViewById(R.id.delete);
                holder.day1 = (TextView) convertView.findViewById(R.id.day_1);
                holder.day2 = (TextView) convertView.findViewById(R.id.day_2);
                holder.day3 = (TextView) convertView.findViewById(R.id.day_3);
                holder.day4 = (TextView) convertView.findViewById(R.id.day_4);
                holder.day5 = (TextView) convertView.findViewById(R.id.day_5);
                holder.day6 = (TextView) convertView.findViewById(R.id.day_6);
                holder.day7 = (TextView) convertView.findViewById(R.id.day_7);

                // The holder is cached in the tag so recycled views skip the lookups.
                convertView.setTag(holder);

            } else {
                holder = (GroupDetailsViewHolder) convertView.getTag();
            }

            // Refreshed on every bind because a recycled view may have shown another rule.
            // Listeners read holder.alarm when clicked, so they act on the current rule.
            holder.alarm = rule;
            holder.groupPosition = groupPosition;

            // Each button shows the first letter of the day name, so names must be non-empty. day1
            // to day6 map to indices 1 to 6 and day7 to index 0, so index 0 is shown last.
            holder.day1.setText(DateUtils.weekDay(getContext(), 1).substring(0, 1));
            holder.day1.setActivated(isRepeat(rule, 1));

            holder.day2.setText(DateUtils.weekDay(getContext(), 2).substring(0, 1));
            holder.day2.setActivated(isRepeat(rule, 2));

            holder.day3.setText(DateUtils.weekDay(getContext(), 3).substring(0, 1));
            holder.day3.setActivated(isRepeat(rule, 3));

            holder.day4.setText(DateUtils.weekDay(getContext(), 4).substring(0, 1));
            holder.day4.setActivated(isRepeat(rule, 4));

            holder.day5.setText(DateUtils.weekDay(getContext(), 5).substring(0, 1));
            holder.day5.setActivated(isRepeat(rule, 5));

            holder.day6.setText(DateUtils.weekDay(getContext(), 6).substring(0, 1));
            holder.day6.setActivated(isRepeat(rule, 6));

            holder.day7.setText(DateUtils.weekDay(getContext(), 0).substring(0, 1));
            holder.day7.setActivated(isRepeat(rule, 0));

            setGroupDetailsListeners(holder);
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Every rule has exactly one child: the details panel.
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return (mRules != null ? mRules.get(groupPosition) : null);
        }

        @Override
        public int getGroupCount() {
            // Zero until a list is set, which keeps the empty view visible.
            return (mRules != null ? mRules.size() : 0);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are plain positions, so they shift on delete and undo; hasStableIds reports
            // false to match.
            return groupPosition;
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {

            // Non-null here: getGroupCount is 0 whenever mRules is null, so no group is bound.
            final AutoActivationRule rule = (AutoActivationRule) getGroup(groupPosition);

            GroupViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_alarm_plug, null);

                holder = new GroupViewHolder();

                holder.alarmLabel = (TextView) convertView.findViewById(R.id.alarm_name_label);
                holder.powerOnControl = (TextView) convertView.findViewById(R.id.control_pwr_on);
                holder.powerOnValue = (TextView) convertView.findViewById(R.id.val_power_on);
                holder.powerOffControl = (TextView) convertView.findViewById(R.id.control_pwr_off);
                holder.powerOffValue = (TextView) convertView.findViewById(R.id.val_power_off);
                holder.alarmSwitch = (SwitchCompat) convertView.findViewById(R.id.alarm_switch);
                holder.repeterInfo = (TextView) convertView.findViewById(R.id.repeter);
                holder.repeterLine = (RelativeLayout) convertView.findViewById(R.id.repeter_line);

                convertView.setTag(holder);

            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }

            holder.alarm = rule;
            holder.groupPosition = groupPosition;
            holder.alarmLabel.setText(rule.name);
            holder.alarmSwitch.setChecked(rule.active);
            holder.repeterInfo.setText(weekRepeat(rule));

            holder.powerOnValue.setVisibility(View.VISIBLE);
            // A rule without an on time shows the "never" text instead of an empty string.
            if (rule.hourOn != null)
                holder.powerOnValue.setText(showHour(rule, true));
            else
                holder.powerOnValue.setText(R.string.never);

            holder.powerOffValue.setVisibility(View.VISIBLE);
            if (rule.hourOff != null)
                holder.powerOffValue.setText(showHour(rule, false));
            else
                holder.powerOffValue.setText(R.string.never);

            // Visibility is reset on every bind because of recycling. An expanded row hides its
            // repeat summary while the child shows the day toggles.
            holder.repeterLine.setVisibility(View.VISIBLE);

            if (isExpanded) {
                // Rebinding an open group records it, keeping the tracking in step after
                // notifyDataSetChanged.
                mLastExpandedPosition = groupPosition;
                holder.repeterLine.setVisibility(View.GONE);
            }

            setGroupListeners(holder);
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        /**
         * Builds today's calendars at the on and off times; seconds and milliseconds come from
         * now. When no day repeats, times already past move to tomorrow. A toast warns when on is
         * not strictly before off. Example: at 22:00 with on 07:00 and off 23:00, one-off: on
         * moves to tomorrow (+9 h) and off stays today (+1 h); 9 h >= 1 h, so the toast shows.
         * With a repeat day both stay today, 07:00 < 23:00, and no toast appears.
         */
        void checkTimeAlarm(int onH, int onM, int offH, int offM, boolean recusive) {
            Calendar current = Calendar.getInstance();
            Calendar valueON = Calendar.getInstance();
            valueON.set(Calendar.HOUR_OF_DAY, onH);
            valueON.set(Calendar.MINUTE, onM);
            Calendar valueOFF = Calendar.getInstance();
            valueOFF.set(Calendar.HOUR_OF_DAY, offH);
            valueOFF.set(Calendar.MINUTE, offM);
            if (!recusive) {
                // Times already past today refer to tomorrow
                if (valueON.getTimeInMillis() < current.getTimeInMillis())
                    valueON.add(Calendar.DAY_OF_YEAR, 1);
                if (valueOFF.getTimeInMillis() < current.getTimeInMillis())
                    valueOFF.add(Calendar.DAY_OF_YEAR, 1);
            }
            // Subtracting current on both sides compares the two instants directly. Equal times
            // also trigger the warning.
            if (valueON.getTimeInMillis() - current.getTimeInMillis() >= valueOFF.getTimeInMillis() - current.getTimeInMillis()) {
                Toast.makeText(getActivity(), R.string.timer_on_unused, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Wires the row's controls. Each handler changes holder.alarm, the rule object inside
         * mRules, then restarts the save timer. These listeners are replaced on every bind.
         */
        private void setGroupListeners(final GroupViewHolder holder) {
            final TimePickerDialog.OnTimeSetListener timeOnSetListener = new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePickerDialog view, int onH, int onM) {
                    // -1 is what the click listener passes when no time is set. Getting -1 back
                    // clears the on time.
                    if (onH == -1 || onM == -1) {
                        holder.alarm.hourOn = null;
                        holder.powerOnValue.setText(R.string.never);
                    } else {
                        // An existing Hour is changed in place rather than replaced.
                        if (holder.alarm.hourOn == null)
                            holder.alarm.hourOn = new Hour(onH, onM);
                        else {
                            holder.alarm.hourOn.hourOfDay = onH;
                            holder.alarm.hourOn.minute = onM;
                        }
                        holder.powerOnValue.setText(showHour(holder.alarm, true));
                        holder.powerOnValue.setVisibility(View.VISIBLE);
                        // The order is only checked when both times are set.
                        if (holder.alarm.hourOff != null) {
                            checkTimeAlarm(onH, onM, holder.alarm.hourOff.hourOfDay, holder.alarm.hourOff.minute, isRecursive(holder.alarm));
                        }
                    }

                    // The save is scheduled whether the time was set or cleared.
                    startInactivityTimer();

                }
            };

            final View.OnClickListener powerOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // -1/-1 tells the dialog that there is no current on time.
                    int onH = -1;
                    int onM = -1;
                    if (holder.alarm.hourOn != null) {
                        onH = holder.alarm.hourOn.hourOfDay;
                        onM = holder.alarm.hourOn.minute;
                    }

                    final TimePickerDialog dialog = new TimePickerDialog(mActivity, timeOnSetListener,
                            onH, onM);
                    dialog.getTimePickerDeactivationTextView().setText(getString(R.string.do_not_switch_on));
                    // Ticking the checkbox dims the picker to 0.3 alpha and disables it; unticking
                    // restores it.
                    dialog.getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            dialog.getTimePicker().setAlpha(isChecked ? 0.3f : 1.0f);
                            dialog.getTimePicker().setEnabled(!isChecked);
                        }
                    });
                    dialog.show();
                }
            };

            final TimePickerDialog.OnTimeSetListener timeOffSetListener = new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePickerDialog view, int offH, int offM) {

                    if (offH == -1 || offM == -1) {
                        holder.alarm.hourOff = null;
                        holder.powerOffValue.setText(R.string.never);
                    } else {
                        if (holder.alarm.hourOff == null)
                            holder.alarm.hourOff = new Hour(offH, offM);
                        else {
                            holder.alarm.hourOff.hourOfDay = offH;
                            holder.alarm.hourOff.minute = offM;
                        }
                        holder.powerOffValue.setText(showHour(holder.alarm, false));
                        holder.powerOffValue.setVisibility(View.VISIBLE);
                        if (holder.alarm.hourOn != null) {
                            checkTimeAlarm(holder.alarm.hourOn.hourOfDay, holder.alarm.hourOn.minute, offH, offM, isRecursive(holder.alarm));
                        }
                    }

                    startInactivityTimer();
                }
            };

            final View.OnClickListener powerOffClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Same scheme as the on time: -1/-1 when no off time is set.
                    int offH = -1;
                    int offM = -1;
                    if (holder.alarm.hourOff != null) {
                        offH = holder.alarm.hourOff.hourOfDay;
                        offM = holder.alarm.hourOff.minute;
                    }

                    final TimePickerDialog dialog = new TimePickerDialog(mActivity, timeOffSetListener,
                            offH, offM);
                    dialog.getTimePickerDeactivationTextView().setText(getString(R.string.do_not_switch_off));
                    dialog.getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            dialog.getTimePicker().setAlpha(isChecked ? 0.3f : 1.0f);
                            dialog.getTimePicker().setEnabled(!isChecked);
                        }
                    });

                    dialog.show();
                }
            };

            // Tapping either the label or the value opens the same picker.
            holder.powerOnControl.setOnClickListener(powerOnClickListener);
            holder.powerOnValue.setOnClickListener(powerOnClickListener);

            holder.powerOffControl.setOnClickListener(powerOffClickListener);
            holder.powerOffValue.setOnClickListener(powerOffClickListener);

            holder.alarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    // Only the flag changes here; the write follows after the debounce.
                    holder.alarm.active = checked;
                    startInactivityTimer();
                }
            });

            // Rename dialog with only an OK button; dismissing it any other way keeps the old
            // name.
            holder.alarmLabel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    View dialogView = View.inflate(mActivity, R.layout.edit_alarm, null);
                    final EditText input = (EditText) dialogView.findViewById(R.id.input);
                    input.setText(holder.alarmLabel.getText());

                    new AlertDialog.Builder(mActivity)
                            .setView(dialogView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The name is stored on the rule and shown on the label, then
                                    // the keyboard is hidden before the save is scheduled.
                                    holder.alarm.name = input.getText().toString();
                                    holder.alarmLabel.setText(input.getText());
                                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                                    startInactivityTimer();
                                }
                            })
                            .show();
                }
            });
        }

        /**
         * Wires the details panel: collapse, delete with undo, and the seven day toggles.
         */
        private void setGroupDetailsListeners(final GroupDetailsViewHolder holder) {
            holder.collapseButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    mListView.collapseGroup(holder.groupPosition);
                    // onGroupCollapsed also clears this when the positions match; it is set here
                    // directly as well.
                    mLastExpandedPosition = -1;
                }
            });
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // When the last rule is removed, its row is unchecked first, since no group
                    // will occupy that position afterwards.
                    if (holder.groupPosition == mRules.size() - 1)
                        mListView.setItemChecked(holder.groupPosition, false);
                    // The panel's listeners are cleared so further taps on it do nothing until it
                    // is bound again.
                    removeGroupDetailsListeners(holder);
                    // The removed rule and its index fill the undo slot, replacing any earlier
                    // deletion.
                    mDeletedRule = mRules.remove(holder.groupPosition);
                    mDeletedIndex = holder.groupPosition;
                    mLastExpandedPosition = -1;

                    // Undo calls onUndo and sets the add button from the size it returns.
                    Snackbar.make(mListView, R.string.deleted, Snackbar.LENGTH_SHORT)
                            .setAction(R.string.undo, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int size = mRuleAdapter.onUndo();
                            if (size < 5) {
                                mAddButton.setVisibility(View.VISIBLE);
                                mAddButton.setActivated(true);
                            } else
                                mAddButton.setVisibility(View.GONE);
                        }
                    }).show();
                    // After a deletion there are at most 4 rules, so the add button is always
                    // shown.
                    mAddButton.setVisibility(View.VISIBLE);
                    mAddButton.setActivated(true);
                    notifyDataSetChanged();
                    // True only when the removed rule was the last one. Example: with 3 rules,
                    // deleting index 2 leaves size 2, so index 1 is expanded.
                    if (holder.groupPosition == mRules.size())
                        expandGroupSmoothly(mRules.size() - 1);

                    startInactivityTimer();
                }
            });

            // Flips one day flag using the view's current activated state, rechecks the time order
            // with the new repeat status, then redraws.
            class DayClickListener implements View.OnClickListener {

                private int dayIndex;

                DayClickListener(int day) {
                    this.dayIndex = day;
                }

                @Override
                public void onClick(View v) {
                    setRepeat(holder.alarm, dayIndex, !v.isActivated());
                    if (holder.alarm.hourOn != null && holder.alarm.hourOff != null)
                        checkTimeAlarm(holder.alarm.hourOn.hourOfDay, holder.alarm.hourOn.minute, holder.alarm.hourOff.hourOfDay, holder.alarm.hourOff.minute, isRecursive(holder.alarm));
                    // A full redraw refreshes both the toggle and the group's repeat summary.
                    notifyDataSetChanged();

                    startInactivityTimer();
                }
            }

            holder.day1.setOnClickListener(new DayClickListener(1));
            holder.day2.setOnClickListener(new DayClickListener(2));
            holder.day3.setOnClickListener(new DayClickListener(3));
            holder.day4.setOnClickListener(new DayClickListener(4));
            holder.day5.setOnClickListener(new DayClickListener(5));
            holder.day6.setOnClickListener(new DayClickListener(6));
            // Index 0 goes to the seventh button, matching getChildView.
            holder.day7.setOnClickListener(new DayClickListener(0));
        }

        /**
         * Detaches every details listener so the deleted panel stops reacting until getChildView
         * wires it again.
         */
        private void removeGroupDetailsListeners(GroupDetailsViewHolder holder) {
            holder.collapseButton.setOnClickListener(null);
            holder.deleteButton.setOnClickListener(null);
            holder.day1.setOnClickListener(null);
            holder.day2.setOnClickListener(null);
            holder.day3.setOnClickListener(null);
            holder.day4.setOnClickListener(null);
            holder.day5.setOnClickListener(null);
            holder.day6.setOnClickListener(null);
            holder.day7.setOnClickListener(null);
        }

        /**
         * Joins day names for indices 1 and up, then index 0, each followed by ", ". With no day
         * set the text is no_repetition, and with 7 it is everyday; otherwise the trailing
         * separator is cut. Example: with flags 1 and 0 set, the result is name1, name0.
         */
        String weekRepeat(AutoActivationRule rule) {
            String days = "";
            int sizeDays = 0;

            for (int i = 1; i < rule.daysOfWeek.length; i++) {
                if (rule.daysOfWeek[i]) {
                    days += DateUtils.weekDay(getContext(), i) + ", ";
                    sizeDays++;
                }
            }

            if (rule.daysOfWeek[0]) {
                days += DateUtils.weekDay(getContext(), 0) + ", ";
                sizeDays++;
            }

            if (sizeDays == 0)
                days = getContext().getString(R.string.no_repetition);
            else if (sizeDays == 7)
                days = getContext().getString(R.string.everyday);
            else if (days.length() > 2)
                days = days.substring(0, days.length() - 2);

            return days;
        }

        /**
         * Zero-pads hour and minute: 7 and 5 give "07:05". Returns "" when the selected time is
         * null.
         */
        String showHour(AutoActivationRule rule, boolean enableHour) {
            String time = "";

            if ((enableHour && rule.hourOn != null) || (!enableHour && rule.hourOff != null)) {
                int hour = enableHour ? rule.hourOn.hourOfDay : rule.hourOff.hourOfDay;
                int min = enableHour ? rule.hourOn.minute : rule.hourOff.minute;

                time = (hour < 10 ? "0" : "") + hour + ":" + (min < 10 ? "0" : "") + min;
            }

            return time;
        }

        /**
         * The index follows daysOfWeek as used above: 0 is the day shown last, 1 to 6 the others.
         */
        boolean isRepeat(AutoActivationRule rule, int day) {
            return rule.daysOfWeek[day];
        }

        /**
         * True when any day is set. A one-off rule (no day set) makes checkTimeAlarm roll past
         * times to tomorrow.
         */
        boolean isRecursive(AutoActivationRule rule) {
            for (boolean day : rule.daysOfWeek) {
                if (day)
                    return day;
            }

            return false;
        }

        /**
         * Changes the rule in place; the caller must redraw and schedule the save.
         */
        void setRepeat(AutoActivationRule rule, int day, boolean recursive) {
            rule.daysOfWeek[day] = recursive;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // The child position is always 0, so this equals groupPosition * 10; group 3 gives 30.
            return groupPosition * 10 + childPosition;
        }

    }

    /**
     * Views of a rule row, plus the rule and position from its latest bind, which the listeners
     * read when clicked.
     */
    private static class GroupViewHolder {
        AutoActivationRule alarm;
        int groupPosition;
        TextView alarmLabel;
        TextView powerOnControl;
        TextView powerOnValue;
        TextView powerOffControl;
        TextView powerOffValue;
        SwitchCompat alarmSwitch;
        TextView repeterInfo;
        RelativeLayout repeterLine;
    }

    /**
     * Views of a details panel, plus the rule and position from its latest bind, which delete and
     * collapse use.
     */
    private static class GroupDetailsViewHolder {
        AutoActivationRule alarm;
        int groupPosition;

        TextView collapseButton;
        ImageButton deleteButton;
        TextView day1;
        TextView day2;
        TextView day3;
        TextView day4;
        TextView day5;
        TextView day6;
        TextView day7;
    }
}
