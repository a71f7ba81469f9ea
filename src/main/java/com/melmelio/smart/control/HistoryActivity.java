/*
 * Shows the action history of one device named by the intent extras, hosting a HistoryFragment
 * that draws the list and the current-state label. onCreate sends users without a Parse session to
 * LoginActivity, and finishes when neither Wi-Fi nor mobile data is connected. If the gateware
 * manager is started and its cloud resource is ready, the history loads at once. Otherwise a
 * gateware scan starts if no manager exists, and a Timer thread checks readiness once after
 * DELAY_FOR_CLOUD_INIT. loadHistory first connects the gateware to the cloud with the session
 * token when needed, and connectingToL4HCloud stops overlapping connect attempts. While resumed, a
 * local broadcast for the same UUID replaces currentDevice, refreshes the label and reloads the
 * history after a short delay.
 */
package com.melmelio.smart.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.ButterKnife;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.GroupItem;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.smart.control.common.Log;
import com.parse.ParseUser;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class HistoryActivity extends ToolbarActivity {

    /**
     * Layout passed to setContentView(); it is public and not final, so other code can reassign it
     * before the activity is created.
     */
    public static int LAYOUT_ID = R.layout.activity_history;

    public final static String EXTRA_CURRENT_SENSOR_STATE = "current_state";

    /**
     * Empty array returned by onRegisterScanner(), so this screen names no scanners.
     */
    private final static String[] SCANNERS = new String[0];

    @Override
    protected void setContentView() {
        setContentView(LAYOUT_ID);
    }

    @Override
    public String[] onRegisterScanner() {
        return SCANNERS;
    }

    DatabaseHelper mHelper;

    /**
     * True from the start of a cloud connect request until its success or error callback; while it
     * is true, loadHistory returns without doing anything.
     */
    boolean connectingToL4HCloud = false;

    /**
     * Milliseconds the Timer waits before its single readiness check; with 3000 the check runs
     * about three seconds after onCreate.
     */
    public static int DELAY_FOR_CLOUD_INIT = 3000;
    /**
     * Milliseconds between a matching device broadcast and the history reload it triggers.
     */
    public static int DELAY_FOR_HISTORY_REFRESH = 500;

    /**
     * Read from the "device_uuid" extra; used to look up the device, to request its history and to
     * match incoming broadcasts.
     */
    String deviceUUID;
    /**
     * Read by HistoryFragment.displayCurrentState, so it must be set before that call; it comes
     * from the "device" extra, else from DeviceManager by UUID, and is later replaced by matching
     * broadcasts.
     */
    Device currentDevice;
    HistoryFragment historyFragment;
    /**
     * Kept so onPause can cancel the pending readiness check; it stays null when the gateware was
     * already ready in onCreate.
     */
    Timer gatewareInitTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ButterKnife.bind(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // With no signed-in user the activity finishes and opens the login screen with the
        // task-clearing flag.
        if (ParseUser.getCurrentUser() == null) {
            finish();
            Intent i = new Intent(this, LoginActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        } else {
            // Returning here means the fragment is never looked up and no history request is sent.
            if (!isInternetAvailable()) {
                Log.e(this.getClass().getName(), "onCreate() Cannot load history because internet is not available");
                finish();
                return;
            }

            // Looked up by id in the inflated layout and used below without a null check, so the
            // layout must contain this fragment.
            historyFragment = (HistoryFragment) getFragmentManager().findFragmentById(R.id.history_fragment);
            mHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
            deviceUUID = getIntent().getStringExtra("device_uuid");
            currentDevice = getIntent().getParcelableExtra("device");
            String deviceName = getIntent().getStringExtra("device_name");
            getSupportActionBar().setTitle(deviceName);

            // Blanks the label before any load starts.
            historyFragment.clearCurrentState();

            if (!isGatewareAndCloudReady()) {
                // A scan starts only when no gateware manager exists yet; the delayed task below
                // checks readiness again either way.
                if (DeviceScanner.getInstance().getGatewareScanner().getGatewareManager() == null) {
                    DeviceScanner.getInstance().startGatewareScan();
                }
                // Give the gateware time to reach the cloud before loading the history
                final TimerTask gatewareInitTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer's thread after the delay; if the gateware is still not
                        // ready, the activity finishes without retrying.
                        if (isGatewareAndCloudReady()) {
                            if (currentDevice == null) {
                                Device device = DeviceManager.getInstance().getDeviceByUUID(deviceUUID);
                                currentDevice = device;
                            }
                            if (currentDevice != null) {
                                loadHistory(deviceUUID);
                                historyFragment.displayCurrentState();
                            } else {
                                Log.e(HistoryActivity.this.getLocalClassName(), "Device does not belong to current user => Fallback to My Devices screen");
                                Intent myDevicesIntent = new Intent(getApplicationContext(), SmartControlActivity.class);
                                startActivity(myDevicesIntent);
                            }
                        } else {
                            Log.e(HistoryActivity.this.getLocalClassName(), "HOUSTON WE HAVE A PROBLEM => Gateware is still not ready to handle cloud action");
                            finish();
                        }
                    }
                };
                gatewareInitTimer = new Timer();
                gatewareInitTimer.schedule(gatewareInitTask, DELAY_FOR_CLOUD_INIT);
            } else {
                if (currentDevice == null) {
                    Device device = DeviceManager.getInstance().getDeviceByUUID(deviceUUID);
                    currentDevice = device;
                }
                if (currentDevice != null) {
                    loadHistory(deviceUUID);
                    historyFragment.displayCurrentState();
                } else {
                    Log.e(this.getLocalClassName(), "Device does not belong to current user => Fallback to My Devices screen");
                    Intent myDevicesIntent = new Intent(getApplicationContext(), SmartControlActivity.class);
                    startActivity(myDevicesIntent);
                }
            }
        }
    }

    /**
     * If the gateware is already connected to the cloud, the fragment fetches straight away.
     * Otherwise it connects with the user's session token and cloud type, and the fetch happens
     * only in onSuccess. On error the flag is cleared and nothing is loaded.
     */
    private void loadHistory(String deviceUUID) {
        // A call made while a connect is pending is dropped, not queued; the pending success loads
        // the UUID captured by the first call.
        if (connectingToL4HCloud)
            return;

        if (!DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().isL4HCloudConnected()) {
            String token = ParseUser.getCurrentUser().getSessionToken();
            connectingToL4HCloud = true;
            DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().handleL4HCloudConnectAction(
                    token,
                    SmartControlApplication.getCloudType(),
                    new GWListener() {

                        @Override
                        public void onSuccess(JSONObject response) {
                            // Uses the method parameter captured by the listener, which shadows
                            // the field of the same name.
                            historyFragment.loadHistory(deviceUUID);
                            connectingToL4HCloud = false;
                        }

                        @Override
                        public void onError(int resultCode, String description) {
                            // Here this is the anonymous GWListener, so the log tag is that
                            // class's name.
                            Log.e(this.getClass().getName(), "onCreate() => handleL4HCloudConnectAction() error : " + description);
                            connectingToL4HCloud = false;
                        }

                    }
            );
        } else {
            historyFragment.loadHistory(deviceUUID);
        }
    }

    /**
     * The null check comes first, so the other two calls run only on an existing manager; the
     * manager is fetched again for each condition.
     */
    private boolean isGatewareAndCloudReady() {
        return (DeviceScanner.getInstance().getGatewareScanner().getGatewareManager() != null) &&
                DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().isL4HCloudResourceReady() &&
                DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().isStarted();
    }

    @Override
    public void onResume(){
        // The receiver is registered here and removed in onPause, so broadcasts are handled only
        // while the screen is resumed; the filter action is SmartControlApplication's class name.
        super.onResume();

        // Listen for local sensor broadcasts
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiverLocal,
                new IntentFilter(SmartControlApplication.class.getName())
        );
    }

    @Override
    public void onPause() {
        // Stop listening for local sensor broadcasts
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiverLocal);

        // Cancelling stops the pending readiness check if the user leaves within the delay; a
        // cancelled Timer can't be scheduled again.
        if (gatewareInitTimer != null)
            gatewareInitTimer.cancel();

        super.onPause();
    }

    /**
     * Ignores broadcasts without a "DEVICE" extra or with another UUID.
     */
    private final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("DEVICE")) {
                final Device sensor = intent.getParcelableExtra("DEVICE");

                if (sensor.uuid.equals(deviceUUID)) {
                    // Replaced before displayCurrentState because the fragment reads this field.
                    currentDevice = sensor;
                    historyFragment.displayCurrentState();
                    final TimerTask refreshHistoryTask = new TimerTask() {
                        @Override
                        public void run() {
                            loadHistory(sensor.uuid);
                        }
                    };
                    // Each matching broadcast creates its own Timer. The reload goes through
                    // loadHistory, so it is dropped while a connect or a fragment load is in
                    // flight.
                    Timer t = new Timer();
                    t.schedule(refreshHistoryTask, DELAY_FOR_HISTORY_REFRESH);
                }
            }
        }
    };


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_rules, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Home/Up button behaves like the back button
        int id = item.getItemId();

        // The Up arrow gets the same handling as the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true only when the item has a UUID; nothing else is done with the item.
     */
    public boolean onItemClick(GroupItem item) {
        boolean handled = false;

        if (item.uuid != null) {
            handled = true;
        }
        return handled;
    }


    /**
     * True when the Wi-Fi or mobile network reports connected; a null NetworkInfo counts as not
     * connected, and other network types are not checked.
     */
    public boolean isInternetAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return (wifiInfo != null && wifiInfo.isConnected())
                || (mobileInfo != null && mobileInfo.isConnected());
    }
}
