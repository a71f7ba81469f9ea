/*
 * Shows and edits the camera's sleep schedule as an expandable list in which each rule is a group
 * with one detail row below it, and writes the whole list to a device controller under the key
 * "fenrofen_camera_sleep_time". On setup the rules are read from the parent fragment's first
 * controller and handed to the inner adapter, which keeps that list and edits the rule objects
 * inside it in place. Edits from time pickers, switches, day toggles, adding and deleting set the
 * adapter's mModified flag, and Save writes only when that flag is set and every rule repeats on
 * at least one day. Deleting a rule writes the list at once. Each write blocks the UI through
 * blockUI, which posts mShowProgress on the shared handler; that runnable arms a 30 second timeout
 * that hides the progress and shows a failure toast unless releaseUI cancels it first and shows a
 * success toast.
 */
package com.melmelio.smart.control.camera.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.melmelio.core.DeviceController;
import com.melmelio.core.impl.FenrofenController;
import com.melmelio.core.model.AutoActivationRule;
import com.melmelio.core.util.DateUtils;
import com.melmelio.core.util.Hour;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.plugs.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Maintains device sleep schedule.
 */
public class CameraScheduleDialogFragment extends DialogFragment {
    /**
     * Layout inflated by onCreateView; it holds the toolbar, the list, its empty view, the add
     * button and the progress overlay.
     */
    public static int LAYOUT_ID = R.layout.dialog_fragment_camera_schedule;

    /**
     * Defaults for a rule created by onAdd: sleep on at 07:00 and sleep off at 23:00.
     */
    private final byte DEFAULT_ON_HOUR = 7;
    private final byte DEFAULT_ON_MIN = 0;
    private final byte DEFAULT_OFF_HOUR = 23;
    private final byte DEFAULT_OFF_MIN = 0;

    private static final String TAG = CameraScheduleDialogFragment.class.getSimpleName();

    private Toolbar mToolbar;
    private ExpandableListView mListView;

    private View mEmptyView;
    private TextView mEmpty;
    private View mAddButton;

    private PlugRuleAdapter mRuleAdapter;
    /**
     * The progress bar sits inside mProgressBarOwner; blockUI shows the owner at once and the bar
     * itself one handler turn later.
     */
    protected ProgressBar mProgressBar;
    protected LinearLayout mProgressBarOwner;
    /**
     * A no-argument Handler binds to the looper of the thread that builds the fragment; it runs
     * the progress runnables and the delayed scrolls, and onDestroy clears everything posted to
     * it.
     */
    private final Handler mHandler = new Handler();
    /**
     * True from blockUI until hideProgress, and releaseUI shows its success toast only while it is
     * set.
     */
    protected boolean mBlocUIFlag = false;

    /**
     * Target of every write; set in onActivityCreated from the parent's controller list.
     */
    private DeviceController mController;

    public static CameraScheduleDialogFragment instantiate() {
        return new CameraScheduleDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar, because the layout's own toolbar carries the title, the back arrow and the
        // Save item.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the dialog fragment attaches the returned view itself.
        return inflater.inflate(LAYOUT_ID, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only binds views here; listeners and the adapter are set up in onActivityCreated, once
        // the parent fragment's controllers can be read.
        mToolbar = view.findViewById(R.id.toolbar);
        mListView = view.findViewById(android.R.id.list);
        mEmptyView = view.findViewById(android.R.id.empty);
        mEmpty = view.findViewById(R.id.no_schedules);
        mAddButton = view.findViewById(R.id.fab_add_rule);
        mProgressBarOwner = view.findViewById(R.id.progress_bar_owner);
        mProgressBar = view.findViewById(R.id.progress_bar);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Precondition: the fragment is shown as a child of a DeviceControlFragment, otherwise the
        // cast throws ClassCastException or a null parent causes a NullPointerException on the
        // next line.
        DeviceControlFragment parent = (DeviceControlFragment) getParentFragment();

        // The first controller must also be a FenrofenController, since the rules are read from it
        // below.
        mController = parent.getControllers().get(0);

        // The adapter takes the list view so it can collapse, expand, check and scroll groups
        // itself.
        mRuleAdapter = new PlugRuleAdapter(getActivity(), mListView);
        mListView.setAdapter(mRuleAdapter);
        // The empty view shows whenever getGroupCount returns 0, which also covers the time before
        // any rules are set.
        mListView.setEmptyView(mEmptyView);
        mToolbar.setTitle(R.string.cam_sleepmode);

        mBlocUIFlag = false;

        mToolbar.inflateMenu(R.menu.dialog_fragment_schedule);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_save) {
                    // Save does nothing unless an edit set mModified; the menu item still consumes
                    // the click.
                    if (mRuleAdapter != null && mRuleAdapter.mModified) {

                        boolean isValidSchedule = true;

                        // Check that every rule repeats on at least one day
                        int size = mRuleAdapter.getGroupCount();
                        for (int i = 0; i < size; i++) {
                            AutoActivationRule rule = (AutoActivationRule) mRuleAdapter.getGroup(i);
                            if (!mRuleAdapter.checkTimeAlarm(rule.hourOn, rule.hourOff, rule.isRecursive())) {
                                mRuleAdapter.expandGroupSmoothly(i);
                                isValidSchedule = false;
                                break;
                            }
                        }

                        if (isValidSchedule) {
                            // Save and Add stay disabled until hideProgress enables them again,
                            // either from releaseUI or from the timeout.
                            item.setEnabled(false);
                            blockUI();
                            mAddButton.setEnabled(false);
                            // Passes the adapter's own list object, so the written rules are the
                            // very ones being edited.
                            mController.write("fenrofen_camera_sleep_time", mRuleAdapter.mRules);
                        }
                    }
                    return true;
                } else {
                    // Unknown menu id...
                    return true;
                }
            }
        });
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing through the back arrow does not write anything.
                dismiss();
            }
        });

        // Places the empty-schedule image above the "no schedules" text.
        mEmpty.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_empty_schedules, 0, 0);
        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRuleAdapter != null) {
                    mRuleAdapter.onAdd();
                }
            }
        });

        // register rules
        ArrayList<AutoActivationRule> rules = ((FenrofenController) mController).getRulesFromSleepTimes();
        if (rules == null) {
            return;
        }
        if (mRuleAdapter != null) {
            mRuleAdapter.setRules(rules);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Remove any pending callback
        mHandler.removeCallbacksAndMessages(null);
    }


    /**
     * Hides progress bar.
     */
    private void hideProgress() {
        // Undoes blockUI: hides both views, clears the blocked flag, and enables Save and Add
        // again.
        mProgressBar.setVisibility(View.GONE);
        mProgressBarOwner.setVisibility(View.GONE);
        mBlocUIFlag = false;
        // Assumes the toolbar menu was already inflated in onActivityCreated, since findItem
        // otherwise returns null.
        MenuItem itemMenuSave = mToolbar.getMenu().findItem(R.id.menu_save);
        itemMenuSave.setEnabled(true);
        mAddButton.setEnabled(true);
    }

    /**
     * Makes specific treatment for different activities when a user action
     * occurs that requires the UI to be locked
     */
    protected void blockUI() {
        // Does nothing before onViewCreated has bound the views.
        if (mProgressBar == null || mProgressBarOwner == null) {
            return;
        }
        mProgressBarOwner.setVisibility(View.VISIBLE);
        // Making the overlay clickable lets it consume the touches that land on it while a write
        // is pending.
        mProgressBarOwner.setClickable(true);
        mBlocUIFlag = true;
        // The bar is shown on the next handler turn by mShowProgress, which also starts the 30
        // second timeout.
        mHandler.post(mShowProgress);
    }

    /**
     * Makes specific treatment for different activities when a system message
     * occurs that releases the UI
     */
    protected void releaseUI() {
        // Only a blocked UI is released: both pending runnables are cancelled before hiding, so
        // the timeout cannot later report a failure. The modified flag is cleared in every case.
        if (mBlocUIFlag) {
            mHandler.removeCallbacks(mShowProgress);
            mHandler.removeCallbacks(mProgressTimeout);
            hideProgress();
            Toast.makeText(getContext(), R.string.setting_saved, Toast.LENGTH_SHORT).show();
        }
        mRuleAdapter.mModified = false;
    }

    /**
     * A blocking request goes through blockUI and its timeout. A non-blocking one only shows or
     * hides the bar, leaves the overlay non-clickable, and neither arms a timeout nor touches
     * mBlocUIFlag.
     */
    protected void setProgressBarVisibility(boolean isBusy, boolean blocking) {
        if (blocking) {
            blockUI();
        } else {
            if (isBusy) {
                mProgressBarOwner.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBarOwner.setClickable(false);
            } else {
                mProgressBarOwner.setClickable(false);
                mProgressBar.setVisibility(View.GONE);
                mProgressBarOwner.setVisibility(View.GONE);
            }
        }
    }

    private final Runnable mShowProgress = new Runnable() {
        @Override
        public void run() {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
                // 30000 ms is 30 seconds; if releaseUI has not run by then, mProgressTimeout
                // reports failure.
                mHandler.postDelayed(mProgressTimeout, 30000L);
            }
        }
    };

    private final Runnable mProgressTimeout = new Runnable() {
        @Override
        public void run() {
            // Hiding through hideProgress clears mBlocUIFlag, so a releaseUI that arrives after
            // the timeout shows no success toast.
            if (mProgressBar != null && mProgressBarOwner != null) {
                mHandler.removeCallbacks(mShowProgress);
                mHandler.removeCallbacks(mProgressTimeout);

                hideProgress();

                Toast.makeText(getContext(), R.string.setting_failed, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Caches the views of a group row. alarm and groupPosition are reset on every bind, and the
     * listeners read them at click time, so a recycled row acts on the rule it currently shows.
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
     * day1 to day6 show daysOfWeek indices 1 to 6 and day7 shows index 0, so the row runs from
     * index 1 through 6 and ends with index 0 (Sunday, as weekRepeat treats it).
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

    /**
     * Each rule is one group with exactly one detail child. The outer fragment reads mRules and
     * mModified directly when saving, and mLastExpandedPosition keeps at most one group open.
     */
    private class PlugRuleAdapter extends BaseExpandableListAdapter {
        /**
         * Null until setRules or onAdd supplies a list; every count and lookup treats null as
         * empty.
         */
        private ArrayList<AutoActivationRule> mRules;

        private Activity mActivity;
        private LayoutInflater mInflater;
        private ExpandableListView mListView;
        /**
         * -1 means there is no deleted rule to restore; otherwise it is the index the rule was
         * removed from.
         */
        private int mDeletedIndex = -1;
        private AutoActivationRule mDeletedRule;
        /**
         * -1 means no group is currently known to be expanded.
         */
        private int mLastExpandedPosition = -1;
        /**
         * Set by every edit path and by checkTimeAlarm; cleared only by releaseUI.
         */
        private boolean mModified = false;

        PlugRuleAdapter(Activity activity, ExpandableListView listView) {
            mActivity = activity;
            mListView = listView;
            mInflater = mActivity.getLayoutInflater();
        }

        void setRules(ArrayList<AutoActivationRule> rules) {
            // Stores the caller's list itself rather than a copy, so edits change the
            // controller-provided rules in place.
            mRules = rules;
            notifyDataSetChanged();
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // The child object is the rule's name; getChildView reads the full rule through
            // getGroup instead.
            return (mRules != null) ? mRules.get(groupPosition).name : null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // No child ID, use a synthetic one
            return (groupPosition * 10 + childPosition);
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // One detail view for each group
            return 1;
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
            // Collapse last expanded item
            if (groupPosition != mLastExpandedPosition && mLastExpandedPosition >= 0) {
                mListView.collapseGroup(mLastExpandedPosition);
                mListView.setItemChecked(mLastExpandedPosition, false);
            }
            super.onGroupExpanded(groupPosition);

            // The checked state marks the open group in the list.
            mListView.setItemChecked(groupPosition, true);
            mLastExpandedPosition = groupPosition;
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {
            super.onGroupCollapsed(groupPosition);
            mListView.setItemChecked(groupPosition, false);
        }

        void expandGroupSmoothly(final int groupPosition) {
            // If the group is already the open one, only the scroll happens. Otherwise the
            // previous group is closed first, as in onGroupExpanded.
            if (mLastExpandedPosition != groupPosition) {
                // Collapse last expanded group first
                if (mLastExpandedPosition >= 0) {
                    mListView.collapseGroup(mLastExpandedPosition);
                    mListView.setItemChecked(mLastExpandedPosition, false);
                }
                mListView.expandGroup(groupPosition);
                mListView.setItemChecked(groupPosition, true);
                mLastExpandedPosition = groupPosition;
            }
            // Scroll to show this group
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mListView.smoothScrollToPosition(groupPosition);
                }
            }, 200);
        }

        int onUndo() {
            // Puts the last deleted rule back at its old index and returns the new size; returns 0
            // when there is nothing to undo. Example: delete index 1 of 3 rules, and undo inserts
            // it at 1 again and returns 3. It neither sets mModified nor writes.
            if (mDeletedIndex != -1) {
                mRules.add(mDeletedIndex, mDeletedRule);
                notifyDataSetChanged();
                expandGroupSmoothly(mDeletedIndex);
                mDeletedIndex = -1;
                mDeletedRule = null;
                return mRules.size();
            }
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Returns null when no list is set; a position outside the list throws
            // IndexOutOfBoundsException.
            return (mRules != null) ? mRules.get(groupPosition) : null;
        }

        @Override
        public int getGroupCount() {
            return (mRules != null) ? mRules.size() : 0;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Group ids are positions, and hasStableIds reports false, so ids change when rules
            // are inserted or removed.
            return groupPosition;
        }

        /**
         * Appends a new inactive-switch-independent rule named with the "schedule" string, running
         * 07:00 to 23:00 and repeating only today, then opens it. Returns the new rule count.
         */
        int onAdd() {
            // Initialize the current alarm with default values
            Calendar tmp = Calendar.getInstance();

            // all days are false, only today is put to true
            boolean daysOfWeek[] = new boolean[7];
            for (int i = 0; i < daysOfWeek.length; i++) {
                daysOfWeek[i] = false;
            }
            // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); subtracting 1 gives
            // indices 0 to 6 with Sunday at 0. Example: Wednesday is 4, so index 3 is set.
            daysOfWeek[tmp.get(Calendar.DAY_OF_WEEK) - 1] = true;

            AutoActivationRule tmpAl = new AutoActivationRule(
                            getActivity().getResources().getString(R.string.schedule),
                            new Hour(DEFAULT_ON_HOUR, DEFAULT_ON_MIN),
                            new Hour(DEFAULT_OFF_HOUR, DEFAULT_OFF_MIN),
                            daysOfWeek,
                            false);

            // Creates the list when the controller returned no rules, so the first rule can still
            // be added and saved.
            if (mRules == null) {
                mRules = new ArrayList<>();
            }
            // Marks the list as modified so that Save will write the new rule.
            mModified = true;
            mRules.add(tmpAl);

            notifyDataSetChanged();
            // Make sure the alarm just added is visible
            expandGroupSmoothly(mRules.size() - 1);
            return mRules.size();
        }

        @Override
        public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final AutoActivationRule rule = (AutoActivationRule) getGroup(groupPosition);
            final GroupDetailsViewHolder holder;
            if (convertView == null) {
                // The row is inflated without a parent; the list view attaches it.
                convertView = mInflater.inflate(R.layout.item_alarm_detail, null);
                holder = new GroupDetailsViewHolder();
                holder.collapseButton = convertView.findViewById(R.id.collapse);
                holder.deleteButton = convertView.findViewById(R.id.delete);
                holder.day1 = convertView.findViewById(R.id.day_1);
                holder.day2 = convertView.findViewById(R.id.day_2);
                holder.day3 = convertView.findViewById(R.id.day_3);
                holder.day4 = convertView.findViewById(R.id.day_4);
                holder.day5 = convertView.findViewById(R.id.day_5);
                holder.day6 = convertView.findViewById(R.id.day_6);
                holder.day7 = convertView.findViewById(R.id.day_7);
                convertView.setTag(holder);
            } else {
                holder = (GroupDetailsViewHolder) convertView.getTag();
            }
            holder.alarm = rule;
            holder.groupPosition = groupPosition;
            // Show the first letter of each week day, sunday last
            holder.day1.setText(DateUtils.weekDay(getContext(), 1).substring(0, 1));
            holder.day1.setActivated(rule.isRepeat(1));
            holder.day2.setText(DateUtils.weekDay(getContext(), 2).substring(0, 1));
            holder.day2.setActivated(rule.isRepeat(2));
            holder.day3.setText(DateUtils.weekDay(getContext(), 3).substring(0, 1));
            holder.day3.setActivated(rule.isRepeat(3));
            holder.day4.setText(DateUtils.weekDay(getContext(), 4).substring(0, 1));
            holder.day4.setActivated(rule.isRepeat(4));
            holder.day5.setText(DateUtils.weekDay(getContext(), 5).substring(0, 1));
            holder.day5.setActivated(rule.isRepeat(5));
            holder.day6.setText(DateUtils.weekDay(getContext(), 6).substring(0, 1));
            holder.day6.setActivated(rule.isRepeat(6));
            holder.day7.setText(DateUtils.weekDay(getContext(), 0).substring(0, 1));
            holder.day7.setActivated(rule.isRepeat(0));

            // Listeners are reattached on every bind because a recycled row can now show another
            // rule at another position.
            setGroupDetailsListeners(holder);
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
            final AutoActivationRule rule = (AutoActivationRule) getGroup(groupPosition);
            final GroupViewHolder holder;
            if (convertView == null) {
                // Labels for the two time controls never change, so they are set only when a row
                // is first inflated.
                convertView = mInflater.inflate(R.layout.item_alarm_plug, null);
                holder = new GroupViewHolder();
                holder.alarmLabel = convertView.findViewById(R.id.alarm_name_label);
                holder.powerOnControl = convertView.findViewById(R.id.control_pwr_on);
                holder.powerOnValue = convertView.findViewById(R.id.val_power_on);
                holder.powerOffControl = convertView.findViewById(R.id.control_pwr_off);
                holder.powerOffValue = convertView.findViewById(R.id.val_power_off);
                holder.alarmSwitch = convertView.findViewById(R.id.alarm_switch);
                holder.repeterInfo = convertView.findViewById(R.id.repeter);
                holder.repeterLine = convertView.findViewById(R.id.repeter_line);

                // Label the controls as sleep on / sleep off
                holder.powerOnControl.setText(mActivity.getResources().getString(R.string.cam_schedule_sleep_on));
                holder.powerOffControl.setText(mActivity.getResources().getString(R.string.cam_schedule_sleep_off));
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }
            holder.alarm = rule;
            holder.groupPosition = groupPosition;

            holder.alarmLabel.setText(rule.name);
            // The switch shows whether the rule is active; setGroupListeners later binds the
            // switch back to rule.active.
            holder.alarmSwitch.setChecked(rule.active);
            holder.repeterInfo.setText(weekRepeat(rule));

            holder.powerOnValue.setVisibility(View.VISIBLE);
            // A missing time is shown as "never" rather than as a clock time.
            if (rule.hourOn != null) {
                holder.powerOnValue.setText(rule.showHour(true));
            } else {
                holder.powerOnValue.setText(R.string.never);
            }
            // Force power off visibility
            holder.powerOffValue.setVisibility(View.VISIBLE);
            if (rule.hourOff != null) {
                holder.powerOffValue.setText(rule.showHour(false));
            } else {
                holder.powerOffValue.setText(R.string.never);
            }
            holder.repeterLine.setVisibility(View.VISIBLE);
            // Save the current expanded item in memory
            if (isExpanded) {
                mLastExpandedPosition = groupPosition;
                // Hide the repeat line, as it is now displayed detailed
                holder.repeterLine.setVisibility(View.GONE);
            }
            setGroupListeners(holder);
            return convertView;
        }

        /**
         * Always marks the list as modified, even when it rejects a rule. Returns false with a
         * long toast only when the rule repeats on no day; otherwise it returns true. The result
         * depends only on recursive, and a null on or off time is accepted.
         */
        boolean checkTimeAlarm(Hour tmpHourPowOn, Hour tmpHourPowOff, boolean recursive) {
            mModified = true;
            //Do not allow a schedule with no day
            if (!recursive) {
                Toast.makeText(getActivity(), R.string.camera_schedule_invalid_day,
                        Toast.LENGTH_LONG).show();
                return false;
            }
            if (tmpHourPowOn != null) {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, tmpHourPowOn.hourOfDay);
                cal.set(Calendar.MINUTE, tmpHourPowOn.minute);
                cal.getTimeInMillis();
            }

            if (tmpHourPowOff != null) {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, tmpHourPowOff.hourOfDay);
                cal.set(Calendar.MINUTE, tmpHourPowOff.minute);
                cal.getTimeInMillis();
            }

            return true;
        }

        /**
         * Attaches listeners to all the views of a group card view, after
         * it was inflated or reused
         *
         * @param holder View holder containing the main group views
         */
        private void setGroupListeners(final GroupViewHolder holder) {

            final TimePickerDialog.OnTimeSetListener m_timeOnSetListener = new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute) {

                    // A -1 in either value clears the sleep-on time and shows "never". A -1 is
                    // what the click handler passes when no time is set.
                    if (hourOfDay != -1 && minute != -1) {
                        if (holder.alarm.hourOn == null) {
                            holder.alarm.hourOn = new Hour(hourOfDay, minute);

                        } else {
                            // Updates the existing Hour object in place, so the rule inside mRules
                            // changes with no reassignment.
                            holder.alarm.hourOn.hourOfDay = hourOfDay;
                            holder.alarm.hourOn.minute = minute;
                        }
                        // Display the human representation of the alarm time
                        holder.powerOnValue.setText(holder.alarm.showHour(true));
                        holder.powerOnValue.setVisibility(View.VISIBLE);
                        // The result is ignored here; the call only sets mModified and shows the
                        // no-day toast when needed.
                        checkTimeAlarm(
                                holder.alarm.hourOn,
                                holder.alarm.hourOff,
                                holder.alarm.isRecursive());
                    } else {
                        mModified = true;
                        holder.alarm.hourOn = null;
                        holder.powerOnValue.setText(R.string.never);
                    }
                }
            };

            final View.OnClickListener m_hourOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // -1 tells the picker that no sleep-on time is set yet.
                    int initHourOn = -1;
                    int initMinOn = -1;


                    if (holder.alarm.hourOn != null) {
                        initHourOn = holder.alarm.hourOn.hourOfDay;
                        initMinOn = holder.alarm.hourOn.minute;
                    }

                    final TimePickerDialog timePickerDialog = new TimePickerDialog(mActivity, m_timeOnSetListener, initHourOn, initMinOn, false);
                    timePickerDialog.getTimePickerDeactivationTextView().setText(getString(R.string.cam_schedule_no_sleep_on));

                    // Checking the deactivation box dims the time picker to 30% opacity and
                    // disables it; unchecking restores both.
                    timePickerDialog.getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            timePickerDialog.getTimePicker().setAlpha(isChecked ? 0.3f : 1.0f);
                            timePickerDialog.getTimePicker().setEnabled(!isChecked);
                        }
                    });

                    timePickerDialog.show();
                }
            };

            final TimePickerDialog.OnTimeSetListener m_timeOffSetListener = new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute) {

                    // Same handling as the sleep-on listener, applied to the sleep-off time.
                    if (hourOfDay != -1 && minute != -1) {
                        if (holder.alarm.hourOff == null) {
                            holder.alarm.hourOff = new Hour(hourOfDay, minute);
                        } else {
                            holder.alarm.hourOff.hourOfDay = hourOfDay;
                            holder.alarm.hourOff.minute = minute;
                        }
                        // Display the human representation of the alarm time
                        holder.powerOffValue.setText(holder.alarm.showHour(false));
                        holder.powerOffValue.setVisibility(View.VISIBLE);
                        checkTimeAlarm(
                                holder.alarm.hourOn,
                                holder.alarm.hourOff,
                                holder.alarm.isRecursive());
                    } else {
                        mModified = true;
                        holder.alarm.hourOff = null;
                        holder.powerOffValue.setText(R.string.never);
                    }
                }
            };

            final View.OnClickListener m_hourOffClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // -1 tells the picker that no sleep-off time is set yet.
                    int initHourOff = -1;
                    int initMinOff = -1;


                    if (holder.alarm.hourOff != null) {
                        initHourOff = holder.alarm.hourOff.hourOfDay;
                        initMinOff = holder.alarm.hourOff.minute;
                    }

                    final TimePickerDialog timePickerDialog = new TimePickerDialog(mActivity, m_timeOffSetListener, initHourOff, initMinOff);
                    timePickerDialog.getTimePickerDeactivationTextView().setText(getString(R.string.cam_schedule_no_sleep_off));

                    timePickerDialog.getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            timePickerDialog.getTimePicker().setAlpha(isChecked ? 0.3f : 1.0f);
                            timePickerDialog.getTimePicker().setEnabled(!isChecked);
                        }
                    });

                    timePickerDialog.show();
                }
            };

            holder.powerOnControl.setOnClickListener(m_hourOnClickListener);
            holder.powerOnValue.setOnClickListener(m_hourOnClickListener);
            holder.powerOffControl.setOnClickListener(m_hourOffClickListener);
            holder.powerOffValue.setOnClickListener(m_hourOffClickListener);

            holder.alarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Flipping the switch changes the rule's active flag at once and marks the
                    // list for saving.
                    holder.alarm.active = isChecked;
                    mModified = true;
                }
            });

            holder.alarmLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Update label name
                    View renameView = View.inflate(mActivity, R.layout.edit_alarm, null);
                    final EditText input = renameView.findViewById(R.id.input);
                    // set current name
                    input.setText(holder.alarmLabel.getText());

                    new AlertDialog.Builder(mActivity)
                            .setView(renameView)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            holder.alarm.name = input.getText().toString();

                                            holder.alarmLabel.setText(input.getText());

                                            // Hide keyboard
                                            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                                        }
                                    }
                            ).show();
                }
            });
        }

        /**
         * Attaches listeners to all the views of a group details view, after
         * it was inflated or reused
         *
         * @param holder View holder containing the group details views
         */
        private void setGroupDetailsListeners(final GroupDetailsViewHolder holder) {
            holder.collapseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Collapsing through the button also forgets the open group, so the next
                    // expand does not try to collapse it.
                    mListView.collapseGroup(holder.groupPosition);
                    mLastExpandedPosition = -1;
                }
            });
            // Deleting removes the rule, keeps it for onUndo, and writes the shortened list to the
            // controller at once with the UI blocked.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the last row is deleted its position no longer exists, so its checked
                    // mark is cleared first.
                    if (holder.groupPosition == mRules.size() - 1) {
                        mListView.setItemChecked(holder.groupPosition, false);
                    }
                    // Removing the listeners keeps a second tap on this row from removing another
                    // rule at the same position before the list rebinds.
                    removeGroupDetailsListeners(holder);
                    mDeletedRule = mRules.remove(holder.groupPosition);
                    mDeletedIndex = holder.groupPosition;
                    mLastExpandedPosition = -1;
                    mModified = true;
                    notifyDataSetChanged();
                    // Opens the new last rule only when the deleted one was last. Example: with 3
                    // rules, deleting index 2 leaves size 2, which equals the position, so index 1
                    // opens; deleting index 0 opens nothing.
                    if (holder.groupPosition == mRules.size()) {
                        expandGroupSmoothly(mRules.size() - 1);
                    }
                    blockUI();
                    mAddButton.setEnabled(false);
                    mController.write("fenrofen_camera_sleep_time", mRuleAdapter.mRules);
                }
            });

            // Each day button toggles one daysOfWeek index, based on the button's current
            // activated state.
            class DayClickListener implements View.OnClickListener {
                private int dayIndex;

                DayClickListener(int index) {
                    dayIndex = index;
                }

                @Override
                public void onClick(View v) {
                    // Toggle repeat value for this day
                    holder.alarm.setRepeat(dayIndex, !v.isActivated());
                    // Warns when the last repeat day was just switched off; the change is kept
                    // anyway, and Save later refuses it.
                    checkTimeAlarm(
                            holder.alarm.hourOn,
                            holder.alarm.hourOff,
                            holder.alarm.isRecursive());
                    // Rebinds every row so the toggles and the group's repeat summary show the new
                    // days.
                    notifyDataSetChanged();
                }
            }

            holder.day1.setOnClickListener(new DayClickListener(1));
            holder.day2.setOnClickListener(new DayClickListener(2));
            holder.day3.setOnClickListener(new DayClickListener(3));
            holder.day4.setOnClickListener(new DayClickListener(4));
            holder.day5.setOnClickListener(new DayClickListener(5));
            holder.day6.setOnClickListener(new DayClickListener(6));
            holder.day7.setOnClickListener(new DayClickListener(0));
        }

        /**
         * Removes any attached listeners to all the views of a group details view
         *
         * @param holder View holder containing the group details views
         */
        private void removeGroupDetailsListeners(final GroupDetailsViewHolder holder) {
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

        String weekRepeat(AutoActivationRule rule) {
            // Lists the repeat days as names joined by ", ", from indices 1 to 6 and then index 0.
            // Example: with days 0, 1 and 3 set, the names for indices 1, 3 and 0 appear in that
            // order.
            String result = "";
            int days = 0;
            // Skip sunday (index 0) here to show it last
            for (int i = 1; i < rule.daysOfWeek.length; i++) {
                if (rule.daysOfWeek[i]) {
                    result += DateUtils.weekDay(getContext(), i) + ", ";
                    days++;
                }
            }

            // Append sunday last
            if (rule.daysOfWeek[0]) {
                result += DateUtils.weekDay(getContext(), 0) + ", ";
                days++;
            }

            // No day gives the "no repetition" text and all seven give "everyday"; otherwise the
            // trailing ", " is cut off.
            if (days == 0) {
                result = getContext().getString(R.string.no_repetition);
            } else if (days == 7) {
                result = getContext().getString(R.string.everyday);
            } else if (result.length() > 2) {
                result = result.substring(0, result.length() - 2);
            }

            return result;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Detail rows handle their own button clicks, so the list never selects them.
            return false;
        }
    }
}
