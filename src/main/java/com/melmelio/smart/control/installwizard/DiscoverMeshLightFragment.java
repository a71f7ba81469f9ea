/*
 * Lists nearby devices that advertise under the name derived from the wizard's remote control and
 * have no row in the local devices table, so the user can open an install wizard for each one.
 * onResume registers the fragment with the DeviceScanner and restarts the BLE scan, onScan filters
 * each result against the database and the adapter, and onPause unregisters. A five-second timer
 * runs when the wizard enters this step or the user returns from a light's wizard. If nothing was
 * found by then, it shows the empty-state hints and re-enables the activity's Next button. The
 * static flag isLightDiscoveredWithRCU is set from outside through setIsLightDiscoveredWithRCU.
 */
package com.melmelio.smart.control.installwizard;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.BuildConfig;
import com.melmelio.smart.control.DeviceWizardActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.util.DeviceUtils;

import java.util.Timer;
import java.util.TimerTask;

public class DiscoverMeshLightFragment extends Fragment implements DeviceScanner.OnScanListener, AdapterView.OnItemClickListener {

    public static int LAYOUT_ID = R.layout.activity_device_mesh_discovery;
    /**
     * In milliseconds. It is passed to Timer.schedule as the delay, so the empty check runs 5000
     * ms, five seconds, after startScanTimer.
     */
    public static final int MIN_SCAN_DURATION = 5000;
    /**
     * Static, so its value outlives any single fragment instance. onViewCreated resets it to
     * false, and onResume passes a true value on to the activity.
     */
    private static boolean isLightDiscoveredWithRCU;

    @BindView(R.id.no_device_found)
    TextView no_device_found;

    @BindView(R.id.next_step_info)
    TextView next_step_info;

    @BindView(R.id.progress_spinner)
    ProgressBar progress_spinner;

    /**
     * Holds only devices that passed onScan's filters. It is cleared on every onResume, so the
     * list is rebuilt from fresh scan results.
     */
    private Adapter mAdapter;
    private DeviceScanner mScanner;
    private DatabaseHelper mHelper;
    private DeviceWizardActivity mDeviceWizardActivity;

    // set once a light has been opened, so the scan timer is restarted when the user comes back
    private boolean restartScanTimer = false;

    /**
     * A single timer reference: startScanTimer cancels the previous timer before scheduling a new
     * one, and onDestroy cancels and drops it.
     */
    private Timer mScanTimer;

    /**
     * The hosting activity's Next button, which this fragment enables and disables.
     */
    private Button mNext;

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached for the scan callback, the timer task and the list handlers. The cast requires a
        // DeviceWizardActivity host.
        mDeviceWizardActivity = (DeviceWizardActivity) getActivity();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The wizard's own device; onScan checks it as the remote, and onItemClick passes it as
        // EXTRA_REMOTE_DEVICE.
        Device device = ((DeviceWizardActivity) getActivity()).getDevice();

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setVisibility(View.VISIBLE);
        title.setText(getString(R.string.wizard_rcu_import_lights, DeviceUtils.getCommercialName(device)));

        mAdapter = new Adapter(mDeviceWizardActivity);
        mScanner = DeviceScanner.getInstance();
        mHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setVisibility(View.GONE);

        // While the adapter has no items, the ListView shows the android.R.id.empty view in place
        // of the list.
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        listView.setEmptyView(view.findViewById(android.R.id.empty));
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        // In debug builds a long press toasts the device's hardware address. For mesh devices the
        // friendly name follows on a second line, and the text null appears when the position has
        // no device.
        if (BuildConfig.DEBUG_MODE) {
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, final View view, final int i, final long l) {
                    final Device device = mAdapter.getItem(i);

                    Toast.makeText(mDeviceWizardActivity, device != null ? device.hardwareAddress + (DeviceUtils.isMeshDevice(device) ? "\n" + device.friendlyName : "") : "null", Toast.LENGTH_SHORT).show();

                    return true;
                }
            });
        }

        mNext = mDeviceWizardActivity.findViewById(R.id.next);
        // Reset on every view creation. The empty text only changes to the no-more-lights message
        // after setIsLightDiscoveredWithRCU(true) is called again.
        isLightDiscoveredWithRCU = false;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(LAYOUT_ID, container, false);

        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing first means a light that has since been stored in the devices table does not
        // come back, because onScan skips devices that have a row there.
        mAdapter.clear();

        no_device_found.setGravity(Gravity.CENTER);
        next_step_info.setGravity(Gravity.CENTER);
        mScanner.registerOnScanListener(this);
        // A true flag switches the empty text to the no-more-lights message and is passed on to
        // the activity.
        if (isLightDiscoveredWithRCU) {
            no_device_found.setText(getResources().getString(R.string.wizard_no_more_discovered_mesh_bulb));
            ((DeviceWizardActivity) getActivity()).setIsLightDiscoveredWithRCU(isLightDiscoveredWithRCU);
        } else {
            no_device_found.setText(getResources().getString(R.string.wizard_no_discovered_mesh_bulb));
        }
        next_step_info.setText(getResources().getString(R.string.wizard_next_step));
        // The Next button and the timer are touched only when this step is the activity's current
        // fragment.
        if (mDeviceWizardActivity.getCurrentFragment() instanceof DiscoverMeshLightFragment) {
            refreshNextButton();
            // onItemClick sets restartScanTimer. On return from a light's wizard, Next is disabled
            // and a new five-second wait starts before the empty check can enable it again.
            if (restartScanTimer) {
                mNext.setEnabled(false);
                startScanTimer();
            }
        }
        // The listener was registered above, so results from this restarted scan reach onScan.
        mScanner.restartBLEScan();
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here on, scan results no longer reach onScan, so the adapter stops growing while
        // the fragment is paused.
        mScanner.unregisterOnScanListener(this);


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHelper != null) mHelper.close();
        // Cancelling keeps a pending empty check from running after the fragment is destroyed.
        if (mScanTimer != null) {
            mScanTimer.cancel();
            mScanTimer = null;
        }

    }

    @Override
    public void onScanStarted( DeviceScanner scanner) {
    }

    @Override
    public void onScan(DeviceScanner scanner, final Device device) {
        // Looks up the scanned uuid in the devices table. The selection and its arguments come
        // from two SelectionBuilders with the same where clause.
        Cursor c = mHelper.query("devices", new String[0],
                new SelectionBuilder().where("uuid LIKE ?", device.uuid).getSelection(),
                new SelectionBuilder().where("uuid LIKE ?", device.uuid).getSelectionArgs(), null);

        // A device is added only if all of these hold: it has no database row, it is not already
        // in the adapter, it is not a switch itself, the wizard's device is a switch, its
        // friendlyName equals the controller's advertise name, and its scanRecord is non-null.
        if (c.getCount() == 0) {
            if (mAdapter.getPosition(device) == -1 && !DeviceUtils.isSwitch(device)) {
                Device remoteDevice = mDeviceWizardActivity.getDevice();
                if (DeviceUtils.isSwitch(remoteDevice)) {
                    String mainRCUName = DeviceUtils.getAdvertiseNameForController(remoteDevice);
                        if (device.friendlyName.equals(mainRCUName) && device.scanRecord != null) {
                            mAdapter.add(device.clone());
                            // With one item now listed, refreshNextButton disables Next, but only
                            // if this step is current.
                            if (mDeviceWizardActivity.getCurrentFragment() instanceof DiscoverMeshLightFragment) {
                                refreshNextButton();
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                }
            }
        }

        // The cursor is closed on every path, including the ones that add nothing.
        c.close();
    }

    @Override
    public void onScanFinished( DeviceScanner scanner) {
    }

    @Override
    // opens the install wizard for the selected light, passing the remote control along
    public void onItemClick(AdapterView<?> parent,  View view, int position, long id) {
        // A new DeviceWizardActivity opens with the chosen light as the device extra and this
        // wizard's device as the remote.
        final Device device = mAdapter.getItem(position);

        Intent viewNewRCUMeshIntent = new Intent(mDeviceWizardActivity, DeviceWizardActivity.class);
        viewNewRCUMeshIntent.putExtra("device", device);
        viewNewRCUMeshIntent.putExtra(DeviceWizardActivity.EXTRA_REMOTE_DEVICE, mDeviceWizardActivity.getDevice());
        // Set before the activity starts, so the onResume that runs on return restarts the scan
        // timer.
        restartScanTimer = true;
        startActivity(viewNewRCUMeshIntent);
    }

    private void refreshNextButton() {
        // disables the next button while at least one light is listed
        if (mNext != null) {
            // For example, with two listed lights Next is disabled, and with none it is enabled. A
            // null adapter counts as empty.
            if ((mAdapter != null) && (!mAdapter.isEmpty())) {
                mNext.setEnabled(false);
            } else {
                mNext.setEnabled(true);
            }
        } else {
            Log.e(this.getClass().getName(), "refreshNextButton() mNext button is null");
        }

    }

    /**
     * Called when the wizard moves to this step. It disables Next if lights are already listed,
     * then starts the five-second check. mNext and the bound views must already be set, so it has
     * to run after onViewCreated.
     */
    public void movedToFragment() {
        if ((mAdapter != null) && (!mAdapter.isEmpty())) {
            mNext.setEnabled(false);
        }
        startScanTimer();
    }

    private void startScanTimer() {
        // wait for 5 seconds and check if there is at least one discovered light
        next_step_info.setVisibility(View.GONE);
        no_device_found.setVisibility(View.GONE);
        progress_spinner.setVisibility(View.VISIBLE);
        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Timer runs its task on a background thread, so the view changes are posted to
                // the UI thread through the activity.
                if (mDeviceWizardActivity != null) {
                    mDeviceWizardActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only an empty list changes the views. If lights were found, the
                            // spinner stays visible and Next keeps the state refreshNextButton
                            // gave it.
                            if (mAdapter.isEmpty()) {
                                next_step_info.setVisibility(View.VISIBLE);
                                no_device_found.setVisibility(View.VISIBLE);
                                progress_spinner.setVisibility(View.GONE);
                                mNext.setEnabled(true);
                            }
                        }
                    });
                } else {
                    Log.e(this.getClass().getName(), "startScanTimer().timerTask.run() mDeviceWizardActivity is null");
                }
            }
        };
        // Cancelling the old timer keeps at most one check pending, so a repeated call restarts
        // the five seconds instead of stacking checks.
        if (mScanTimer != null) {
            mScanTimer.cancel();
        }
        mScanTimer = new Timer();
        mScanTimer.schedule(timerTask, MIN_SCAN_DURATION);
    }


    /**
     * A static setter, so it affects every instance. The value is read on the next onResume unless
     * onViewCreated has reset it first.
     */
    public static void setIsLightDiscoveredWithRCU(boolean isLightDiscoveredWithRCU) {
        DiscoverMeshLightFragment.isLightDiscoveredWithRCU = isLightDiscoveredWithRCU;
    }

    /**
     * Builds its rows itself in getView, so the resource id 0 given to the ArrayAdapter
     * constructor is never inflated.
     */
    private static class Adapter extends ArrayAdapter<Device> {

        private LayoutInflater mInflater;

        public Adapter(Context context) {
            super(context, 0);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // A new row stores its ViewHolder in the tag. A recycled row takes the holder back and
            // skips the findViewById calls.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_device_scanner, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Device device = getItem(position);

            viewHolder.icon.setImageResource(DeviceUtils.getIcon(device));
            viewHolder.friendlyNameTV.setText(DeviceUtils.getFriendlyName(device));
            viewHolder.modelNameTV.setText(DeviceUtils.getCommercialName(device));

            return convertView;
        }

        @Override
        public void add(final Device object) {
            // Delegates unchanged. ArrayAdapter.add notifies observers itself while notifyOnChange
            // is true, which is its default.
            super.add(object);

        }

        private static class ViewHolder {

            public ImageView icon;
            TextView friendlyNameTV;
            TextView modelNameTV;

            public ViewHolder(View convertView) {
                icon = (ImageView) convertView.findViewById(R.id.icon);
                friendlyNameTV = (TextView) convertView.findViewById(R.id.friendly_name);
                modelNameTV = (TextView) convertView.findViewById(R.id.model_name);
            }
        }
    }
}
