/*
 * Shows the user's cameras as a list grouped by room. The list is built from the local "devices"
 * table and then patched with live state from the device manager, scanner results and local
 * broadcasts. requery rebuilds the adapter; it runs on resume, and also when a data-changed
 * broadcast names the "devices" table while the fragment is resumed. onScan and the local receiver
 * then swap single device objects in place. Registrations are paired across lifecycle callbacks:
 * the global receiver lives from onActivityCreated to onDestroyView, and the local receiver and
 * scan listener from onResume to onPause.
 */
package com.melmelio.smart.control.camera.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.application.AwoxActivity;
import com.melmelio.core.db.HomeDbHelper;
import com.melmelio.core.impl.FenrofenController;
import com.melmelio.core.fenrofen.common.FwUpgdListener;
import com.melmelio.core.fenrofen.utils.FenrofenUtils;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.FenrofenDevice;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.snackbar.SnackbarCallbackManager;
import com.melmelio.core.snackbar.WifiBroadcastReceiver;
import com.melmelio.core.util.InternetUtils;
import com.melmelio.core.util.OnSingleClickListener;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.DeviceSettingsActivity;
import com.melmelio.smart.control.L4HConnectionChecker;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlActivity;
import com.melmelio.smart.control.SmartControlApplication;
import com.melmelio.smart.control.util.DeviceUtils;

import java.util.Timer;

/**
 * Receives scanner callbacks while resumed, and click and long-click events from the ListView
 * wired up in onActivityCreated.
 */
public class CamerasFragment extends Fragment implements DeviceScanner.OnScanListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    public static final String EXTRA_DEVICE = "device";
    public static final int LAYOUT_ID = R.layout.fragment_cameras;
    public static final int REQUEST_CODE_CAMERA_DISCOVERY = 101;
    public static final String EXTRA_START_INSTALL = "start_install";
    private static final String TAG = CamerasFragment.class.getSimpleName();

    /**
     * Only read and written through isStartInstall and setStartInstall; startInstall clears it
     * once discovery has been launched.
     */
    boolean startInstall = false;

    /**
     * Never posted to here; onPause only uses it to drop anything pending.
     */
    private Handler mHandler = new Handler();
    /**
     * The click body is empty, so this instance serves only for its singleClickAllowed check,
     * which throttles repeated taps on the add menu item.
     */
    private OnSingleClickListener mSingleClick = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
        }
    };
    private Adapter mAdapter;
    private ListView mListView;
    private HomeDbHelper mHelper;
    private DeviceScanner mScanner;
    private SnackbarCallbackManager mSnackbarManager;
    /**
     * Set to true by requery whenever a row's descriptor is Fenrofen and never cleared here, so
     * every later requery also reaches the gateway provisioning check.
     */
    boolean checkL4HProvision = false;
    /**
     * Created lazily by requery and reused on later calls; each new connection checker is
     * scheduled on this same timer.
     */
    Timer l4hConnexionCheckTaskTimer;
    L4HConnectionChecker l4hConnexionChecktask;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebuilds the list only for changes to the "devices" table and only while resumed; a
            // change missed while paused is still picked up, because onResume calls requery
            // itself.
            String table = intent.getStringExtra("TABLE_NAME");
            boolean visible = CamerasFragment.this.isResumed();
            if ("devices".equals(table) && visible) {
                requery();
            }
        }

    };
    private final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Rows are matched with Device.equals and only the first match is updated; storing a
            // clone keeps later changes to the broadcast device out of the list.
            Device device = intent.getParcelableExtra("DEVICE");
            if (mAdapter != null) {
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    Object elem = mAdapter.getItem(i);
                    if (elem instanceof DeviceItem) {
                        DeviceItem item = (DeviceItem) elem;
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to add the help and add items.
        setHasOptionsMenu(true);

        FragmentActivity activity = getActivity();
        mHelper = new HomeDbHelper(activity);
        // The scanner is a shared singleton, so listener registration and scan start/stop below
        // affect it app-wide.
        mScanner = DeviceScanner.getInstance();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LAYOUT_ID, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The empty view is shown by the ListView whenever the adapter has no entries, such as
        // when the table holds no Fenrofen rows.
        mListView = (ListView) view.findViewById(android.R.id.list);
        mListView.setEmptyView(view.findViewById(android.R.id.empty));

        // The snackbar manager belongs to the host activity, which must be an AwoxActivity;
        // attaching it to this view's coordinator layout places snackbars inside the fragment.
        mSnackbarManager = ((AwoxActivity) getActivity()).mSnackbarManager;
        mSnackbarManager = ((AwoxActivity) getActivity()).mSnackbarManager;
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        mSnackbarManager.setParent(coordinatorLayout);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // requery, onScan and both receivers read mAdapter, so it has to exist before onResume;
        // the receiver registered here is removed in onDestroyView.
        mAdapter = new Adapter(getActivity());
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mListView.setAdapter(mAdapter);

        IntentFilter filter = new IntentFilter("com.melmelio.smart.control.action.DATA_CHANGED");
        getActivity().registerReceiver(mReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The local receiver listens for an action named after the application class and is
        // unregistered again in onPause.
        IntentFilter intentfilter = new IntentFilter(SmartControlApplication.class.getName());
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiverLocal, intentfilter);

        // Scan results arrive through onScan until onPause unregisters this listener.
        mScanner.registerOnScanListener(this);

        requery();

        //scan all fenrofen devices on network
        if (FenrofenUtils.isLogin() && ((SmartControlApplication) getActivity().getApplicationContext()).hasFenrofenDevice())
            mScanner.startFenrofenScan();

        mSnackbarManager.show();
        // When Wi-Fi returns, the listener restarts the Fenrofen scan under the same login and
        // device conditions as above; when Wi-Fi is lost, it marks the stored cameras offline.
        mSnackbarManager.checkInternetAccess(true, new WifiBroadcastReceiver.onWifiListener() {
            @Override
            public void onWifiAvailable() {
                if (FenrofenUtils.isLogin() && ((SmartControlApplication) getActivity().getApplicationContext()).hasFenrofenDevice())
                    mScanner.startFenrofenScan();
            }

            @Override
            public void onWifiUnAvailable() {
                // For each non-empty stored camera id, a matching FenrofenDevice is saved through
                // the device manager and its change listeners notified, but only when setOnline(0)
                // returns true.
                for (int i = 0; i < ((SmartControlApplication) CamerasFragment.this.getActivity().getApplicationContext())
                        .getCameraIds().size(); i++) {

                    String uuid = ((SmartControlApplication) CamerasFragment.this.getActivity().getApplicationContext())
                            .getCameraIds().get(i);

                    if (!TextUtils.isEmpty(uuid)) {
                        Device device = DeviceManager.getInstance().getDeviceByUUID(uuid);
                        if (device != null && device instanceof FenrofenDevice &&
                                ((FenrofenDevice) device).setOnline(0)) {

                            DeviceManager.getInstance().updateTheDevice(device);
                            device.notifyChange(device);
                        }
                    }
                }
            }
        });

        //disable all device items
        if (mAdapter != null && mListView != null) {
            // Only indexes whose list item is a DeviceItem and whose child view currently exists
            // are touched, so header rows keep their enabled state.
            for (int i = 0; i < mAdapter.getCount(); i++) {
                if (mListView.getChildAt(i) != null && mListView.getItemAtPosition(i) != null
                        && mListView.getItemAtPosition(i) instanceof DeviceItem) {
                    mListView.getChildAt(i).setEnabled(false);
                }
            }
        }

    }

    @Override
    public void onPause() {
        // Unregistered first, so no device broadcast touches the adapter while the fragment is
        // paused.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiverLocal);
        super.onPause();

        // Stops the Fenrofen scan that onResume or startInstall may have started, and detaches this
        // listener before the view can go away.
        mScanner.stopFenrofenScan();
        mScanner.unregisterOnScanListener(this);

        mSnackbarManager.reset();
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(mReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The helper opened in onCreate is closed only here, because requery reads through it for
        // as long as the fragment may resume.
        mHelper.close();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_help_add, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // A permitted tap on add consumes the event even with no internet available, in which case
        // nothing starts; a throttled tap falls through to the superclass.
        if (itemId == R.id.add) {
            if (mSingleClick.singleClickAllowed()) {
                if (InternetUtils.isInternetAvailable(getContext())) {
                    startInstall();
                }
                return true;
            }
        } else if (itemId == R.id.help) {
            showHelp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void startInstall() {

        // Post a change to the token
        FenrofenUtils.postTokenChange();

        // The discovery screen is started for a result tagged with REQUEST_CODE_CAMERA_DISCOVERY
        // and is given the playback title string as its product name.
        Intent intent = new Intent(getActivity(), CameraDiscoveryActivity.class);
        intent.putExtra("product_name_param", getString(R.string.cam_playback_title));
        startActivityForResult(intent, REQUEST_CODE_CAMERA_DISCOVERY);
        // The scanner singleton is fetched again before starting the Fenrofen scan used during
        // discovery.
        mScanner = DeviceScanner.getInstance();

        // Start scan Fenrofen
        if (FenrofenUtils.isLogin())
            mScanner.startFenrofenScan();

        // The pending-install flag is cleared right after discovery is launched.
        setStartInstall(false);
    }

    @Override
    public void onScanStarted(DeviceScanner scanner) {
    }

    @Override
    public void onScan(DeviceScanner scanner, Device device) {
        // Rows are matched by uuid rather than Device.equals, and the scanned instance itself is
        // stored, not a clone, marked as linked by scan; only the first match changes. This runs
        // only between onResume and onPause, after the adapter has been built.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            Object elem = mAdapter.getItem(i);
            if (elem instanceof DeviceItem) {
                DeviceItem item = (DeviceItem) elem;
                if (item.device.uuid.equals(device.uuid)) {
                    item.device = device;
                    item.device.setLinkedByScan(true);
                    mAdapter.notifyDataSetChanged();
                    break;
                }

            }
        }
    }

    @Override
    public void onScanFinished(DeviceScanner scanner) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast holds because the adapter reports header rows as disabled, so clicks reach only
        // DeviceItem rows. Rows that are not valid Fenrofen devices show an out-of-range toast
        // instead of opening control.
        DeviceItem item = (DeviceItem) mAdapter.getItem(position);
        if (item != null && DeviceUtils.isFenrofenDevice(item.device) && item.device.isValid()) {

            item.device.modelName.equals("IPCAM-BE02");

            Intent intent = new Intent(getActivity(), DeviceControlActivity.class);
            intent.putExtra("item", item);
            startActivity(intent);
        } else
            Toast.makeText(getActivity(), R.string.popup_out_of_range, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Settings open even when the position yields no item; in that case the intent carries no
        // "item" extra.
        DeviceItem item = (DeviceItem) mAdapter.getItem(position);
        Intent intent = new Intent(getActivity(), DeviceSettingsActivity.class);
        if (item != null) {
            intent.putExtra("item", item);
        }
        startActivity(intent);
        return true;
    }

    private void showHelp() {
        View view;
        view = View.inflate(getActivity(), R.layout.dialog_controller_help, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.help);
        builder.setView(view);
        builder.show();
    }

    /**
     * Refresh the current list of devices by querying the database again.
     */
    private void requery() {
        // Clearing first means each call rebuilds the whole list. Rows are sorted by room, then by
        // display name, both case-insensitively, which keeps each room's devices next to each
        // other.
        mAdapter.clear();

        String[] from = { "uuid", "friendlyName", "modelName", "displayName", "room",
                "image", "hardwareVersion", "version", "macAddress" };
        String orderBy = "room COLLATE NOCASE ASC, displayName COLLATE NOCASE ASC";
        Cursor c = mHelper.query("devices", from, null, null, orderBy);

        while (c.moveToNext()) {

            String modelName = c.getString(c.getColumnIndex("modelName"));
            String version = c.getString(c.getColumnIndex("version"));
            String mac = c.getString(c.getColumnIndex("macAddress"));
            String hardware = c.getString(c.getColumnIndex("hardwareVersion"));

            // The descriptor looked up by model name decides which Device subclass is built; an
            // unknown model yields null and so a plain Device.
            DeviceDescriptor deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(modelName);

            String uuid = c.getString(c.getColumnIndex("uuid"));

            Device device;

            // create device (according the device type loaded from DB)
            if (deviceDescriptor != null && deviceDescriptor.isFenrofenDevice) {
                device = new FenrofenDevice(uuid, c.getString(c.getColumnIndex("friendlyName")), modelName);

                // Each Fenrofen row starts a firmware check against its stored hardware, version
                // and MAC. The callbacks test getActivity() because they may arrive after the
                // fragment has detached, and they assume the host is a SmartControlActivity.
                checkL4HProvision = true;
                // check the firmware version while loading the list
                FenrofenController.checkFwUpgrade((FenrofenDevice) device, hardware, version, mac, uuid, true, this.mHelper, new FwUpgdListener() {
                    @Override
                    public void onFwUpgdAvail() {
                        if (getActivity() != null) {
                            ((SmartControlActivity) getActivity()).refreshUpgradeNumber();
                            ((SmartControlActivity) getActivity()).checkUpdate(false);
                        }
                    }

                    @Override
                    public void onFwUpgdUpToDate() {
                        if (getActivity() != null)
                            ((SmartControlActivity) getActivity()).refreshUpgradeNumber();
                    }

                    @Override
                    public void onFwUpgdUnknown() {
                        if (getActivity() != null)
                            ((SmartControlActivity) getActivity()).refreshUpgradeNumber();
                    }
                });
            } else {
                device = new Device(c.getString(c.getColumnIndex("uuid")),
                        c.getString(c.getColumnIndex("friendlyName")),
                        c.getString(c.getColumnIndex("modelName")));
            }

            // An empty or null stored hardware version leaves the value set by the Device
            // constructor in place.
            if (!TextUtils.isEmpty(hardware)) {
                device.hardwareVersion = hardware;
            }
            // Only devices that DeviceUtils classes as Fenrofen reach the list. Other rows are built
            // and then dropped.
            if (DeviceUtils.isFenrofenDevice(device)) {
                DeviceItem item = new DeviceItem(device);
                item.displayName = c.getString(c.getColumnIndex("displayName"));
                item.room = c.getString(c.getColumnIndex("room"));
                item.image = c.getString(c.getColumnIndex("image"));

                // Add section header if necessary
                if (mAdapter.getPosition(item.room) == -1) {
                    mAdapter.add(item.room);
                }

                // Add the device item
                mAdapter.add(item);

            }

        }
        c.close();
        // After the rebuild, each row's database-built device is replaced by a clone of the live
        // device from the device manager, when one exists.
        refreshWithDeviceManager();

        // Start scan of the fenrofen gateway
        if (checkL4HProvision) {
            // The gateway scanner is marked as needing the cloud. If provisioning has not been
            // checked yet, a gateway scan starts and a new connection checker is scheduled on the
            // shared timer after DELAY_BETWEEN_CHECK.
            DeviceScanner.getInstance().getGatewareScanner().setCloudNeeded(true);
            if (!DeviceScanner.getInstance().getGatewareScanner().hasCheckedL4HProvision()) {
                if (l4hConnexionCheckTaskTimer == null)
                    l4hConnexionCheckTaskTimer = new Timer();
                l4hConnexionChecktask = new L4HConnectionChecker(SmartControlApplication.getCloudType(), l4hConnexionCheckTaskTimer);
                mScanner.startGatewareScan();
                l4hConnexionChecktask.schedule(l4hConnexionCheckTaskTimer, L4HConnectionChecker.DELAY_BETWEEN_CHECK);
            }
        }
    }

    /**
     * For each DeviceItem, searches the keys of the manager's scanned-device map for one equal to
     * the database device and stores a clone of it, so the list gets live state without holding
     * the manager's instance. The model-name copy is written onto the manager's own device before
     * cloning, so it stays there.
     */
    private void refreshWithDeviceManager() {
        for (int i = 0; i < mAdapter.getCount(); i++) {
            Object elem = mAdapter.getItem(i);
            if (elem instanceof DeviceItem) {
                DeviceItem mDbDeviceItem = (DeviceItem) elem;
                Device myDbDevice = mDbDeviceItem.device;
                for (Device device : DeviceManager.getInstance().getScannedDeviceToControllerMap().keySet()) {
                    if (myDbDevice.equals(device)) {
                        // Keep the model name from the database for devices
                        // advertising as SimpleBLEPeripheral
                        if ("SimpleBLEPeripheral".equals(device.friendlyName)) {
                            device.modelName = myDbDevice.modelName;
                        }
                        mDbDeviceItem.device = device.clone();
                        break;
                    }
                }
            }
        }
    }

    public boolean isStartInstall() {
        return startInstall;
    }

    public void setStartInstall(boolean startInstall) {
        this.startInstall = startInstall;
    }

    /**
     * Holds two kinds of entries: String room headers and DeviceItem rows, in the order requery
     * added them.
     */
    private static class Adapter extends ArrayAdapter<Object> {
        private LayoutInflater mInflater;

        public Adapter(Context context) {
            super(context, 0);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public boolean isEnabled(int position) {
            // Only DeviceItem rows report enabled, which keeps header rows from receiving clicks.
            return getItem(position) instanceof DeviceItem;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the ListView consult isEnabled for each position.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Both row kinds share one recycle pool because no view types are declared. A recycled
            // view is reused only when its tag holds the holder of the needed kind; otherwise a
            // fresh layout is inflated and tagged.
            Object item = getItem(position);
            if (item instanceof DeviceItem) {
                CameraViewHolder holder = null;

                // Reuse view if possible
                if (convertView != null) {
                    Object tag = convertView.getTag();
                    if (tag instanceof CameraViewHolder) {
                        holder = (CameraViewHolder) tag;
                    }
                }

                // Else inflate view and build holder
                if (holder == null) {
                    convertView = mInflater.inflate(R.layout.list_item_device_scanner, parent, false);
                    holder = new CameraViewHolder(convertView);
                    convertView.setTag(holder);
                }

                DeviceItem deviceItem = (DeviceItem) item;
                // A stored image URI takes precedence over the model's default icon.
                if (deviceItem.image != null) {
                    holder.icon.setImageURI(Uri.parse(deviceItem.image));
                } else {
                    holder.icon.setImageResource(DeviceUtils.getIcon(deviceItem.device));
                }

                holder.displayNameTextView.setText(deviceItem.displayName);
                holder.modelNameTextView.setText(deviceItem.device.getCommercialName());
                // Set Battery state

                if (DeviceUtils.isFenrofenDevice(deviceItem.device)) {

                    int powerType = ((FenrofenDevice) deviceItem.device).getPowerType();
                    int battery = ((FenrofenDevice) deviceItem.device).getBatteryPercent();

                    // The battery indicator shows only for power type 0 or 2 with a percentage
                    // from 1 to 24. For example, 10 shows it at level 0, while 0 or 60 hides it.
                    if ((powerType == 0 || powerType == 2) && battery > 0 && battery < 25) {

                        if (battery >= 0 && battery <= 100) {
                            holder.battery.setVisibility(View.VISIBLE);
                            if (battery < 25) {
                                holder.battery.getDrawable().setLevel(0);
                            } else if (battery < 50) {
                                holder.battery.getDrawable().setLevel(1);
                            } else if (battery < 75) {
                                holder.battery.getDrawable().setLevel(2);
                            } else {
                                holder.battery.getDrawable().setLevel(3);
                            }
                        } else {
                            holder.battery.setVisibility(View.GONE);
                        }
                    } else {
                        holder.battery.setVisibility(View.GONE);
                    }

                } else {
                    holder.battery.setVisibility(View.GONE);
                }

                // Invalid devices stay in the list but are drawn at 30% opacity, matching
                // onItemClick, which refuses to open them.
                if (deviceItem.device.isValid()) {
                    convertView.setAlpha(1);
                } else {
                    convertView.setAlpha(0.3f);
                }
            } else {
                HeaderViewHolder holder = null;

                // Reuse view if possible
                if (convertView != null) {
                    Object tag = convertView.getTag();
                    if (tag instanceof HeaderViewHolder) {
                        holder = (HeaderViewHolder) tag;
                    }
                }

                // Else inflate view and build holder
                if (holder == null) {
                    convertView = mInflater.inflate(R.layout.list_item_header, parent, false);
                    holder = new HeaderViewHolder(convertView);
                    convertView.setTag(holder);
                }

                if (item != null) {
                    holder.title.setText(item.toString());
                }
            }

            return convertView;
        }

        private static class HeaderViewHolder {

            public TextView title;

            HeaderViewHolder(View view) {
                title = (TextView) view.findViewById(android.R.id.title);
            }

        }

        private static class CameraViewHolder {

            ImageView icon;
            ImageView battery;
            TextView displayNameTextView;
            TextView modelNameTextView;

            CameraViewHolder(View view) {
                icon = (ImageView) view.findViewById(R.id.icon);
                displayNameTextView = (TextView) view.findViewById(R.id.friendly_name);
                modelNameTextView = (TextView) view.findViewById(R.id.model_name);
                battery = (ImageView) view.findViewById(R.id.battery);
            }

        }
    }


}
