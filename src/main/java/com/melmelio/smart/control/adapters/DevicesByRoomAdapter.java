/*
 * Lists devices grouped under room names in a RecyclerView, with one fixed header view always at
 * adapter position 0, and tracks which rooms and devices are checked. setItems sorts devices and
 * puts a room-name String before each room's first device in mItems, so an adapter position is the
 * mItems index plus one. Taps reach setItemChecked, which stores the state, cascades a room toggle
 * to its devices or recomputes a room's box from them, and reports device changes to the fragment.
 * Room mode, scanned-device mode and group-limit mode each change how rows are bound.
 */
package com.melmelio.smart.control.adapters;

import android.content.Context;
import android.net.Uri;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.util.GroupUtils;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DevicesByRoomAdapter extends RecyclerView.Adapter<ViewHolder> {

    /**
     * Group-count limit: when mCheckMaxGroups is set, a device already in 7 or more groups cannot
     * be selected unless it is already in mGroupItem.
     */
    private static final int maxGroups = 7;
    private Context mContext;
    private View mHeaderView;
    private Fragment mFragment;
    private LayoutInflater mInflater;
    /**
     * Holds room-name Strings and DeviceItems in display order; the header view is not stored
     * here, which is why positions are shifted by one.
     */
    private ArrayList<Object> mItems;
    /**
     * Keyed by mItems index minus one, so the first room header uses key -1; a missing key reads
     * as unchecked.
     */
    private SparseBooleanArray mCheckedPositions;
    private boolean mIsRoom;
    private boolean mCheckMaxGroups;
    /**
     * Set only by the fragment constructor; it switches device binding to the scanned-device
     * branch, which handles unknown models.
     */
    private boolean mCheckDevicesScanned;
    private GroupItem mGroupItem;
    /**
     * Collects hardware addresses of unknown devices the user unchecks in scanned mode; the
     * fragment constructor starts it as an empty list.
     */
    private ArrayList<String> mUnknownRemovedAddress;

    public DevicesByRoomAdapter(Context context) {
        this(context, false, false, null);
    }

    public DevicesByRoomAdapter(Context context, boolean isRoom, boolean checkMaxGroups, GroupItem groupItem) {
        mContext = context;
        mFragment = null;
        mInflater = LayoutInflater.from(context);
        mItems = new ArrayList<>();
        mCheckedPositions = new SparseBooleanArray();
        mIsRoom = isRoom;
        mCheckMaxGroups = checkMaxGroups;
        mCheckDevicesScanned = false;
        mGroupItem = groupItem;
        mUnknownRemovedAddress = null;
    }

    /**
     * The fragment passed here receives device check callbacks and so must implement
     * OnDeviceItemClickListener, or the cast in setItemChecked fails.
     */
    public DevicesByRoomAdapter(Context context, Fragment fragment) {
        this(context);
        mFragment = fragment;
        mCheckDevicesScanned = true;
        mUnknownRemovedAddress = new ArrayList<>();
    }

    public void setHeaderView(View headerView) {
        mHeaderView = headerView;
        notifyDataSetChanged();
    }

    public void setUnknownRemovedAddress(ArrayList<String> unknownRemovedAddress) {
        mUnknownRemovedAddress = unknownRemovedAddress;
        notifyDataSetChanged();
    }

    /**
     * In room mode, room names are never added, so mItems holds only devices and no room header
     * rows appear.
     */
    private void add(String room) {
        if (!mIsRoom) {
            mItems.add(room);
        }
    }

    private void add(DeviceItem deviceItem) {
        mItems.add(deviceItem);
    }

    public void clear() {
        mItems.clear();
        notifyDataSetChanged();
    }

    public boolean contains(Object item) {
        return mItems.contains(item);
    }

    /**
     * Position 0 is the header view and has no item; any other position maps to mItems index
     * position - 1.
     */
    public Object getItem(int position) {
        return position == 0 ? null : mItems.get(position - 1);
    }

    public DeviceItem getItem(String uuid) {
        for (DeviceItem deviceItem : getDeviceItems()) {
            if (deviceItem.device.uuid.equals(uuid)) {
                return deviceItem;
            }
        }
        return null;
    }

    public int getPosition(Object item) {
        return mItems.indexOf(item);
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);

        // Position 0 always yields the header type; the 0 fallback type gets a null holder from
        // onCreateViewHolder.
        if (position < 1) {
            return R.id.view_type_header;
        } else if (item instanceof String) {
            return R.id.view_type_room_header;
        } else if (item instanceof DeviceItem) {
            return R.id.view_type_device;
        } else {
            return 0;
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the header view, so an empty list still shows the header.
        return mItems.size() + 1;
    }

    public ArrayList<DeviceItem> getDeviceItems() {
        ArrayList<DeviceItem> deviceItems = new ArrayList<>();

        for (Object item : mItems) {
            if (item instanceof DeviceItem) {
                deviceItems.add((DeviceItem) item);
            }
        }

        return deviceItems;
    }

    /**
     * Sorts the caller's list in place by room, then by display name, both ignoring case. For
     * devices (Lounge, Lamp), (kitchen, Oven) and (Lounge, Blind), mItems becomes kitchen, Oven,
     * Lounge, Blind, Lamp. The contains check adds each room name once, before that room's first
     * device.
     */
    public void setItems(ArrayList<DeviceItem> deviceItems) {
        clear();

        Collections.sort(deviceItems, new Comparator<DeviceItem>() {
            @Override
            public int compare(DeviceItem a, DeviceItem b) {
                int comp = a.room.compareToIgnoreCase(b.room);
                return comp == 0 ? a.displayName.compareToIgnoreCase(b.displayName) : comp;
            }
        });

        for (DeviceItem deviceItem : deviceItems) {
            if (!contains(deviceItem.room)) {
                add(deviceItem.room);
            }
            add(deviceItem);
        }

        notifyDataSetChanged();
    }

    /**
     * Every device in the batch is listed under the first device's room name, and that name is
     * appended without checking whether it is already present; an empty list changes nothing.
     */
    public void addItems(ArrayList<DeviceItem> deviceItems) {
        if (deviceItems.size() != 0) {
            add(deviceItems.get(0).room);
            for (DeviceItem deviceItem : deviceItems) {
                add(deviceItem);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * position is the mItems index, as passed by the bind methods, so position + 1 is the adapter
     * position whose item getItem returns. A room toggle cascades to that room's devices; a device
     * toggle notifies the fragment and then recomputes its room's box.
     */
    public void setItemChecked(int position, boolean checked) {
        mCheckedPositions.put(position - 1, checked);

        int pos = position + 1;
        Object item = getItem(pos);
        if (item instanceof String) {
            setDevicesChecked((String) item, checked);
        } else if (item instanceof DeviceItem) {
            if (mFragment != null) {
                ((OnDeviceItemClickListener) mFragment).onDeviceItemClick((DeviceItem) item, checked);
            }
            setRoomChecked(((DeviceItem) item).room);
        }

        updateItem(item);
    }

    /**
     * Walks the items after the room's entry in mItems, stopping at the next non-device item or
     * the first device isDeviceSelectable rejects; each device passed gets the new state, is
     * redrawn and is reported to the fragment.
     */
    private void setDevicesChecked(String room, boolean checked) {
        int rPos = getPosition(room);
        for (Object item : mItems) {
            if (getPosition(item) > rPos) {
                if (item instanceof DeviceItem) {
                    DeviceItem deviceItem = (DeviceItem) item;
                    if (isDeviceSelectable(deviceItem)) {
                        int index = getPosition(item);
                        mCheckedPositions.put(index - 1, checked);
                        updateItem(item);
                        if (mFragment != null) {
                            ((OnDeviceItemClickListener) mFragment).onDeviceItemClick(deviceItem, checked);
                        }
                    } else break;
                } else break;
            }
        }
    }

    /**
     * The room counts as checked unless a selectable device before the next room name is
     * unchecked, so devices barred by the group limit are ignored and a room with no devices ends
     * up checked.
     */
    private void setRoomChecked(String room) {
        boolean all = true;
        int rPos = getPosition(room);
        for (Object item : mItems) {
            if (getPosition(item) > rPos) {
                if (item instanceof DeviceItem) {
                    DeviceItem deviceItem = (DeviceItem) item;
                    if (isDeviceSelectable(deviceItem) && !isItemChecked(getPosition(item))) {
                        all = false;
                        break;
                    }
                } else if (item instanceof String) {
                    break;
                }
            }
        }
        mCheckedPositions.put(rPos - 1, all);
        updateItem(room);
    }

    /**
     * The argument is an mItems index; SparseBooleanArray returns false for keys never stored.
     */
    public boolean isItemChecked(int position) {
        return mCheckedPositions.get(position - 1);
    }

    public boolean isRoomAdapter() {
        return mIsRoom;
    }

    /**
     * Example: a device already in 7 groups is barred when adding to a new group, but stays
     * selectable if mGroupItem already contains it, so it can still be unchecked there.
     */
    private boolean isDeviceSelectable(DeviceItem deviceItem) {
        if (mCheckMaxGroups && GroupUtils.getGroupsCount(mContext, deviceItem) >= maxGroups) {
            if (mGroupItem == null || !mGroupItem.deviceItems.contains(deviceItem)) {
                return false;
            }
        }
        return true;
    }

    public void updateItem(Object item) {
        // Converts the mItems index to an adapter position; an item not in mItems gives index -1
        // and so redraws the header row.
        notifyItemChanged(getPosition(item) + 1);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view;

        if (type == R.id.view_type_header) {
            // The same header view object is used for position 0; setHeaderView must come first or
            // the holder gets a null view.
            return new HeaderViewHolder(mHeaderView);
        } else if (type == R.id.view_type_room_header) {
            view = mInflater.inflate(R.layout.list_item_room_header, parent, false);
            return new RoomHeaderViewHolder(view);
        } else if (type == R.id.view_type_device) {
            view = mInflater.inflate(R.layout.list_item_device, parent, false);
            return new DeviceViewHolder(view);
        } else {
            return null;
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        if (position == 0) {
            return;
        }

        Object item = getItem(position);

        if (item instanceof String) {
            // Bind methods receive the mItems index, not the adapter position, and that index is
            // what their click handlers pass to setItemChecked.
            onBindViewHolder((RoomHeaderViewHolder) viewHolder, (String) item, position - 1);
        } else if (item instanceof DeviceItem) {
            onBindViewHolder((DeviceViewHolder) viewHolder, (DeviceItem) item, position - 1);
        }
    }

    private void onBindViewHolder(final RoomHeaderViewHolder holder,
                                  final String room,
                                  final int position) {
        holder.textView.setText(room);
        holder.checkBox.setClickable(false);
        holder.checkBox.setChecked(isItemChecked(position));

        if (!mIsRoom) {
            holder.checkBox.setVisibility(View.VISIBLE);
            // The unknown-devices room is dimmed and gets no click handler while unchecked, so the
            // user cannot tick it.
            holder.itemView.setAlpha((room.equals(mContext.getString(R.string.unknown_device)) &&
                    !isItemChecked(position)) ? 0.3f : 1.0f);
            holder.linearLayout.setOnClickListener((room.equals(mContext.getString(R.string.unknown_device)) &&
                    !isItemChecked(position)) ?
                    null :
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean checked = !isItemChecked(position);
                            holder.checkBox.setChecked(checked);
                            setItemChecked(position, checked);
                        }
                    });
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
    }

    private void onBindViewHolder(final DeviceViewHolder holder,
                                  final DeviceItem deviceItem,
                                  final int position) {
        // A device whose model is the unknown string shows the help icon; others use their saved
        // image URI or fall back to DeviceUtils.getCover.
        if (deviceItem.device.modelName.equals(mContext.getString(R.string.unknown))) {
            holder.imageView.setImageResource(R.drawable.ic_menu_help);
        } else {
            if (deviceItem.image != null) {
                holder.imageView.setImageURI(Uri.parse(deviceItem.image));
            } else {
                holder.imageView.setImageResource(DeviceUtils.getCover(deviceItem.device));
            }
        }
        holder.displayName.setText(deviceItem.displayName);
        holder.checkBox.setClickable(false);
        holder.checkBox.setChecked(isItemChecked(position));

        if (mCheckDevicesScanned) {
            // In scanned mode a row is dimmed if the device is invalid or is an unchecked unknown
            // model.
            holder.itemView.setAlpha((!deviceItem.device.isValid() ||
                    (deviceItem.device.modelName.equals(mContext.getString(R.string.unknown)) &&
                            !isItemChecked(position))) ?
                    0.3f :
                    1.0f);

            // Unknown-model rows get a handler only while checked; unchecking one records its
            // address, removes the handler and dims the row, so it cannot be ticked again.
            holder.itemView.setOnClickListener((!deviceItem.device.modelName.equals(mContext.getString(R.string.unknown)) ||
                    isItemChecked(position)) ?
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean checked = !isItemChecked(position);
                            holder.checkBox.setChecked(checked);
                            if (!checked && deviceItem.device.modelName.equals(mContext.getString(R.string.unknown))) {
                                mUnknownRemovedAddress.add(deviceItem.device.hardwareAddress);
                                holder.itemView.setOnClickListener(null);
                                holder.itemView.setAlpha(0.3f);
                            }
                            setItemChecked(position, checked);
                        }
                    } :
                    null);
        } else if (!mIsRoom) {
            // Outside room mode, a device barred by the group limit shows the max-groups label
            // instead of a checkbox and ignores taps.
            if (isDeviceSelectable(deviceItem)) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.maxGroups.setVisibility(View.GONE);
                holder.itemView.setAlpha(1.0f);
                holder.linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean checked = !isItemChecked(position);
                        holder.checkBox.setChecked(checked);
                        setItemChecked(position, checked);
                    }
                });
            } else {
                holder.maxGroups.setVisibility(View.VISIBLE);
                holder.checkBox.setVisibility(View.GONE);
                holder.itemView.setAlpha(0.3f);
                holder.linearLayout.setOnClickListener(null);
            }
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
    }

    /**
     * Implemented by the fragment given to the constructor; it is called once for each device
     * whose state setItemChecked or a room toggle changes.
     */
    public interface OnDeviceItemClickListener {
        void onDeviceItemClick(DeviceItem deviceItem, boolean checked);
    }

    private class HeaderViewHolder extends ViewHolder {
        HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class RoomHeaderViewHolder extends ViewHolder {
        LinearLayout linearLayout;
        TextView textView;
        CheckBox checkBox;

        RoomHeaderViewHolder(View itemView) {
            super(itemView);
            linearLayout = itemView.findViewById(R.id.line);
            textView = itemView.findViewById(R.id.password);
            checkBox = itemView.findViewById(R.id.check_box);
        }
    }

    private class DeviceViewHolder extends ViewHolder {
        LinearLayout linearLayout;
        ImageView imageView;
        TextView displayName;
        TextView maxGroups;
        CheckBox checkBox;

        DeviceViewHolder(View itemView) {
            super(itemView);
            linearLayout = itemView.findViewById(R.id.line);
            imageView = itemView.findViewById(R.id.image_view);
            displayName = itemView.findViewById(R.id.text_view);
            maxGroups = itemView.findViewById(R.id.max_groups);
            checkBox = itemView.findViewById(R.id.check_box);
        }
    }
}
