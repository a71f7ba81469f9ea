/*
 * Backs a RecyclerView of schedule rows whose list mixes Integer markers with real objects: marker
 * 1 stands for a timer and marker 2 for a presence simulator, neither set up yet, while
 * PresenceSimulator, ScheduleTimer and MeshScheduleSet items are shown with their state. The host
 * fragment is cast to OnScheduleClickListener on clicks and toggles, so it must implement that
 * interface. An enabled timer row starts a java.util.Timer that counts the shown minutes down on
 * the UI thread. A static touch flag separates switch changes made by the user from ones made in
 * code.
 */
package com.melmelio.smart.control.adapters;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.model.MeshScheduleSet;
import com.melmelio.core.model.schedules.PresenceSimulator;
import com.melmelio.core.model.schedules.Schedule;
import com.melmelio.core.model.schedules.ScheduleTimer;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.lights.CalendarDialogFragment;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SchedulesPlugAdapter extends RecyclerView.Adapter {

	public interface OnScheduleClickListener {
		public void onScheduleClick(Object scheduleObject);

		public void onScheduleToggle(Object object);
	}

	/**
	 * Picks the default handed out by the presence simulator placeholder: the light default built
	 * from mIsColor and mFixedWhite, or the plug default.
	 */
	private boolean isLightSupported;

	private ArrayList<Object> mItems = new ArrayList<Object>();

	private boolean mIsColor;
	private int mFixedWhite;

	/**
	 * At most one countdown per adapter; binding any timer row cancels the previous one before
	 * possibly starting a new one.
	 */
	private Timer mTimer;
	/**
	 * Static, so shared by every instance of this adapter: set by a touch on any switch and
	 * consumed by the next checked change, which is the only path that calls onScheduleToggle.
	 */
	static boolean isTouched;

	private Fragment mFragment;

	FragmentActivity mActivity;
	/**
	 * Shown when a MeshScheduleSet row is clicked, so it must be set through
	 * setCalendarDialogFragment before such a click.
	 */
	CalendarDialogFragment calendarDialogFragment;

	public void setCalendarDialogFragment(CalendarDialogFragment calendarDialogFragment) {
		this.calendarDialogFragment = calendarDialogFragment;
	}

	public SchedulesPlugAdapter(Fragment fragment,FragmentActivity activity) {
		mFragment = fragment;
		mItems = new ArrayList<Object>();

		mActivity=activity;
		isTouched = false;
	}

	public void setColorSupported(boolean isColor) {
		mIsColor = isColor;
	}

	public void setFixedWhite(int fixedWhite) {
		mFixedWhite = fixedWhite;
	}

	/**
	 * Also clears the static touch flag, so a touch that led to no checked change is dropped.
	 */
	public void cancelTimer() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		isTouched = false;
	}

	public void add(Object object){
		mItems.add(object);
		notifyDataSetChanged();
	}

	/**
	 * Swaps the object in place so the row keeps its position; position must be within 0..size-1.
	 */
	public void replace(int position, Object object){
		mItems.remove(position);
		mItems.add(position, object);
		notifyDataSetChanged();
	}

	public void clear(){
		mItems.clear();
		cancelTimer();
		notifyDataSetChanged();
	}

	public Object getItem(int position){		
		return mItems.get(position);
	}

	@Override 
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		return new ViewHolder(inflater.inflate(R.layout.list_item_schedule, parent, false));		
	}

	@Override 
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position){
		final Object item = mItems.get(position);

		final ViewHolder viewHolder = (ViewHolder)holder;

		// Marker 1 hands the fragment a default ScheduleTimer to edit when clicked, and shows a
		// disabled switch with no detail line.
		if(item instanceof Integer && ((Integer) item).intValue() == 1) {
			viewHolder.name.setText(R.string.timer);
			viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					((OnScheduleClickListener)mFragment).onScheduleClick(ScheduleTimer.getDefaultProgram());
				}
			});
			viewHolder.enable.setEnabled(false);
			viewHolder.detail.setVisibility(View.GONE);
		} else if(item instanceof Integer && ((Integer) item).intValue() == 2) {
			viewHolder.name.setText(R.string.presence_simulator);
			viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					OnScheduleClickListener listener = (OnScheduleClickListener)mFragment;
					if (isLightSupported) {
						listener.onScheduleClick(PresenceSimulator.getDefaultPresenceSimulator(mIsColor, mFixedWhite));
					} else {
						listener.onScheduleClick(PresenceSimulator.getDefaultPresenceSimulatorForPlug());
					}
				}
			});

			viewHolder.enable.setEnabled(false);
			viewHolder.detail.setVisibility(View.GONE);
		} else {
			// Real schedules restore detail and switch visibility, since a recycled holder may
			// come from a placeholder or program row that hid them.
			viewHolder.detail.setVisibility(View.VISIBLE);
			viewHolder.detail.setText("");
			viewHolder.enable.setVisibility(View.VISIBLE);
			if (item instanceof PresenceSimulator) {
				viewHolder.name.setText(R.string.presence_simulator);
				PresenceSimulator ps = (PresenceSimulator)item;
				// The number shown, and the plural form chosen, is the count of active ranges in
				// the simulator's schedule, as computed by getRangesFromSchedule.
				int presenceValue = getRangesFromSchedule(((PresenceSimulator) item).schedule);
				if(!ps.isEmpty())
                    viewHolder.detail.setText(mFragment.getResources().getQuantityString(R.plurals.presence_simulator_detail, presenceValue, presenceValue));
				viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						((OnScheduleClickListener)mFragment).onScheduleClick(item);
					}
				});

			} else if (item instanceof ScheduleTimer) {
				viewHolder.name.setText(R.string.timer);
				final ScheduleTimer timerItem = (ScheduleTimer)item;
				final int remainingTime = timerItem.remainingTime;

				// Remaining seconds are rounded up to whole minutes: 150 s shows 3, 120 s shows 2.
				if(!timerItem.isEmpty()){
					// A negative level marks an on/off timer, shown with the turn on or turn off
					// label; otherwise the level is shown as a percentage.
					if (timerItem.level < 0) {
						viewHolder.detail.setText(mFragment.getString(R.string.timer_remaining, mFragment.getString(timerItem.turnOn ? R.string.turn_on : R.string.turn_off), (remainingTime % 60) == 0 ? (remainingTime/60) :((remainingTime/60) + 1)));
					} else {
						viewHolder.detail.setText(mFragment.getString(R.string.timer_remaining, (timerItem.level < 0 ?0: timerItem.level)+"%", (remainingTime % 60) == 0 ? (remainingTime/60) :((remainingTime/60) + 1)));
					}
				}


				viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						((OnScheduleClickListener)mFragment).onScheduleClick(item);
					}
				});

				// Ticks write to this holder and to timerItem, which is why each bind of a timer
				// row first cancels the countdown started by an earlier bind.
				if (timerItem.enabled) {
					cancelTimer();
					mTimer = new Timer();
					TimerTask timerTask = new TimerTask() {

						@Override
						public void run() {

							mFragment.getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {

									// Snaps remainingTime down to the previous whole minute, then
									// steps one full minute per tick: 150 s becomes 120, then 60,
									// then 0.
									if (timerItem.remainingTime % 60 != 0) {
										timerItem.remainingTime -= timerItem.remainingTime % 60;
									} else {
										timerItem.remainingTime -= 60;
									}
									// At zero the timer is switched off and remainingTime reloaded
									// from timeout, so the detail then shows the full timeout
									// again; setChecked(false) also runs the checked-change
									// listener attached below.
									if (timerItem.remainingTime == 0) {
										timerItem.enabled = false;                              //set status disable
										viewHolder.enable.setChecked(false);
										timerItem.remainingTime = timerItem.timeout;
										cancelTimer();
									}
									int timerRemainingValue = Math.max((timerItem.remainingTime % 60) == 0 ? (timerItem.remainingTime / 60) : ((timerItem.remainingTime / 60) + 1), 0);
									if (timerItem.level < 0) {
										viewHolder.detail.setText(mFragment.getString(R.string.timer_remaining, mFragment.getString(timerItem.turnOn ? R.string.turn_on : R.string.turn_off), timerRemainingValue));
									} else {
										viewHolder.detail.setText(mFragment.getString(R.string.timer_remaining, (timerItem.level < 0 ? 0 : timerItem.level) + "%", timerRemainingValue));
									}
								}
							});
						}
					};
					// The first tick waits for the seconds left over a whole minute, then repeats
					// every 60 s: 150 s left gives a 30 s delay and 120 s a full 60 s, keeping
					// ticks in step with the minute display.
					mTimer.schedule(timerTask, (remainingTime % 60) == 0 ? 60 * 1000 : (remainingTime % 60) * 1000, 60 * 1000);
				} else {
					cancelTimer();
				}

			} else if(item instanceof MeshScheduleSet) {
				// Program rows hide the switch and, when clicked, show the calendar dialog through
				// the activity's fragment manager rather than calling the fragment.
				viewHolder.name.setText(R.string.program);
				MeshScheduleSet scheduleSet = (MeshScheduleSet)item;
				int activeProgramCount = scheduleSet.activeProgramCount();
				viewHolder.detail.setText(mFragment.getResources().getQuantityString(R.plurals.active_program_count, activeProgramCount, activeProgramCount));
				viewHolder.enable.setVisibility(View.GONE);
				 viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						calendarDialogFragment.show(mActivity.getSupportFragmentManager(), null);
					}
				});
			}
			viewHolder.enable.setEnabled(true);
			// The old listener is removed before setChecked so that restoring this item's state
			// does not run a listener bound to an item shown earlier.
			viewHolder.enable.setOnCheckedChangeListener(null);
			// Items that are not a Schedule show the switch unchecked.
			viewHolder.enable.setChecked(item instanceof Schedule ? ((Schedule)item).enabled : false);
			viewHolder.enable.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					// Returns false so the switch still receives the touch and toggles as usual.
					isTouched = true;
					return false;
				}
			});

			viewHolder.enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// A timer turned off has its countdown reloaded from timeout; the rebind then
					// starts or cancels the java.util.Timer to match enabled.
					if(item instanceof ScheduleTimer){
						((ScheduleTimer)item).enabled = isChecked;
						if(!isChecked) {
							((ScheduleTimer)item).remainingTime = ((ScheduleTimer)item).timeout;
						}
						notifyDataSetChanged();
					}else{
						((Schedule)item).enabled = isChecked;
					}
					// Only a change that follows a touch is reported, so a setChecked made by the
					// countdown updates the item without calling onScheduleToggle.
					if(isTouched) {
						isTouched = false;
						((OnScheduleClickListener) mFragment).onScheduleToggle(item);
					}
				}
			});
		}
	}

	@Override public int getItemCount() {
		return mItems.size();
	}

	// counts the ranges of consecutive active slots in the schedule
	private int getRangesFromSchedule(boolean[] schedule) {
		int ranges = 0;
		// Counts runs of true values in a circular array: a run is counted at each false-to-true
		// step once the inner loop finds its true-to-false end. For [T,T,F,T,F,F,T] the steps 2→3
		// and 5→6 give 2, the second run wrapping around as 6,0,1.
		for(int day = 0; day < schedule.length; ++day)
			if(!schedule[day] && schedule[(day + 1)%schedule.length]) {
				for(int delta = 1; delta < schedule.length; ++delta) {
					if(schedule[(day + delta)%schedule.length] && !schedule[(day + delta + 1)%schedule.length]) {
						++ranges;
						break;
					}
				}
			}
		// With no false-to-true step, schedule[0] being true means every slot is true, which is
		// one range that wraps around.
		if(ranges == 0 && schedule[0]) {
			/*
			 * this case is not taken into account in the above loop so we count it
			 * if needed
			 */
			++ranges;
		}
		return ranges;
	}

	public boolean isLightSupported() {
		return isLightSupported;
	}

	public void setLightSupported(boolean lightSupported) {
		this.isLightSupported = lightSupported;
	}

	private class ViewHolder extends RecyclerView.ViewHolder {

		TextView name;
		TextView detail;
		SwitchCompat enable;

		public ViewHolder(View itemView) {
			super(itemView);
			name = (TextView)itemView.findViewById(R.id.text_name);
			detail = (TextView)itemView.findViewById(R.id.text_detail);
			enable = (SwitchCompat) itemView.findViewById(R.id.enable);
		}
	}

}
