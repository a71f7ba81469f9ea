/*
 * Lists the rooms stored in the "rooms" table, sorted by display name without regard to case. Each
 * room carries the devices whose roomUuid matches it. requery rebuilds the whole list at creation
 * and on every DATA_CHANGED broadcast, and that receiver lives from onCreate to onDestroy. A local
 * broadcast handled only while the screen is resumed carries one Device. If the stored validity of
 * that device's entry in a room differs, the entry is replaced in place. The add menu item and row
 * taps both open GroupSettingsActivity with a GroupItem extra. New rooms also carry a "new_room"
 * flag and are refused once MAX_ROOMS rooms are listed.
 */
package com.melmelio.smart.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.util.GroupUtils;
import com.melmelio.core.util.OnSingleClickListener;
import com.melmelio.core.util.RoomUtils;

import java.util.ArrayList;
import java.util.UUID;

public class RoomsActivity extends ToolbarActivity {

    /**
     * Compared against the adapter count, which only holds rooms with a non-zero type, so at 32
     * listed rooms the add item shows a dialog instead.
     */
    public static final int MAX_ROOMS = 32;
    private Adapter mAdapter;
    private RecyclerView mRecyclerView;
    private View mEmptyView;

    /**
     * Used only for its singleClickAllowed() check in onOptionsItemSelected. Its callback is
     * empty.
     */
    private OnSingleClickListener mSingleClick = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            requery();
        }
    };

    private final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The device's uuid is looked up in the "devices" table, and only a row found there is
            // used.
            Device device = intent.getParcelableExtra("DEVICE");
            String[] projection = {
                    "displayName",
            };
            Cursor cursor = mHelper.query("devices", projection, "uuid LIKE ?", new String[]{device.uuid}, null);
            if (cursor.moveToFirst()) {
                // A fresh DeviceItem is built with the stored displayName. indexOf uses DeviceItem
                // equality to find the matching entry in each room.
                DeviceItem deviceItem = new DeviceItem(device.clone());
                deviceItem.displayName = cursor.getString(cursor.getColumnIndex("displayName"));
                for (int i = 0; i < mAdapter.getItemCount(); i++) {
                    GroupItem groupItem = mAdapter.getItem(i);
                    int index = groupItem.deviceItems.indexOf(deviceItem);
                    // An entry is replaced only when its isValid() differs from the broadcast
                    // device, so updates that leave validity unchanged cause no redraw.
                    if (index != -1 && groupItem.deviceItems.get(index).device.isValid() != device.isValid()) {
                        groupItem.deviceItems.remove(index);
                        // Removing and inserting at the same index keeps the device's position
                        // within the room.
                        groupItem.deviceItems.add(index, deviceItem);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
            cursor.close();
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_rooms);
    }

    /**
     * Reads margins_landscape and applies it as the left and right margin in both orientations. It
     * acts only when root_layout is a LinearLayout, and the cast follows the type of its
     * LayoutParams, which depends on its parent.
     */
    private void setMargins(Configuration newConfig) {
        int margins = (int) getResources().getDimension(R.dimen.margins_landscape);

        View layout = findViewById(R.id.root_layout);
        if (layout instanceof LinearLayout) {
            ViewGroup.LayoutParams params = layout.getLayoutParams();
            if (params instanceof RelativeLayout.LayoutParams) {
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    ((RelativeLayout.LayoutParams) params).setMargins(margins, 0, margins, 0);
                } else {
                    ((RelativeLayout.LayoutParams) params).setMargins(margins, 0, margins, 0);
                }
            } else if (params instanceof FrameLayout.LayoutParams) {
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    ((FrameLayout.LayoutParams) params).setMargins(margins, 0, margins, 0);
                } else {
                    ((FrameLayout.LayoutParams) params).setMargins(margins, 0, margins, 0);
                }
            } else if (params instanceof LinearLayout.LayoutParams) {
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    ((LinearLayout.LayoutParams) params).setMargins(margins, 0, margins, 0);
                } else {
                    ((LinearLayout.LayoutParams) params).setMargins(margins, 0, margins, 0);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Margins are reapplied on a configuration change so they match the new orientation.
        setMargins(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMargins(getResources().getConfiguration());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mAdapter = new Adapter(this);
        mRecyclerView = findViewById(android.R.id.list);
        mEmptyView = findViewById(android.R.id.empty);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // The divider takes the orientation of this LinearLayoutManager, which is vertical by
        // default, even though a one-column GridLayoutManager replaces it as the layout manager.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, linearLayoutManager.getOrientation());
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        mRecyclerView.setAdapter(mAdapter);

        SwipeRefreshLayout refreshLayout = findViewById(R.id.refresh_layout);
        // Pull-to-refresh is turned off, so the list is refreshed only through the broadcasts.
        refreshLayout.setEnabled(false);
        refreshLayout.setActivated(false);

        IntentFilter filter = new IntentFilter("com.melmelio.smart.control.action.DATA_CHANGED");
        // Registered here and removed in onDestroy, so changes broadcast while another screen is
        // on top still rebuild this list.
        registerReceiver(mReceiver, filter);

        requery();
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter(SmartControlApplication.class.getName());
        // Listens only between onResume and onPause, so device updates arrive only while the list
        // is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal, filter);
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverLocal);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_rooms, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.add:
                // When the check refuses, control breaks out and goes to the superclass instead of
                // returning true.
                if (mSingleClick.singleClickAllowed()) {
                    if (mAdapter.getItemCount() >= MAX_ROOMS) {
                        new AlertDialog.Builder(this)
                                .setMessage(getString(R.string.popup_max_rooms))
                                .setPositiveButton(android.R.string.ok, null)
                                .setCancelable(false)
                                .show();
                    } else {
                        String uuid = UUID.randomUUID().toString();
                        // Argument order matches requery's GroupItem constructor: uuid, name, no
                        // image, a free group id as the address and type 1. The non-zero type
                        // means the room will be listed once saved.
                        GroupItem groupItem = new GroupItem(uuid, getString(R.string.default_room), null, GroupUtils.getFreeGroupId(this), 1);
                        Intent intent = new Intent(this, GroupSettingsActivity.class);
                        intent.putExtra("group_item", groupItem);
                        intent.putExtra("new_room", true);
                        startActivity(intent);
                    }
                    return true;
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean onItemClick(GroupItem groupItem) {
        // Rooms with a null uuid open nothing, and false is returned.
        if (groupItem.uuid != null) {
            Intent intent = new Intent(this, GroupSettingsActivity.class);
            intent.putExtra("group_item", groupItem);
            startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Clears the adapter and reloads from the database on every call, so the list always matches
     * the tables.
     */
    private void requery() {
        mAdapter.clear();
        String[] projection = {
                "uuid",
                "displayName",
                "image",
                "address",
                "type"
        };
        Cursor cursor = mHelper.query("rooms", projection, null, null, "displayName COLLATE NOCASE ASC");
        while (cursor.moveToNext()) {
            String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
            String displayName = cursor.getString(cursor.getColumnIndex("displayName"));
            String image = cursor.getString(cursor.getColumnIndex("image"));
            String addressString = cursor.getString(cursor.getColumnIndex("address"));
            // A null address becomes 0. A stored "17" becomes 17.
            int address = addressString != null ? Integer.parseInt(addressString) : 0;
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            GroupItem groupItem = new GroupItem(uuid, displayName, image, address, type);
            // Rooms with type 0 are skipped and never shown, and their devices are not queried.
            if (groupItem.type != 0) {
                String[] deviceProjection = {
                        "uuid",
                        "friendlyName",
                        "modelName",
                        "roomUuid"
                };
                // Room devices are matched by roomUuid. Each row's uuid, friendlyName and
                // modelName make one Device.
                Cursor deviceCursor = mHelper.query("devices", deviceProjection, "roomUuid LIKE ?", new String[]{groupItem.uuid}, null);
                while (deviceCursor.moveToNext()) {
                    Device device = new Device(deviceCursor.getString(deviceCursor.getColumnIndex("uuid")), deviceCursor.getString(deviceCursor.getColumnIndex("friendlyName")), deviceCursor.getString(deviceCursor.getColumnIndex("modelName")));
                    groupItem.deviceItems.add(new DeviceItem(device));
                }
                deviceCursor.close();
                mAdapter.add(groupItem);
            }
        }
        cursor.close();
        // The list and the empty view swap visibility depending on whether any room was kept.
        if (mAdapter.getItemCount() == 0) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    private class Adapter extends RecyclerView.Adapter<ViewHolder> {

        private ArrayList<GroupItem> mItems;
        private LayoutInflater mInflater;

        public Adapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mItems = new ArrayList<>();
        }

        public void add(GroupItem groupItem) {
            mItems.add(groupItem);
            notifyDataSetChanged();
        }

        public void clear() {
            mItems.clear();
            notifyDataSetChanged();
        }

        public GroupItem getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = mInflater.inflate(R.layout.list_item_room, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            final GroupItem roomItem = mItems.get(position);
            // A stored image URI takes priority. Otherwise the room type picks a built-in cover
            // image.
            if (roomItem.image != null) {
                holder.imageView.setImageURI(Uri.parse(roomItem.image));
            } else {
                RoomUtils.ROOM_TYPE roomType = RoomUtils.ROOM_TYPE.getRoomTypeEnumByTypeId(roomItem.type);
                holder.imageView.setImageResource(roomType.getCoverImageResId());
            }
            holder.textView.setText(roomItem.displayName);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(roomItem);
                }
            });
            // The checkbox in the row layout is always hidden on this screen.
            holder.checkBox.setVisibility(View.GONE);
            int devicesCount = RoomUtils.getNumberOfDevicesInRoom(getApplicationContext(), roomItem, true);
            // The count fills a plural string: 1 device uses the "one" form and 3 devices use the
            // "other" form.
            holder.textDevices.setText(getResources().getQuantityString(R.plurals.devices_count, devicesCount, devicesCount));
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        TextView textView;
        TextView textDevices;
        CheckBox checkBox;

        ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_view);
            textView = itemView.findViewById(R.id.text_view);
            checkBox = itemView.findViewById(R.id.check_box);
            textDevices = itemView.findViewById(R.id.text_devices);
        }
    }

    @Override
    public String[] onRegisterScanner() {
        // Returns null where RescuePebbleActivity returns a scanner name.
        return null;
    }
}
