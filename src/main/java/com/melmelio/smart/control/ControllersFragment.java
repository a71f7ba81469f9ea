/*
 * Lists the controller devices stored in the "devices" table, grouped under room headers, and
 * keeps the rows current while the fragment is shown. requery rebuilds the adapter from the
 * database, both on resume and whenever the DATA_CHANGED broadcast names the devices table. While
 * resumed, scan results from the shared DeviceScanner are matched to rows by uuid. A match
 * replaces the row's Device, stores any changed firmware version and copies an advertised battery
 * level. Local broadcasts from the application swap in a clone of a device that is no longer
 * valid. Taps open a settings or control screen chosen by device type and validity.
 */
package com.melmelio.smart.control;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.application.AwoxActivity;
import com.melmelio.core.bluetooth.AdvertisingPacket;
import com.melmelio.core.bluetooth.ManufacturerSpecificData;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.snackbar.SnackbarCallbackManager;
import com.melmelio.core.util.GroupUtils;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.smart.control.switches.SwitchSettingsActivity;
import com.melmelio.smart.control.util.DeviceUtils;

public class ControllersFragment extends Fragment implements
        DeviceScanner.OnScanListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Same layout that onCreateView inflates.
     */
    public static final int LAYOUT_ID = R.layout.fragment_switches;

    private ListView mListView;
    /**
     * Holds room header entries (a String or null) interleaved with DeviceItem rows. It is created
     * in onActivityCreated, so requery and onScan rely on it existing by the time they run.
     */
    private Adapter mAdapter;
    /**
     * Obtained in onCreate and closed in onDestroy.
     */
    private DatabaseHelper mHelper;
    private DeviceScanner mScanner;
    private SnackbarCallbackManager mSnackbarManager;

    /**
     * Registered on the host activity in onActivityCreated and unregistered in onDestroyView, so
     * the list is rebuilt from the database only while the view exists.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only changes to the devices table rebuild the list.
            if ("devices".equals(intent.getStringExtra("TABLE_NAME")))
                requery();
        }
    };

    /**
     * Active only between onResume and onPause; updates the row whose Device equals the one
     * carried in the "DEVICE" extra.
     */
    private final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Device device = intent.getParcelableExtra("DEVICE");
            if (mAdapter != null)
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    Object o = mAdapter.getItem(i);

                    if (o instanceof DeviceItem) {
                        DeviceItem deviceItem = (DeviceItem) o;
                        if (deviceItem.device.equals(device)) {
                            // Only a broadcast device that is not valid replaces the row. A valid
                            // one leaves the row as it is, and the loop still stops at the first
                            // equal row.
                            if (!device.isValid()) {
                                // Carries over the row's scan record when the broadcast copy has
                                // none.
                                if (device.scanRecord == null)
                                    device.scanRecord = deviceItem.device.scanRecord;
                                deviceItem.device = device.clone();
                                mAdapter.notifyDataSetChanged();
                            }
                            break;
                        }
                    }
                }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the framework never calls onCreateOptionsMenu for this fragment, and the
        // add and help actions would not appear.
        setHasOptionsMenu(true);

        mHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
        mScanner = DeviceScanner.getInstance();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_switches, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = view.findViewById(android.R.id.list);
        // The empty view replaces the list whenever the adapter holds no entries, for example when
        // no controller rows are stored.
        mListView.setEmptyView(view.findViewById(android.R.id.empty));
        // The host must be an AwoxActivity; any other host makes this cast throw
        // ClassCastException.
        mSnackbarManager = ((AwoxActivity) getActivity()).mSnackbarManager;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onResume calls requery, which clears this adapter, so the adapter must exist before the
        // first resume.
        mAdapter = new Adapter(getActivity());

        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mListView.setAdapter(mAdapter);

        IntentFilter filter = new IntentFilter("com.melmelio.smart.control.action.DATA_CHANGED");
        // Registered on the activity rather than the LocalBroadcastManager, so it receives
        // broadcasts sent with Context.sendBroadcast; onDestroyView removes it.
        getActivity().registerReceiver(mReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action is the SmartControlApplication class name, so senders must broadcast with
        // that exact string. The receiver is unregistered first thing in onPause.
        LocalBroadcastManager.getInstance(getContext()).
                registerReceiver(mReceiverLocal, new IntentFilter(SmartControlApplication.class.getName()));
        // Scan callbacks reach onScan only while resumed; onPause removes the listener.
        mScanner.registerOnScanListener(this);
        // Rebuilds every row from the stored columns, so Device objects linked by earlier scans
        // are dropped and replaced with fresh ones.
        requery();
        mSnackbarManager.show();
        // Pairs list child index i with adapter position i, and disables each child whose position
        // holds a DeviceItem; header positions are skipped.
        if (mAdapter != null && mListView != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                if (mListView.getChildAt(i) != null && mListView.getItemAtPosition(i) != null && mListView.getItemAtPosition(i) instanceof DeviceItem)
                    mListView.getChildAt(i).setEnabled(false);
            }
        }

    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause, mirroring the registration in onResume.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiverLocal);
        super.onPause();
        mScanner.unregisterOnScanListener(this);
        // Pairs with the show call made in onResume.
        mSnackbarManager.reset();
    }

    @Override
    public void onStop() {
        super.onStop();

        for (int i = 0; i < mAdapter.getCount(); i++)
        {
            Object o = mAdapter.getItem(i);
            if (o instanceof DeviceItem) {
            }
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Balances the registration made in onActivityCreated, so the receiver does not outlive
        // the list it rebuilds.
        getActivity().unregisterReceiver(mReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The local receiver and scan listener are removed in onPause, and the activity receiver
        // in onDestroyView. By this point nothing in this fragment queries the helper any more.
        mHelper.close();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_help_add, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add:
                Intent intent = new Intent(getActivity(), ControllerScannerActivity.class);
                // Started from the activity with request code 2, so the result is delivered to the
                // host activity's onActivityResult, not to this fragment's.
                getActivity().startActivityForResult(intent, 2);
                return true;
            case R.id.help:
                showHelp();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onScanStarted(DeviceScanner scanner) {
    }

    @Override
    public void onScanFinished(DeviceScanner scanner) {
    }

    @Override
    public void onScan(DeviceScanner scanner, Device device) {
        // Walks the adapter until the first row whose stored uuid matches this scan; header
        // entries fail the instanceof check and are skipped.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            Object o = mAdapter.getItem(i);

            if (o instanceof DeviceItem) {
                DeviceItem deviceItem = (DeviceItem) o;
                // Starts as the scanned uuid; only the two models below can replace it with one
                // derived from the advertised payload.
                String deviceUuid = device.uuid;
                // For these models the advertised hardware address may differ from the device's one
                if (device.modelName.equals("SMS-M") || device.modelName.equals("SCH-D"))
                {
                    // 0xFF is the Bluetooth advertising type for manufacturer-specific data, so
                    // packet.data holds that payload, or packet is null when the scan record lacks
                    // it.
                    AdvertisingPacket packet = AdvertisingPacket.from(device.scanRecord, (byte) 0xFF);
                    if (packet != null)  {
                        // Falls back to the scanned address when the payload gives none. When the
                        // two addresses differ, the row is looked up by the uuid derived from the
                        // payload address.
                        String hardwareAddress =  ManufacturerSpecificData.getHardwareAddress(packet.data, null);
                        if (hardwareAddress == null) {
                            hardwareAddress = device.hardwareAddress;
                        }
                        if (!hardwareAddress.equals(device.hardwareAddress)) {
                            deviceUuid = HardwareUtils.getUuid(hardwareAddress);
                        }
                    }
                }
                // Row uuids come from the database, so a match ties this scan result to this
                // stored device.
                if (deviceItem.device.uuid.equals(deviceUuid)) {

                    AdvertisingPacket packet = AdvertisingPacket.from(device.scanRecord, (byte) 0xFF);

                    if (packet != null) {
                        // Update the stored firmware version if the advertised one differs
                        String[] projection = {"version"};
                        // The same selection is reused for the read and for the update below, so
                        // both touch the row with this uuid.
                        SelectionBuilder builder = new SelectionBuilder()
                                .where("uuid LIKE ?", deviceUuid);
                        Cursor cursor = mHelper.query("devices", projection, builder.getSelection(), builder.getSelectionArgs(), null);
                        if (cursor.moveToFirst()) {
                            final String versionFromDb = cursor.getString(cursor.getColumnIndex("version"));
                            final String version = ManufacturerSpecificData.getFirmwareVersion(
                                    packet.data,
                                    DeviceUtils.isPlugLegacy(device.modelName),
                                    versionFromDb);
                            // TextUtils.equals treats two nulls as equal, so the row is written
                            // only on a real difference. For example, stored "1.2" and advertised
                            // "1.3" writes "1.3".
                            if (!TextUtils.equals(versionFromDb, version)) {
                                final ContentValues values = new ContentValues();
                                values.put("version", version);
                                mHelper.update("devices", values, builder.getSelection(), builder.getSelectionArgs());
                            }
                        }
                        // Closed whether or not a row was found.
                        cursor.close();
                    }

                    // The row now holds the scanned Device object itself, marked as linked by
                    // scan; a copy of it when advertised under another address, so the row keeps
                    // its uuid.
                    deviceItem.device = device.uuid.equals(deviceUuid) ? device : device.clone();
                    deviceItem.device.uuid = deviceUuid;
                    deviceItem.device.setLinkedByScan(true);

                    // Check if battery level is present in advertising packet
                    if (packet != null) {
                        // -1 is the value passed for when the payload carries no battery reading,
                        // and readings above 100 are ignored. For example, 72 is stored and 150 is
                        // not.
                        int batteryLevel = ManufacturerSpecificData.getBatteryLevel(packet.data, -1);
                        if ((batteryLevel != -1) && (batteryLevel <= 100)) {
                            deviceItem.device.setBatteryLevel(batteryLevel);
                        }
                    }

                    // Redraws so getView picks up the new Device and its battery level.
                    mAdapter.notifyDataSetChanged();
                    // Only the first matching row is updated per scan result.
                    break;
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Adapter.isEnabled disables header positions, so ListView delivers clicks only for
        // DeviceItem rows. This cast therefore never meets a header string.
        final DeviceItem deviceItem = (DeviceItem) mAdapter.getItem(position);
        // Routing order: RCU devices first, then EGLO PIR, then any other valid device. An invalid
        // device that is not an RCU only shows the out-of-range toast.
        if ((deviceItem != null) && DeviceUtils.isRCUDevice(deviceItem.device)) {
            if (deviceItem.device.isValid()) {
                // A valid RCU opens the same DeviceSettingsActivity as a long press.
                onItemLongClick(parent, view, position, id);
            } else {
                // An invalid RCU opens its controller group's settings instead; when no group with
                // a uuid is found, the tap does nothing.
                GroupItem groupItem = GroupUtils.getControllerGroup(getContext(), deviceItem.device);
                if (groupItem != null && groupItem.uuid != null) {
                    Intent intent = new Intent(getActivity(), GroupSettingsActivity.class);
                    intent.putExtra("group_item", groupItem);
                    startActivity(intent);
                }
            }
        } else if (deviceItem != null && DeviceUtils.isEGLOPIR(deviceItem.device) && deviceItem.device.isValid()) {
            Intent intent = new Intent(getActivity(), DevicePIRControlActivity.class);
            intent.putExtra("device", deviceItem.device);
            startActivity(intent);
        } else if (deviceItem != null && deviceItem.device.isValid()) {
            Intent intent = new Intent(getActivity(), SwitchSettingsActivity.class);
            intent.putExtra("device", deviceItem.device);
            startActivity(intent);
        } else {
            Toast.makeText(getActivity(), R.string.popup_out_of_range, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The item extra is added only for a non-null row; the settings screen starts either way.
        DeviceItem deviceItem = (DeviceItem) mAdapter.getItem(position);
        Intent intent = new Intent(getActivity(), DeviceSettingsActivity.class);
        if (deviceItem != null) intent.putExtra("item", deviceItem);
        startActivity(intent);
        // Returning true consumes the long press, so onItemClick does not also fire.
        return true;
    }

    private void showHelp() {
        View v = View.inflate(getActivity(), R.layout.dialog_controller_help, null);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.help)
                .setView(v)
                .show();
    }

    /**
     * Rebuilds the adapter from the database. Rows are sorted by room, so each room's devices
     * follow a single header. For example, (Hall,A), (Hall,B), (Kitchen,C) become ["Hall", A, B,
     * "Kitchen", C]. A null room adds a null header entry, and getView shows that header with an
     * empty title.
     */
    private void requery() {
        // Clearing first means headers and rows are rebuilt from scratch on every call.
        mAdapter.clear();

        String[] projection = {
                "uuid",
                "friendlyName",
                "modelName",
                "displayName",
                "room",
                "image",
                "hardwareVersion",
        };
        // NOCASE ordering groups rooms regardless of letter case and sorts devices alphabetically
        // within each room.
        String orderBy = "room COLLATE NOCASE ASC, displayName COLLATE NOCASE ASC";
        Cursor c = mHelper.query("devices", projection, null, null, orderBy);

        while (c.moveToNext()) {
            String modelName = c.getString(c.getColumnIndex("modelName"));
            DeviceDescriptor deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(modelName);
            // Keeps only models whose descriptor reports an RCU, plus the SMS-M and SCH-D models;
            // other stored devices are left out of this list.
            if ((deviceDescriptor != null && deviceDescriptor.isRCU()) || modelName.equals("SMS-M") || modelName.equals("SCH-D")) {
                Device device = new Device(
                        c.getString(c.getColumnIndex("uuid")),
                        c.getString(c.getColumnIndex("friendlyName")),
                        modelName);
                String version = c.getString(c.getColumnIndex("hardwareVersion"));
                // An empty or null hardwareVersion leaves the value set by the Device constructor
                // in place.
                if (!TextUtils.isEmpty(version))
                    device.hardwareVersion = version;
                DeviceItem deviceItem = new DeviceItem(device);
                deviceItem.displayName = c.getString(c.getColumnIndex("displayName"));
                deviceItem.room = c.getString(c.getColumnIndex("room"));
                deviceItem.image = c.getString(c.getColumnIndex("image"));
                // ArrayAdapter.getPosition compares with equals, so a room string already present,
                // including null, gets no second header.
                if (mAdapter.getPosition(deviceItem.room) == -1)
                    mAdapter.add(deviceItem.room);
                mAdapter.add(deviceItem);
            }
        }

        c.close();
    }

    /**
     * Mixes two entry kinds, room headers (String or null) and DeviceItem rows; getView picks a
     * layout by the entry's type.
     */
    private static class Adapter extends ArrayAdapter<Object> {
        private LayoutInflater mInflater;

        public Adapter(Context context) {
            super(context, 0);
            mInflater = LayoutInflater.from(context);
        }


        @Override
        public boolean areAllItemsEnabled() {
            // Tells ListView that some positions are disabled, so it checks isEnabled for each
            // position.
            return false;
        }

        @Override
        public boolean isEnabled(final int position) {
            // Headers, including a null room, return false and cannot be tapped.
            return getItem(position) instanceof DeviceItem;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Object o = getItem(position);

            if (o instanceof DeviceItem) {
                SwitchViewHolder holder = null;
                // A recycled view is reused only when its tag holds the matching holder type. For
                // example, a header view offered for a device row is replaced by a fresh inflate.
                if (convertView != null) {
                    Object tag = convertView.getTag();
                    if (tag instanceof SwitchViewHolder) {
                        holder = (SwitchViewHolder) tag;
                    }
                }
                if (holder == null) {
                    convertView = mInflater.inflate(R.layout.list_item_switch, parent, false);
                    holder = new SwitchViewHolder(convertView);
                    convertView.setTag(holder);
                }
                DeviceItem deviceItem = (DeviceItem) o;
                // A stored image URI takes precedence over the model's default cover.
                if (deviceItem.image != null) {
                    holder.icon.setImageURI(Uri.parse(deviceItem.image));
                } else {
                    holder.icon.setImageResource(DeviceUtils.getCover(deviceItem.device));
                }

                holder.displayName.setText(deviceItem.displayName);
                holder.modelName.setText(DeviceUtils.getCommercialName(deviceItem.device));

                if (deviceItem.device.isValid()) {
                    convertView.setAlpha(1.0f);
                } else {
                    convertView.setAlpha(1.0f);
                }

                // Maps the battery level to four drawable levels: below 50 gives 0, 50 to 79 gives
                // 1, 80 to 89 gives 2, and 90 or more gives 3. For example, 85 gives level 2.
                if (deviceItem.device.isBatteryOnDevice()) {
                    final int batteryLevel = deviceItem.device.getBatteryLevel();

                    holder.battery.setVisibility(View.VISIBLE);
                    if (batteryLevel < 50) {
                        holder.battery.getDrawable().setLevel(0);
                    } else if (batteryLevel < 80) {
                        holder.battery.getDrawable().setLevel(1);
                    } else if (batteryLevel < 90) {
                        holder.battery.getDrawable().setLevel(2);
                    } else {
                        holder.battery.getDrawable().setLevel(3);
                    }
                } else {
                    holder.battery.setVisibility(View.GONE);
                }
            } else {
                HeaderViewHolder holder = null;
                if (convertView != null) {
                    Object tag = convertView.getTag();
                    if (tag instanceof HeaderViewHolder) {
                        holder = (HeaderViewHolder) tag;
                    }
                }
                if (holder == null) {
                    convertView = mInflater.inflate(R.layout.list_item_header, parent, false);
                    holder = new HeaderViewHolder(convertView);
                    convertView.setTag(holder);
                }
                // A null room header gets an empty title.
                if (o != null) {
                    holder.title.setText(o.toString());
                } else {
                    holder.title.setText(null);
                }
            }

            return convertView;
        }

        private static class SwitchViewHolder {
            ImageView icon;
            TextView displayName, modelName;
            ImageView battery;

            SwitchViewHolder(View view) {
                icon = view.findViewById(R.id.icon);
                // The display name goes into the view with id password and the commercial model
                // name into friendly_name. list_item_switch must contain both ids, or setText in
                // getView fails on a null view.
                displayName = view.findViewById(R.id.password);
                modelName = view.findViewById(R.id.friendly_name);
                battery = view.findViewById(R.id.battery);
            }
        }

        private static class HeaderViewHolder {
            public TextView title;

            HeaderViewHolder(View view) {
                title = view.findViewById(android.R.id.title);
            }
        }
    }
}
