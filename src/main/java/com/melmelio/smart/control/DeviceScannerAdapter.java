/*
 * Holds the devices shown by the scanner screen in an ArrayList and binds each one to a row with
 * an icon, a friendly name and a commercial name. Rows get the click and long-click listeners
 * passed to the constructor. The view holder keeps the bound device so those listeners can find
 * it. An optional single selection, tracked by position, tints the selected row and is shifted or
 * cleared as items are removed.
 */
package com.melmelio.smart.control;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.model.Device;
import com.melmelio.smart.control.util.DeviceUtils;

import java.util.ArrayList;

public class DeviceScannerAdapter extends RecyclerView.Adapter<DeviceScannerAdapter.DeviceViewHolder> {
    private static final int ITEM_LAYOUT_ID = R.layout.list_item_device_scanner;
    private int mDefaultBackgroundColor;
    private ArrayList<Device> mItems;
    private Context mContext;
    private LayoutInflater mInflater;
    private View.OnClickListener mClickListener;
    private View.OnLongClickListener mLongClickListener;

    private Integer mLayout = -1;
    private int mSelectedPosition = RecyclerView.NO_POSITION;
    private IOnSelected mIOnSelected;

    /**
     * The optional trailing layout overrides the default row layout; without it mLayout stays -1
     * and ITEM_LAYOUT_ID is used.
     */
    public DeviceScannerAdapter(Context context, View.OnClickListener clickListener, View.OnLongClickListener longClickListener, Integer... layout) {
        mContext = context;
        mItems = new ArrayList<Device>();
        mInflater = LayoutInflater.from(context);
        mClickListener = clickListener;
        mLongClickListener = longClickListener;
        if (layout.length != 0) {
            mLayout = layout[0];
        }
    }

    public void registerOnSelectedEvent(IOnSelected onSelectedListener) {
        mIOnSelected = onSelectedListener;
    }

    /**
     * Redraws every row so that both the old and the new selection change color, then tells the
     * registered listener, if there is one.
     */
    public void setSelected(int position) {
        mSelectedPosition = position;
        notifyDataSetChanged();
        if (mIOnSelected != null) {
            mIOnSelected.onSelected(position);
        }
    }

    public void clearSelection() {
        mSelectedPosition = RecyclerView.NO_POSITION;
        notifyDataSetChanged();
    }

    public boolean isSelected() {
        return mSelectedPosition != RecyclerView.NO_POSITION;
    }

    /**
     * Keeps the selection on the same device: removing the selected item clears it, and removing
     * an earlier one shifts it back, for example selection 3 becomes 2 after index 1 is removed.
     * Devices that are not in the list are ignored.
     */
    public void remove(Device device) {
        int index = mItems.indexOf(device);
        if (index != -1) {
            mItems.remove(device);
            if (index == mSelectedPosition) {
                mSelectedPosition = RecyclerView.NO_POSITION;
            } else if (index < mSelectedPosition) {
                mSelectedPosition--;
            }
            notifyItemRemoved(index);
        }
    }

    /**
     * An equal device is added only once, since contains uses equals; a new device goes at the end
     * and only that position is notified.
     */
    public void add(Device device) {
        if (!mItems.contains(device)) {
            mItems.add(device);
            notifyItemInserted(mItems.size() - 1);
        }
    }

    public void clear() {
        mItems.clear();
        notifyDataSetChanged();
    }

    public Device getItem(int position) {
        return mItems.get(position);
    }

    public ArrayList<Device> getItems() {
        if (mItems == null) {
            mItems = new ArrayList<Device>();
        }

        return mItems;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        if (mLayout != -1) {
            itemView = mInflater.inflate(mLayout, parent, false);
        } else {
            itemView = mInflater.inflate(ITEM_LAYOUT_ID, parent, false);
        }
        // Reads the default background from the inflated row, which must be a ColorDrawable or
        // have no background; with none, transparent is used. onBindViewHolder restores this color
        // on unselected rows.
        ColorDrawable viewColor = (ColorDrawable) itemView.getBackground();
        if (viewColor != null) {
            mDefaultBackgroundColor = viewColor.getColor();
        } else {
            mDefaultBackgroundColor = ContextCompat.getColor(mContext, android.R.color.transparent);
        }
        return new DeviceViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final DeviceViewHolder viewHolder, final int position) {
        Device device = getItem(position);
        viewHolder.device = device;
        viewHolder.itemView.setOnClickListener(mClickListener);
        if (mLongClickListener != null) {
            viewHolder.itemView.setOnLongClickListener(mLongClickListener);
        }

        int iconRes = DeviceUtils.getIcon(device);
        viewHolder.icon.setImageResource(iconRes);

        String friendlyName = DeviceUtils.getFriendlyName(device);
        String modelName = DeviceUtils.getCommercialName(device);

        viewHolder.friendlyNameTextView.setText(friendlyName);
        // The model name view is optional, since a custom layout may not have one.
        if (viewHolder.modelNameTextView != null) {
            viewHolder.modelNameTextView.setText(modelName);
        }

        if (mSelectedPosition == position) {
            viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.selectable));
        } else {
            viewHolder.itemView.setBackgroundColor(mDefaultBackgroundColor);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * device is public so that click listeners can read which device a row shows.
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        public Device device;
        private ImageView icon;
        private TextView friendlyNameTextView;
        private TextView modelNameTextView;

        DeviceViewHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.icon);
            friendlyNameTextView = itemView.findViewById(R.id.friendly_name);
            modelNameTextView = itemView.findViewById(R.id.model_name);
        }
    }

    public interface IOnSelected {
        void onSelected(int index);
    }
}
