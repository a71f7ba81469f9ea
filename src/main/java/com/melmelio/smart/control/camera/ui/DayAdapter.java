/*
 * Displays a list of day labels in a RecyclerView and styles each cell by two pieces of state: a
 * list of activated positions and one selected position, where -1 means none. The lists passed in
 * are kept by reference, so reset, insert, remove and the active-day methods change the caller's
 * lists as well. Activated entries are plain positions and are not shifted by insert or remove.
 * Every mutator calls notifyDataSetChanged, so all visible cells are rebound, and a tap records
 * the cell as selected before reporting it to the ItemClickListener.
 */
package com.melmelio.smart.control.camera.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.smart.control.R;

import java.util.List;

final class DayAdapter extends RecyclerView.Adapter<DayAdapter.DayViewHolder> {
    private List<String> mDays;
    private List<Integer> mActivatedIndex;
    private int mSelectedIndex = -1;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private Context mContext;

    // data is passed into the constructor
    DayAdapter(Context context, List<String> data, List<Integer> dataActived) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mDays = data;
        this.mActivatedIndex = dataActived;
    }

    // Set the list of days
    public void setDays(List<String> days) {
        this.mDays = days;
        notifyDataSetChanged();
    }

    public void setActiveDays(List<Integer> activatedItems){
        this.mActivatedIndex = activatedItems;
        notifyDataSetChanged();
    }

    // Highlighted the Selected item, and reset the old selected item
    public void setSelected(int selectIndex) {
        this.mSelectedIndex = selectIndex;
        notifyDataSetChanged();
    }

    /**
     * Both lists are emptied in place, but the selected index is kept.
     */
    public void reset() {
        mDays.clear();
        mActivatedIndex.clear();
        notifyDataSetChanged();
    }

    public void insert(int position, String data) {
        mDays.add(position, data);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        mDays.remove(position);
        notifyDataSetChanged();
    }

    public void addActiveDay(int index) {
        // The contains check keeps duplicates out, and a notify happens only on an actual change.
        if (!this.mActivatedIndex.contains(index)) {
            this.mActivatedIndex.add((Integer) index);
            notifyDataSetChanged();
        }
    }

    public void removeActiveDay(int index) {
        if (this.mActivatedIndex.contains(index)) {
            // The cast selects List.remove(Object), so the value is removed rather than the
            // element at that index; for example, removing day 3 from [1, 3] yields [1].
            this.mActivatedIndex.remove((Integer) index);
            notifyDataSetChanged();
        }
    }

    // inflates the cell layout from xml when needed
    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.day_item, parent, false);
        return new DayViewHolder(view);
    }

    // binds the data to the TextView in each cell
    @Override
    public void onBindViewHolder(DayViewHolder holder, int position) {
        String mDay = mDays.get(position);
        holder.myTextView.setText(mDay);
        // Highlighted the active days
        if(mActivatedIndex.contains(position)){
            holder.myTextView.setActivated(true);
            holder.myTextView.setTypeface(Typeface.DEFAULT_BOLD);
            holder.myTextView.setTextColor(ContextCompat.getColor(mContext, R.color.primary_text));
            holder.myTextView.setEnabled(true);
        }
        else{
            holder.myTextView.setActivated(false);
            holder.myTextView.setTypeface(Typeface.DEFAULT);
            holder.myTextView.setTextColor(ContextCompat.getColor(mContext, R.color.light_grey));
            holder.myTextView.setEnabled(false);
        }
        // Reset all the selected item and set the current selected item
        if (mSelectedIndex != -1) {
            if (mSelectedIndex != position) {
                holder.myTextView.setSelected(false);
            }
            else{
                holder.myTextView.setSelected(true);
                holder.myTextView.setTextColor(ContextCompat.getColor(mContext, R.color.black));
            }
        }
        else{
            holder.myTextView.setSelected(false);
        }
    }

    // total number of cells
    @Override
    public int getItemCount() {
        return mDays.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class DayViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
        TextView myTextView;

        DayViewHolder(View itemView) {
            super(itemView);
            myTextView = itemView.findViewById(R.id.day_text);
            myTextView.setOnClickListener(this);
            myTextView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1), which then reads as no
            // selection. The new index is stored even without a listener, but cells are rebound
            // only when one is set, so the highlight otherwise appears only on the next rebind.
            int position = getAdapterPosition();
            mSelectedIndex = position;

            if (mClickListener != null) {
                mClickListener.onItemClick(view, position);
                notifyDataSetChanged();
            }
        }

        @Override
        public boolean onLongClick(View view) {
            int position = getAdapterPosition();
            view.isActivated();
            if (mClickListener != null) {
                mClickListener.onItemLongClick(view, position);
            }
            // Returning true consumes the long press whether or not a listener is set, so no
            // regular click follows it.
            return true;
        }
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // implemented by the caller to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }
}
