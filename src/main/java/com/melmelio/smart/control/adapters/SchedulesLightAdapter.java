/*
 * Binds a list of schedule entries to RecyclerView rows, each showing a name, a detail line and an
 * enable switch. A null entry is a placeholder whose position picks a schedule type, and tapping
 * it hands a default instance of that type to the fragment; the fragment must implement
 * OnScheduleClickListener because every click and toggle handler casts it. A non-null entry's
 * detail text is derived from its fields, and an enabled ScheduleTimer also starts a
 * java.util.Timer whose ticks, posted to the UI thread, count the remaining time down in the row.
 * mTimer and mTimerHolder are shared by all rows, so only one countdown runs, and rebinding its
 * row or binding another enabled timer stops it.
 */
package com.melmelio.smart.control.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.model.schedules.DawnSimulator;
import com.melmelio.core.model.schedules.Nightlight;
import com.melmelio.core.model.schedules.PresenceSimulator;
import com.melmelio.core.model.schedules.Program;
import com.melmelio.core.model.schedules.Schedule;
import com.melmelio.core.model.schedules.ScheduleTimer;
import com.melmelio.smart.control.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SchedulesLightAdapter extends RecyclerView.Adapter {
    public static int LAYOUT_ID = R.layout.list_item_schedule;

    /**
     * Positions at which a null item stands for that schedule type in onBindViewHolder; only these
     * five positions are recognised for null items.
     */
    public static int POSITION_TIMER = 0;
    public static int POSITION_NIGHTLIGHT = 1;
    public static int POSITION_DAWN_SIMULATOR = 2;
    public static int POSITION_PRESENCE_SIMULATOR = 3;
    public static int POSITION_PROGRAM = 4;

    private ArrayList<Object> mItems = new ArrayList<>();
    private Fragment mFragment;
    private Timer mTimer;
    // The row the countdown writes to.
    private ViewHolder mTimerHolder;

    /**
     * Passed to the default Nightlight, DawnSimulator, PresenceSimulator and Program factories
     * when a placeholder is tapped; the timer default takes neither.
     */
    private boolean mIsColor;
    private int mFixedWhite;

    public void setColorSupported(boolean supported) {
        mIsColor = supported;
    }

    public void setFixedWhite(int fixedWhite) {
        mFixedWhite = fixedWhite;
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView detail;
        SwitchCompat enableSwitch;

        ViewHolder(View view) {
            super(view);

            name = (TextView) view.findViewById(R.id.text_name);
            detail = (TextView) view.findViewById(R.id.text_detail);
            enableSwitch = (SwitchCompat) view.findViewById(R.id.enable);
        }
    }

    public interface OnScheduleClickListener {
        public void onScheduleClick(Object item);

        public void onScheduleToggle(Object item);
    }

    /**
     * The fragment supplies strings and the activity used for UI-thread posts.
     */
    public SchedulesLightAdapter(Fragment fragment) {
        super();

        mFragment = fragment;
        mItems = new ArrayList<>();
    }

    /**
     * Stops the countdown thread; Timer.cancel has no effect on a timer already cancelled, so
     * repeated calls are harmless, and both mTimer and mTimerHolder keep their references.
     */
    public void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    /**
     * Each change refreshes all rows, which rebinds an enabled timer row and restarts its
     * countdown from the current remaining time.
     */
    public void add(Object item) {
        mItems.add(item);
        notifyDataSetChanged();
    }

    /**
     * Removing and then inserting keeps every other index unchanged; an out-of-range position
     * throws from ArrayList.
     */
    public void replace(int position, Object item) {
        mItems.remove(position);
        mItems.add(position, item);
        notifyDataSetChanged();
    }

    public void clear() {
        mItems.clear();
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return mItems.get(position);
    }

    /**
     * All rows share one layout whatever the viewType.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        return new ViewHolder(inflater.inflate(LAYOUT_ID, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        final Object item = mItems.get(position);

        final ViewHolder vh = (ViewHolder) viewHolder;
        // A row reused for another item stops the countdown that still writes to it.
        if (vh == mTimerHolder) {
            cancelTimer();
        }
        boolean enabled;
        // Null entries are placeholders: the name and click handler come from the position, and
        // the switch is greyed and unchecked with no detail line.
        if (item == null)
        {
            if (position == POSITION_TIMER) {
                vh.name.setText(R.string.timer);

                vh.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((OnScheduleClickListener) mFragment).onScheduleClick(ScheduleTimer.getDefaultProgram());
                    }
                });
            }
            else if (position == POSITION_NIGHTLIGHT) {
                vh.name.setText(R.string.nightlight);

                vh.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((OnScheduleClickListener) mFragment).onScheduleClick(Nightlight.getDefaultNightlight(mIsColor, mFixedWhite));
                    }
                });
            }
            else if (position == POSITION_DAWN_SIMULATOR) {
                vh.name.setText(R.string.dawn_simulator);

                vh.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((OnScheduleClickListener) mFragment).onScheduleClick(DawnSimulator.getDefaultDawnSimulator(mIsColor, mFixedWhite));
                    }
                });
            }
            else if (position == POSITION_PRESENCE_SIMULATOR) {
                vh.name.setText(R.string.presence_simulator);

                vh.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((OnScheduleClickListener) mFragment).onScheduleClick(PresenceSimulator.getDefaultPresenceSimulator(mIsColor, mFixedWhite));
                    }
                });
            }
            else if (position == POSITION_PROGRAM) {
                vh.name.setText(R.string.program);

                vh.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((OnScheduleClickListener) mFragment).onScheduleClick(Program.getDefaultProgram(mIsColor, mFixedWhite));
                    }
                });
            }

            // The listener is cleared before unchecking so one left by the row's previous item
            // does not fire.
            vh.enableSwitch.setEnabled(false);
            vh.enableSwitch.setOnCheckedChangeListener(null);
            vh.enableSwitch.setChecked(false);
            vh.detail.setVisibility(View.GONE);

            return;
        }

        vh.detail.setVisibility(View.VISIBLE);

        // Any other type falls back to the program label.
        vh.name.setText((item instanceof ScheduleTimer) ? R.string.timer :

                        (item instanceof Nightlight) ? R.string.nightlight :

                        (item instanceof DawnSimulator) ? R.string.dawn_simulator :

                        (item instanceof PresenceSimulator) ? R.string.presence_simulator :

                        (item instanceof Program) ? R.string.program :

                        R.string.program);

        // Only a presence simulator with no ranges clears this below.
        enabled = true;
        if (item instanceof ScheduleTimer) {
            final ScheduleTimer timerItem = (ScheduleTimer) item;

            // remainingTime is in seconds and the shown minutes round up, so 125 gives seconds 5
            // and shows 3, while 120 shows 2.
            int remaining = timerItem.remainingTime;
            int seconds = remaining % 60;
            vh.detail.setText(mFragment.getString(R.string.timer_remaining, mFragment.getString(timerItem.turnOn ? R.string.turn_on : R.string.turn_off), seconds != 0 ? remaining / 60 + 1 : remaining / 60));

            if (timerItem.enabled) {
                // A countdown from any other row stops here so the shared Timer serves this row
                // alone.
                cancelTimer();
                mTimer = new Timer();
                mTimerHolder = vh;
                // The first tick comes after the odd seconds (5 s for 125), or after a full minute
                // when there are none, then every 60 s; each tick posts to the UI thread because
                // TimerTask runs on the Timer's own thread.
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mFragment.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Here minute is the leftover seconds: the first tick trims them
                                // (125 to 120), and later ticks subtract 60 (120 to 60 to 0).
                                int minute = timerItem.remainingTime % 60;
                                if (minute != 0) {
                                    timerItem.remainingTime = timerItem.remainingTime - minute;
                                } else {
                                    timerItem.remainingTime = timerItem.remainingTime - 60;
                                }
                                // At zero the timer turns itself off and resets to timeout; when
                                // the state changes, setChecked(false) also runs the switch
                                // listener attached at bind, which reports onScheduleToggle to the
                                // fragment.
                                if (timerItem.remainingTime == 0) {
                                    timerItem.enabled = false;
                                    vh.enableSwitch.setChecked(false);
                                    timerItem.remainingTime = timerItem.timeout;
                                    cancelTimer();
                                }

                                // Recomputes the rounded-up minutes from the new value; after a
                                // reset it shows the full timeout.
                                int minutes = Math.max(timerItem.remainingTime % 60 == 0 ? timerItem.remainingTime / 60 : timerItem.remainingTime / 60 + 1, 0);

                                vh.detail.setText(mFragment.getString(R.string.timer_remaining, mFragment.getString(timerItem.turnOn ? R.string.turn_on : R.string.turn_off), minutes));
                            }
                        });
                    }
                }, seconds == 0 ? 60 * 1000 : seconds * 1000, 1000 * 60);
            } else {
                cancelTimer();
            }
        } else if (item instanceof Nightlight) {
            Nightlight nl = (Nightlight) item;
            // Hours print unpadded and minutes with two digits, e.g. 7 and 05.
            vh.detail.setText(mFragment.getString(R.string.nightlight_detail, String.format(Locale.getDefault(), "%d", nl.startTime.hourOfDay), String.format(Locale.getDefault(), "%02d", nl.startTime.minute),
                    String.format(Locale.getDefault(), "%d", nl.endTime.hourOfDay), String.format(Locale.getDefault(), "%02d", nl.endTime.minute)));
        } else if (item instanceof DawnSimulator) {
            DawnSimulator ds = (DawnSimulator) item;
            // With endOn only the start time is shown; otherwise start and end go through the
            // nightlight detail string.
            if (ds.endOn) {
                vh.detail.setText(mFragment.getString(R.string.dawn_simulator_detail, String.format(Locale.getDefault(), "%d", ds.startTime.hourOfDay), String.format(Locale.getDefault(), "%02d", ds.startTime.minute)));
            } else {
                vh.detail.setText(mFragment.getString(R.string.nightlight_detail, String.format(Locale.getDefault(), "%d", ds.startTime.hourOfDay), String.format(Locale.getDefault(), "%02d", ds.startTime.minute),
                        String.format(Locale.getDefault(), "%d", ds.endTime.hourOfDay), String.format(Locale.getDefault(), "%02d", ds.endTime.minute)));
            }
        } else if (item instanceof PresenceSimulator) {
            boolean[] schedule = ((PresenceSimulator) item).schedule;
            int nbRanges = getRangesFromSchedule(schedule);
            vh.detail.setText(mFragment.getResources().getQuantityString(R.plurals.presence_simulator_detail, nbRanges, nbRanges));

            // With no ranges the model's enabled flag is cleared during binding without calling
            // onScheduleToggle, and the switch ends unchecked and greyed.
            if (nbRanges == 0) {
                // Disable the schedule
                ((Schedule) item).enabled = false;
                vh.enableSwitch.setOnCheckedChangeListener(null);
                vh.enableSwitch.setChecked(false);
                enabled = false;
            }
        } else if (item instanceof Program) {
            Program p = (Program) item;
            vh.detail.setText(mFragment.getString(R.string.program_detail, String.format(Locale.getDefault(), "%d", p.startTime.hourOfDay), String.format(Locale.getDefault(), "%02d", p.startTime.minute)));
        } else {
            vh.detail.setVisibility(View.GONE);
        }

        // Every non-null row passes its own item back, timers included.
        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OnScheduleClickListener) mFragment).onScheduleClick(item);
            }
        });

        if (enabled) {
            vh.enableSwitch.setEnabled(true);
        } else {
            vh.enableSwitch.setEnabled(false);
        }
        // Cleared before setChecked so restoring the state does not report a toggle; the new
        // listener is attached afterwards.
        vh.enableSwitch.setOnCheckedChangeListener(null);
        // Schedule items and ScheduleTimer items each carry their own enabled flag.
        vh.enableSwitch.setChecked((item instanceof Schedule) ? ((Schedule)item).enabled : ((ScheduleTimer)item).enabled);
        vh.enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (item instanceof Schedule) {
                    ((Schedule) item).enabled = isChecked;
                } else {
                    ((ScheduleTimer) item).enabled = isChecked;
                    // Switching a timer off resets its remaining time to the full timeout, so the
                    // next start counts from the beginning.
                    if (!isChecked) {
                        ((ScheduleTimer) item).remainingTime = ((ScheduleTimer) item).timeout;
                    }
                }

                ((OnScheduleClickListener) mFragment).onScheduleToggle(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Counts on-ranges in a circular schedule: each slot that is off with the next one on starts a
     * range, and the inner scan confirms a later on-to-off edge. For example, [F,T,T,F,T,F] has
     * starts at 0 and 3 and gives 2, and [T,F,F,T] has one start at 2 whose range wraps from slot
     * 3 to slot 0.
     */
    private int getRangesFromSchedule(boolean[] schedule) {
        int nbRanges = 0;
        for (int i = 0 ; i < schedule.length ; ++i) {
            if (!schedule[i] && schedule[(i + 1) % schedule.length]) {
                for (int j = 1 ; j < schedule.length ; ++j) {
                    if (schedule[(i + j) % schedule.length] && !schedule[(i + j + 1) % schedule.length]) {
                        ++nbRanges;
                        break;
                    }
                }
            }
        }

        // No off-to-on edge means every slot is on or every slot is off, and an all-off schedule
        // stays at 0.
        if (nbRanges == 0 && schedule[0]) {
            // A fully enabled schedule counts as one range
            ++nbRanges;
        }
        return nbRanges;
    }
}
