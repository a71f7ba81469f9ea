/*
 * Lists the controller devices that can pair the kind of device being added, grouped under room
 * headers, and hands the tapped controller's uuid to the host activity. requery reads the local
 * devices table sorted by room and name, keeps rows whose uuid is a scanned controller with the
 * pairing property that matches the activity's current device type (or that controller's owner),
 * and inserts a header the first time each room appears. Scanner callbacks and two broadcast
 * receivers then swap fresh Device objects into the rows. The database receiver lives from
 * onActivityCreated to onDestroyView, while the local receiver and scan listener live from
 * onResume to onPause.
 */
package com.melmelio.smart.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.db.HomeDbHelper;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.util.OnSingleClickListener;
import com.melmelio.smart.control.util.DeviceUtils;

import java.util.Iterator;

public class WifiDiscoverySelectBridgeFragment extends Fragment implements DeviceScanner.OnScanListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private static final String TAG = WifiDiscoverySelectBridgeFragment.class.getSimpleName();
    public static final int LAYOUT_ID = R.layout.fragment_bridges;
    public static final String EXTRA_DEVICE = "device";

    private ListView mListView;
    private Adapter mAdapter;
    private HomeDbHelper mHelper;
    private DeviceScanner mScanner;

    private Handler mHandler = new Handler();
    /**
     * Assigned in onViewCreated; requery reads currentDeviceType from it, so the list can only be
     * built after the view exists.
     */
    WifiDiscoveryActivity parentActivity;
    private OnSingleClickListener mSingleClick = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        FragmentActivity context = getActivity();
        mHelper = new HomeDbHelper(context);
        // Shared scanner instance; this fragment listens to it only between onResume and onPause.
        mScanner = DeviceScanner.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bridges, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host must be a WifiDiscoveryActivity, otherwise this cast throws ClassCastException.
        parentActivity = (WifiDiscoveryActivity)getActivity();

        mListView = (ListView) view.findViewById(android.R.id.list);
        mListView.setEmptyView(view.findViewById(android.R.id.empty));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The adapter only exists from this point on, which is why the local receiver checks it
        // for null.
        mAdapter = new Adapter(getActivity());
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mListView.setAdapter(mAdapter);

        // Register receiver for DATA_CHANGED action.
        IntentFilter filter = new IntentFilter("com.melmelio.smart.control.action.DATA_CHANGED");
        // Registered on the activity and unregistered in onDestroyView; the receiver itself
        // ignores broadcasts unless the fragment is resumed.
        getActivity().registerReceiver(mReceiver, filter);

    }

    @Override
    public void onResume() {

        super.onResume();

        // The local broadcast action is the application class's fully qualified name.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiverLocal, new IntentFilter(SmartControlApplication.class.getName()));
        mScanner.registerOnScanListener(this);
        // Rebuilds the whole list on every resume, which also picks up any database change ignored
        // while paused.
        requery();

        // Disable the rows showing devices
        if ((mAdapter != null) && (mListView != null)) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                // getChildAt takes an index relative to the first visible row: with first visible
                // position 3, adapter position 5 is child 2. Off-screen positions give null and
                // are skipped.
                if ((mListView.getChildAt(i - mListView.getFirstVisiblePosition()) != null) && (mListView.getItemAtPosition(i) != null) && (mListView.getItemAtPosition(i) instanceof DeviceItem)) {
                    mListView.getChildAt(i - mListView.getFirstVisiblePosition()).setEnabled(false);
                }
            }
        }
    }

    @Override
    public void onPause() {

        // Unregistered before super.onPause so no device update reaches the adapter once pausing
        // starts.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiverLocal);
        super.onPause();

        mScanner.stopFenrofenScan();
        mScanner.unregisterOnScanListener(this);
        // A null token removes every pending callback and message on this handler.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        // Pairs with the registration in onActivityCreated; unregistering a receiver that was
        // never registered would throw.
        getActivity().unregisterReceiver(mReceiver);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        mHelper.close();
    }

    @Override
    public void onScanStarted(DeviceScanner scanner) {
    }

    /**
     * Rows are matched by uuid. The matching row takes the scanned Device object, is marked as
     * linked by scan and redrawn. The method returns after the first match, so a second row for
     * the same uuid is not updated.
     */
    @Override
    public void onScan(DeviceScanner scanner, Device device) {
        // Refresh device displayed if needed

        for (int i = 0; i < mAdapter.getCount(); i++) {
            Object object = mAdapter.getItem(i);
            if (object instanceof DeviceItem) {
                DeviceItem item = (DeviceItem)object;
                if (item.device.uuid.equals(device.uuid)) {
                    item.device = device;
                    item.device.setLinkedByScan(true);
                    mAdapter.notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    @Override
    public void onScanFinished(DeviceScanner scanner) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        // Header rows are Strings, but Adapter.isEnabled reports them as disabled, so clicks
        // should only arrive here for DeviceItem rows.
        DeviceItem item = (DeviceItem)mAdapter.getItem(position);
        if ((item != null) && (item.device.isValid())) {

            // Passes the controller's uuid from roomUuid, which differs from the listed row's uuid
            // when the row was matched as the controller's owner.
            parentActivity.initIntroFragment(item.roomUuid);
        } else {

            Toast.makeText(getActivity(), R.string.popup_out_of_range, Toast.LENGTH_SHORT).show();
        }
    }


    private void requery() {

        // ArrayAdapter.clear and add notify the list themselves, so no explicit refresh is needed
        // after rebuilding.
        mAdapter.clear();

        String[] projection = new String[] {
                "uuid",
                "displayName",
                "room",
                "image",
        };
        // Sorting by room first keeps each room's devices together under one header. For rows
        // (Kitchen, A), (Kitchen, B), (Salon, C) the adapter ends up as [Kitchen, A, B, Salon, C].
        String orderBy = "room" + " COLLATE NOCASE ASC" +
                ", " + "displayName" + " COLLATE NOCASE ASC";
        Cursor cursor = mHelper.query("devices", projection, null, null, orderBy);
        while (cursor.moveToNext()) {

            String uuid = cursor.getString(cursor.getColumnIndex("uuid"));

            // Every scanned controller is checked against each row, so one row can produce several
            // items. For example, a row whose uuid owns two matching controllers is listed twice,
            // each time with a different roomUuid.
            for (Device controllerDevice: DeviceManager.getInstance().getScannedDeviceToControllerMap().keySet()) {

                boolean isOnlyGenericZ3 = parentActivity.currentDeviceType == WifiDiscoveryActivity.DEVICE_TYPE.GENERIC_Z3;

                // Only controllers with "z3_pairing" are kept when the activity's device type is
                // GENERIC_Z3; for any other type, only those with "dio1_pairing" are kept.
                if (controllerDevice.getProperties().contains((isOnlyGenericZ3 ? "z3_pairing" : "dio1_pairing"))) {

                    Device device = null;
                    if (uuid.equals(controllerDevice.uuid)) {
                        device = controllerDevice;
                    } else if (uuid.equals(controllerDevice.ownerUuid)) {
                        // In the owner case the device is looked up by uuid. A null result leaves
                        // device null, and the row is skipped.
                        device = DeviceManager.getInstance().getDeviceByUUID(controllerDevice.ownerUuid);
                    }
                    if (device != null) {
                        DeviceItem item = new DeviceItem(device);
                        item.displayName = cursor.getString(cursor.getColumnIndex("displayName"));
                        item.room = cursor.getString(cursor.getColumnIndex("room"));
                        item.image = cursor.getString(cursor.getColumnIndex("image"));
                        item.roomUuid = controllerDevice.uuid;

                        // Add room if new one
                        if (mAdapter.getPosition(item.room) == -1) {
                            mAdapter.add(item.room);
                        }

                        mAdapter.add(item);
                    }
                }
            }
        }
        cursor.close();

        // After rebuilding, each row's device is replaced with a clone of the matching scanned
        // device.
        refreshWithDeviceManager();

    }

    private void refreshWithDeviceManager() {

        // Refresh devices with device manager
        Device device;
        Iterator<Device> iterator;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            Object object = mAdapter.getItem(i);
            if (object instanceof DeviceItem) {
                DeviceItem item = (DeviceItem)object;
                iterator = DeviceManager.getInstance().getScannedDeviceToControllerMap().keySet().iterator();
                while (iterator.hasNext()) {
                    device = iterator.next();
                    // Matching here uses Device.equals, unlike onScan, which compares uuid
                    // strings.
                    if (item.device.equals(device)) {
                        item.device = device.clone();
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // Returning true consumes the long press, so nothing else happens on it.
        return true;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Listen database changes
            final String tableName = intent.getStringExtra("TABLE_NAME");
            boolean resumed = isResumed();
            // Only changes to the devices table trigger a rebuild, and only while resumed.
            if ("devices".equals(tableName) && resumed) {

                requery();

            }

        }
    };

    private final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Listen device manager changes
            Device device = (Device) intent.getParcelableExtra("DEVICE");

            if (mAdapter != null) {

                // Scan list for device and update if needed
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    Object object = mAdapter.getItem(i);
                    if (object instanceof DeviceItem) {
                        DeviceItem item = (DeviceItem) object;

                        // The first equal row takes a clone of the broadcast device and the list
                        // is redrawn; any later equal rows keep their old device.
                        if (item.device.equals(device)) {
                            item.device = device.clone();
                            mAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }
        }
    };

    /**
     * Holds two kinds of entries: String room headers and DeviceItem rows. Each kind has its own
     * layout and view holder.
     */
    private static class Adapter extends ArrayAdapter<Object> {

        private LayoutInflater mInflater;

        public Adapter(Context context) {
            super(context, 0);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public boolean isEnabled(int position) {
            // Only device rows can be clicked; headers are disabled.
            return getItem(position) instanceof DeviceItem;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Must return false so ListView consults isEnabled for each position.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Build view
            final View view;
            Object object = getItem(position);
            if (object instanceof DeviceItem) {
                BridgeViewHolder holder = null;
                if (convertView != null) {
                    Object tag = convertView.getTag();
                    // The tag type check stops a recycled header view from being reused as a
                    // device row, and the reverse; a mismatched view is replaced by a newly
                    // inflated one.
                    if (tag instanceof BridgeViewHolder) {
                        holder = (BridgeViewHolder) tag;
                    }
                }
                if (holder == null) {
                    convertView = mInflater.inflate(R.layout.list_item_device_scanner, parent, false);
                    holder = new BridgeViewHolder(convertView);
                    convertView.setTag(holder);
                }
                view = convertView;

                final DeviceItem item = (DeviceItem)object;

                // Image
                if (item.image != null) {
                    // A stored image is a URI string; without one, the icon comes from the device
                    // itself.
                    holder.icon.setImageURI(Uri.parse(item.image));
                } else {
                    holder.icon.setImageResource(DeviceUtils.getIcon(item.device));
                }

                // Display name
                holder.displayNameTextView.setText(item.displayName);

                // Model
                holder.modelNameTextView.setText(item.device.getCommercialName());
                // Dim the view if the device is not valid
                if (item.device.isValid()) {
                    view.setAlpha(1.0f);
                } else {
                    // Invalid devices are drawn at 30% opacity, matching the toast that
                    // onItemClick shows for them.
                    view.setAlpha(0.3f);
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
                view = convertView;

                // Title
                if (object != null) {
                    holder.title.setText(object.toString());
                }
            }

            return view;
        }

        private static class BridgeViewHolder {

            ImageView icon;
            TextView displayNameTextView;
            TextView modelNameTextView;

            BridgeViewHolder(View view) {
                icon = view.findViewById(R.id.icon);
                displayNameTextView = view.findViewById(R.id.friendly_name);
                modelNameTextView = view.findViewById(R.id.model_name);
            }
        }

        private static class HeaderViewHolder {

            public TextView title;

            HeaderViewHolder(View view) {
                title = (TextView) view.findViewById(android.R.id.title);
            }
        }
    }
}
