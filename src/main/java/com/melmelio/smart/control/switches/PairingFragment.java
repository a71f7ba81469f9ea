/*
 * Lets the user choose which BLE devices belong to a switch's group by checking rows in a
 * room-sorted list. The group is read from the switch as "switch_group_1" when the activity is
 * created and on each connection. onRead stores the address list, and requery rebuilds the list
 * from the devices table plus an "unknown" row for each group address with no matching device.
 * Checking or unchecking a row edits the list and writes all of it back. A data-changed broadcast,
 * pull-to-refresh and scan results also refresh rows.
 */
package com.melmelio.smart.control.switches;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.smart.control.DeviceScannerActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.adapters.DevicesByRoomAdapter;
import com.melmelio.smart.control.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Locale;

public class PairingFragment extends SwitchSettingsFragment implements SwipeRefreshLayout.OnRefreshListener, DeviceScanner.OnScanListener, View.OnClickListener, DevicesByRoomAdapter.OnDeviceItemClickListener
{
    public static int LAYOUT_ID = R.layout.fragment_pairing;

    private SwipeRefreshLayout mRefreshLayout;
    private RecyclerView       mRecyclerView;
    private View               mEmptyView;
    private String             mUnknown;
    private String             mUnknownDevice;

    /**
     * Static, so the read flag and the group list are shared by all instances and readable through
     * getDevicesCount; onCreate resets both, so a new fragment reports -1 until its own read
     * arrives.
     */
    private static boolean          mIsReadDevices;
    private static ArrayList<String>       mSwitchAddresses;
    private        ArrayList<String>       mKnownUuids;
    /**
     * Addresses of unknown rows the user unchecked; they are kept so requery still shows those
     * rows, unchecked, after they leave the group list.
     */
    private        ArrayList<String>       mUnknownRemovedAddress;
    private        DeviceScanner    mScanner;
    private DevicesByRoomAdapter mAdapter;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            requery();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mSwitchAddresses          = new ArrayList<>();
        mIsReadDevices            = false;
        mKnownUuids               = new ArrayList<>();
        mUnknownRemovedAddress    = new ArrayList<>();
        mScanner                  = DeviceScanner.getInstance();
        mAdapter                  = new DevicesByRoomAdapter(getActivity(), this);
        mUnknown                  = getString(R.string.unknown);
        mUnknownDevice            = getString(R.string.unknown_device);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(LAYOUT_ID, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mRefreshLayout = view.findViewById(R.id.refresh_layout);
        mRecyclerView  = view.findViewById(android.R.id.list);

        ((SimpleItemAnimator)mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        mEmptyView = view.findViewById(android.R.id.empty);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        mRefreshLayout.setOnRefreshListener(this);
        TextView descriptionTextView = (TextView)LayoutInflater.from(getActivity()).inflate(R.layout.list_item_description, mRefreshLayout, false);
        descriptionTextView.setText(R.string.pairing_description);
        mAdapter.setHeaderView(descriptionTextView);
        // The list stays hidden behind the empty view until the first requery, which swaps the two
        // however many rows it finds.
        mRecyclerView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
        mRecyclerView.setAdapter(mAdapter);
        // Tapping the empty view opens DeviceScannerActivity.
        mEmptyView.setOnClickListener(this);
        IntentFilter intentFilter = new IntentFilter("com.melmelio.smart.control.action.DATA_CHANGED");
        getActivity().registerReceiver(mReceiver, intentFilter);

        readCharacteristic();
    }


    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Matches the registration in onActivityCreated, so the receiver lives exactly as long as
        // the view.
        getActivity().unregisterReceiver(mReceiver);
        mRefreshLayout.clearAnimation();
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // The scan listener is registered only while resumed; onPause removes it.
        mScanner.registerOnScanListener(this);
    }


    @Override
    public void onPause()
    {
        super.onPause();
        mScanner.unregisterOnScanListener(this);
    }


    @Override
    public void onConnected(DeviceController controller)
    {
        super.onConnected(controller);

        readCharacteristic();
    }


    @SuppressWarnings("unchecked")
    @Override
    public void onRead(DeviceController controller, String characteristic, Object... args)
    {
        super.onRead(controller, characteristic, args);

        if ("switch_group_1".equals(characteristic))
        {
            mIsReadDevices = true;
            // The reply replaces the whole list, and from now on the flag makes getDevicesCount
            // report its size.
            mSwitchAddresses = (ArrayList<String>)args[0];
            requery();
        }
    }


    @Override
    public void onRefresh()
    {
        requery();
        // The table is reloaded before the scan restarts, so stored data shows at once and scan
        // results adjust rows later through onScan.
        mScanner.restartBLEScan();
    }


    @Override
    public void onScanStarted(DeviceScanner scanner)
    {

    }


    @Override
    public void onScan(DeviceScanner scanner, Device device)
    {
        // Only devices already in the adapter are touched; scan results for unlisted devices are
        // ignored.
        DeviceItem unknownItem = mAdapter.getItem(device.uuid);
        if (unknownItem!=null && unknownItem.device!=null)
        {
            boolean update = false;

            if (unknownItem.device.hardwareAddress==null ||
                !unknownItem.device.hardwareAddress.equals(device.hardwareAddress))
            {
                unknownItem.device.hardwareAddress = device.hardwareAddress;
                update = true;
            }

            // Looks the item up again through getItem and reaches the same item as unknownItem.
            if (!mAdapter.getItem(device.uuid).device.isValid())
            {
                mAdapter.getItem(device.uuid).device.setLinkedByScan(true);
                update = true;
            }

            if (update)
            {
                // The adapter gets a fresh item built from the scanned device, not the edited
                // unknownItem.
                mAdapter.updateItem(new DeviceItem(device));
            }
        }
    }


    @Override
    public void onScanFinished(DeviceScanner scanner)
    {
    }


    @Override
    public void onClick(View v)
    {
        startActivity(new Intent(getActivity(), DeviceScannerActivity.class));
    }


    private void readCharacteristic()
    {
        // The reply arrives later through onRead.
        mDeviceController.read("switch_group_1");
    }


    private void writeCharacteristic()
    {
        // Sends the full current list, not only the changed address.
        mDeviceController.write("switch_group_1", mSwitchAddresses);
    }


    /**
     * Rebuilds every row on the calling thread. It clears the adapter, loads every devices row
     * ordered by room and display name, keeps those DeviceUtils marks as BLE but not as a switch,
     * and records their UUIDs. Each address from the group list or the removed-unknown list whose
     * HardwareUtils UUID matches no kept device becomes an unknown row. Check marks are set last,
     * and the spinner shows only while the method runs.
     */
    private void requery()
    {
        mRefreshLayout.setRefreshing(true);
        mAdapter.clear();
        mKnownUuids.clear();

        final String[] projection = {
                "uuid", "friendlyName",
                "modelName", "displayName",
                "room", "image",
                "macAddress"};
        final String orderBy = "room COLLATE NOCASE ASC, displayName COLLATE NOCASE ASC";
        ArrayList<DeviceItem> deviceItems = new ArrayList<>();
        DatabaseHelper helper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
        Cursor c = helper.queryForAll("devices", projection, orderBy);
        while (c.moveToNext())
        {
            Device device = new Device(c.getString(c.getColumnIndex(projection[0])),
                                       c.getString(c.getColumnIndex(projection[1])),
                                       c.getString(c.getColumnIndex(projection[2])));
            device.hardwareAddress = c.getString(c.getColumnIndex(projection[6]));
            if (!TextUtils.isEmpty(device.hardwareAddress))
                device.hardwareAddress = device.hardwareAddress.toUpperCase(Locale.US);
            if (!DeviceUtils.isSwitch(device) &&
                DeviceUtils.isBle(device))
            {
                DeviceItem item = new DeviceItem(device);
                item.displayName = c.getString(c.getColumnIndex(projection[3]));
                item.room        = c.getString(c.getColumnIndex(projection[4]));
                item.image       = c.getString(c.getColumnIndex(projection[5]));
                deviceItems.add(item);
                mKnownUuids.add(c.getString(c.getColumnIndex(projection[0])));
            }
        }
        c.close();
        helper.close();

        mAdapter.setItems(deviceItems);

        ArrayList<DeviceItem> unknownDevices = new ArrayList<>();
        ArrayList<String> bothSwitchAddresses = new ArrayList<>();
        bothSwitchAddresses.addAll(mSwitchAddresses);
        bothSwitchAddresses.addAll(mUnknownRemovedAddress);
        mAdapter.setUnknownRemovedAddress(mUnknownRemovedAddress);
        // Example: if the group holds addresses A and B and only A's UUID belongs to a kept
        // device, B gets a row named B, placed in the unknown-device room, with the unknown string
        // as its model name.
        for (String address : bothSwitchAddresses)
        {
            String uuid = HardwareUtils.getUuid(address);
            if (!mKnownUuids.contains(uuid))
            {
                Device device   = new Device(uuid, "", mUnknown);
                device.hardwareAddress = address;
                DeviceItem item = new DeviceItem(device);
                item.displayName = address;
                item.room        = mUnknownDevice;
                unknownDevices.add(item);
            }
        }
        mAdapter.addItems(unknownDevices);

        for (DeviceItem item : mAdapter.getDeviceItems())
        {
            // Unknown rows are recognised by that model name and are checked unless the user
            // removed them; known rows are checked only when their address is in the group list.
            if (item.device.modelName.equals(mUnknown))
                mAdapter.setItemChecked(mAdapter.getPosition(item), !mUnknownRemovedAddress.contains(item.device.hardwareAddress));
            else
                mAdapter.setItemChecked(mAdapter.getPosition(item), mSwitchAddresses.contains(item.device.hardwareAddress));
        }
        mEmptyView.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
        mRefreshLayout.setRefreshing(false);
    }

    /**
     * Returns -1 until a group read has arrived since the last onCreate, otherwise the number of
     * group addresses; an empty group gives 0.
     */
    public static int getDevicesCount()
    {
        int count = -1;

        if (mIsReadDevices) count = mSwitchAddresses.size();

        return count;
    }


    @Override
    public void onDeviceItemClick(final DeviceItem deviceItem, final boolean value)
    {
        // Acts only when the click changes membership, that is, unchecking an address in the list
        // or checking one that is not; rows without an address are ignored.
        if (!TextUtils.isEmpty(deviceItem.device.hardwareAddress) &&
            ((mSwitchAddresses.contains(deviceItem.device.hardwareAddress) && !value) ||
             (!mSwitchAddresses.contains(deviceItem.device.hardwareAddress) && value)))
        {
            // The edit and the write run in a later message on this thread's looper, after the
            // click handling returns.
            new Handler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!value)
                    {
                        mSwitchAddresses.remove(deviceItem.device.hardwareAddress);
                        if (deviceItem.device.modelName.equals(mUnknown))
                        {
                            // An unchecked unknown row is remembered so that requery keeps it
                            // visible but unchecked rather than dropping it.
                            mUnknownRemovedAddress.add(deviceItem.device.hardwareAddress);
                            mAdapter.setUnknownRemovedAddress(mUnknownRemovedAddress);
                        }
                    }
                    else
                    {
                        mSwitchAddresses.add(deviceItem.device.hardwareAddress);
                        // Checking an address again takes it off the removed list, so from then on
                        // it shows only through the group list.
                        mUnknownRemovedAddress.remove(deviceItem.device.hardwareAddress);
                        mAdapter.setUnknownRemovedAddress(mUnknownRemovedAddress);
                    }
                    writeCharacteristic();
                }
            });
        }
    }
}
