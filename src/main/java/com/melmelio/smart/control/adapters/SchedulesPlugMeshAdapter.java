/*
 * Backs a RecyclerView of plug schedules, showing each PlugSchedule's start and stop times, repeat
 * days and an enable switch, or a delete button while editing. The host fragment is cast to
 * OnScheduleClickListener for clicks, long clicks, deletes and toggles, so it must implement that
 * interface. Each bind decides whether the device is a shutter by asking a CalendarFragment host
 * for its DeviceItem, and if so labels the two actions open and close with their levels. Each
 * holder keeps its own touch flag, so only user changes of the switch reach onScheduleToggle.
 */
package com.melmelio.smart.control.adapters;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.schedules.PlugSchedule;
import com.melmelio.core.util.DateUtils;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.plugs.CalendarFragment;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;

public class SchedulesPlugMeshAdapter extends RecyclerView.Adapter {

	/**
	 * Public and not final: assigning it changes the layout inflated by every later
	 * onCreateViewHolder in all instances, and that layout must contain the ids the ViewHolder
	 * looks up.
	 */
	public static int LAYOUT_ID = R.layout.list_item_schedule_plug;

	public interface OnScheduleClickListener {
		public void onScheduleClick(Object scheduleObject);
		public boolean onScheduleLongClick(Object scheduleObject);
		public void onScheduleToggle(Object object, boolean checked);
		public void onScheduleDeleted(Object scheduleObject);
	}

	private ArrayList<Object> mItems = new ArrayList<Object>();

	private Timer mTimer;

	private Fragment mFragment;

	/**
	 * Recomputed on every bind from the fragment's current item, not set from outside.
	 */
	private boolean mIsShutter;

	/**
	 * When true, rows show the delete button in place of the switch; setEditing rebinds every row
	 * to apply it.
	 */
	private boolean mIsEditing;

	public SchedulesPlugMeshAdapter(Fragment fragment) {
		mFragment = fragment;
		mItems = new ArrayList<Object>();
	}

	public void cancelTimer() {
		if (mTimer != null) {
			mTimer.cancel();
		}
	}

	public void add(Object object){
		mItems.add(object);

		notifyDataSetChanged();
	}

	public void replace(int position, Object object){
		mItems.remove(position);
		mItems.add(position, object);
		notifyDataSetChanged();
	}

	/**
	 * Shifts later items down by one; position must be within 0..size-1.
	 */
	public void remove(int position) {
		mItems.remove(position);
		notifyDataSetChanged();
	}

	public void clear(){
		mItems.clear();
		notifyDataSetChanged();
	}

	public void setEditing(boolean isEditing) {
		mIsEditing = isEditing;

		notifyDataSetChanged();
	}

	public Object getItem(int position){
		return mItems.get(position);
	}

	/**
	 * Matches by equals and returns -1 when the object is absent.
	 */
	public int indexOfItem(Object object){
		return mItems.indexOf(object);
	}

	@Override 
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		return new ViewHolder(inflater.inflate(LAYOUT_ID, parent, false));
	}

	@Override 
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
        final Object item = mItems.get(position);
		final ViewHolder viewHolder = (ViewHolder)holder;

		// Items other than PlugSchedule stop here, so the holder keeps the texts and listeners of
		// whatever it showed before.
		viewHolder.detail.setVisibility(View.VISIBLE);

		  if(!(item instanceof PlugSchedule)){
			  return;
		  }

		final PlugSchedule schedule = (PlugSchedule)item;

        // Shutter mode needs a CalendarFragment host attached to an activity whose item is a
        // DeviceItem with the movement_linear property.
        mIsShutter = (mFragment instanceof CalendarFragment
                && mFragment.getActivity() != null
                && (((CalendarFragment) mFragment).getItem() instanceof DeviceItem)
                && ((DeviceItem) ((CalendarFragment) mFragment).getItem()).device.getProperties().contains("movement_linear"));


        if (schedule != null) {
            if(mIsShutter){

                // A level above -1 is appended as a percentage, so level 40 gives the open text
                // followed by (40%); -1 leaves the plain label.
                if(((PlugSchedule) item).startOnLevel >-1){
                    String name =  mFragment.getContext().getString(R.string.open)+"  ("+((PlugSchedule) item).startOnLevel +"%)";
                    viewHolder.turnOnText.setText(name);
                }
                else{
                    viewHolder.turnOnText.setText(R.string.open);
                }

                if(((PlugSchedule) item).stopOnLevel >-1){
                    String name = mFragment.getContext().getString(R.string.close)+"  ("+((PlugSchedule) item).stopOnLevel +"%)";
                    viewHolder.turnOffText.setText(name);
                }
                else{
                    viewHolder.turnOffText.setText(R.string.close);
                }

            }

            // Hours are unpadded and minutes padded to two digits, giving 7:05 or 18:30; a missing
            // time or a start that is off shows the never text.
            if (schedule.startTime != null && schedule.startOn) {
                String hourString;
                String minuteString;
                hourString = String.format(Locale.getDefault(), "%d", schedule.startTime.hourOfDay);
                minuteString = String.format(Locale.getDefault(), "%02d", schedule.startTime.minute);
                viewHolder.startTimeText.setText(hourString + ":" + minuteString);
                schedule.startOn = true;
            } else {
                viewHolder.startTimeText.setText(mFragment.getString(R.string.never));
            }

            // Check stop time
            if (schedule.stopTime != null && schedule.stopOn) {
                String hourString, minuteString;
                hourString = String.format(Locale.getDefault(), "%d", schedule.stopTime.hourOfDay);
                minuteString = String.format(Locale.getDefault(), "%02d", schedule.stopTime.minute);
                viewHolder.stopTimeText.setText(hourString + ":" + minuteString);
                schedule.stopOn = true;
            } else {
                viewHolder.stopTimeText.setText(mFragment.getString(R.string.never));
            }

            viewHolder.detail.setText(weekRepeat(schedule ));

            // The holder's previous listener is detached and the touch flag cleared before this
            // change, so it cannot reach the previous schedule.
            viewHolder.enable.setOnCheckedChangeListener(null);
            viewHolder.isSwitchTouched = false;
            viewHolder.enable.setChecked(schedule.enabled);

            if(mIsEditing) {
		  		viewHolder.enable.setVisibility(View.GONE);
		  		viewHolder.delete.setVisibility(View.VISIBLE);
		  	}
		  	else {
		  		viewHolder.enable.setVisibility(View.VISIBLE);
		  		viewHolder.delete.setVisibility(View.GONE);
		  	}
		  }

        // Click, long click and delete hand the bound object itself to the fragment; the long
        // click's return value tells the view whether it was consumed.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                ((OnScheduleClickListener)mFragment).onScheduleClick(item);
            }
        });

		viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return ((OnScheduleClickListener)mFragment).onScheduleLongClick(item);
			}
		});

		viewHolder.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((OnScheduleClickListener)mFragment).onScheduleDeleted(item);
			}
		});

		// Returning false leaves the touch to the switch; the flag set here is what lets the next
		// checked change through.
		viewHolder.enable.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				viewHolder.isSwitchTouched = true;
				return false;
			}
		});

		viewHolder.enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override 
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The flag is cleared first so one touch reports one change, and the item's
				// enabled is updated before the fragment is told.
				if(viewHolder.isSwitchTouched) {
					viewHolder.isSwitchTouched = false;
					if(item instanceof PlugSchedule){
						((PlugSchedule)item).enabled= isChecked;
					}
					((OnScheduleClickListener)mFragment).onScheduleToggle(item,isChecked);
				}
			}
		});
	}

	@Override public int getItemCount() {
		return mItems.size();
	}

	// builds the comma-separated list of repeat days, Sunday last
	String weekRepeat(PlugSchedule pSchedule){
        int count=0;
        String strWeekDays="";
        // Indices from 1 upward are listed first and index 0 appended last, each followed by ", ".
        for(int i = 1; i < pSchedule.daysOfWeek.length; ++i) {
            if(pSchedule.daysOfWeek[i]) {
                strWeekDays += DateUtils.weekDay(mFragment.getContext(), i) + ", ";
                ++count;
            }
        }
        if(pSchedule.daysOfWeek[0]) {
            strWeekDays +=DateUtils.weekDay(mFragment.getContext(),0) + ", ";
            ++count;
        }
        // No day set gives the no-repetition text, all seven give the everyday text, otherwise the
        // trailing ", " is cut, so two set days read "A, B".
        if(strWeekDays.isEmpty()){
            strWeekDays=mFragment.getString(R.string.no_repetition);
        }else if (count==7){
            strWeekDays=mFragment.getString(R.string.everyday);
        }else if(strWeekDays.length()>2){
            strWeekDays = strWeekDays.substring(0, strWeekDays.length()-2);
        }
        return strWeekDays;
    }

	private class ViewHolder extends RecyclerView.ViewHolder {

		TextView turnOnText;
		TextView turnOffText;
		TextView startTimeText;
		TextView stopTimeText;
		TextView detail;
		SwitchCompat enable;
		ImageButton delete;
		/**
		 * Per-holder touch flag, reset on each bind so that a touch on a recycled row does not
		 * carry over to its new item.
		 */
		Boolean isSwitchTouched = false;

		public ViewHolder(View itemView) {
			super(itemView);
            turnOnText = (TextView)itemView.findViewById(R.id.turn_on_text);
            turnOffText = (TextView)itemView.findViewById(R.id.turn_off_text);
            startTimeText = (TextView)itemView.findViewById(R.id.turn_on_time);
            stopTimeText = (TextView)itemView.findViewById(R.id.turn_off_time);
			detail = (TextView) itemView.findViewById(R.id.text_detail);
			enable = (SwitchCompat) itemView.findViewById(R.id.enable);
			delete = (ImageButton) itemView.findViewById(R.id.delete);
		}
	}

}
