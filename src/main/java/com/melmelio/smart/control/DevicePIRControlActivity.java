/*
 * Shows a PIR control screen for the device passed in the intent, keeping its controller connected
 * while the activity is in the foreground. onResume registers this activity as listener, then
 * connects or reads the PIR settings at once. onConnected reads them after connecting and also
 * reads and subscribes to power and battery values the device lists. Every controller callback is
 * forwarded to the PIRControlFragment in the frame layout. A disconnect that leaves the controller
 * idle closes the screen, and onPause unregisters and disconnects.
 */
package com.melmelio.smart.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.pir.PIRControlFragment;

import java.util.ArrayList;

public class DevicePIRControlActivity extends DeviceListenerActivity {

    /**
     * Returned by onRegisterScanner; it holds no entries.
     */
    private static final String[] SCANNERS = new String[] { };

    public static final String EXTRA_DEVICE = "device";
    public static final int LAYOUT_ID = R.layout.activity_pir_control;

    private final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }

    };

    private DeviceController deviceController;
    private Device device;

    private PIRControlFragment fragment;

    @Override
    protected void onCreate(
            final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        device = getIntent().getParcelableExtra(EXTRA_DEVICE);
        // Looked up once and used for the whole life of the activity; onResume and onPause expect
        // it to be non-null.
        deviceController = DeviceManager.getInstance().getController(device, false);

        // After recreation the fragment manager restores the fragment, so a new one is added only
        // when the frame is empty; adding unconditionally would stack a second one.
        fragment = (PIRControlFragment) getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        if (fragment == null) {
            fragment = new PIRControlFragment();
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.frameLayout, fragment);
            transaction.commit();
        }

        setupActionBar(getSupportActionBar());
    }

    private void setupActionBar(ActionBar actionBar) {

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.eglo_pir);
    }

    @Override
    protected void onResume() {
        super.onResume();

        /*
        LOCAL
         */
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal,
            new IntentFilter(SmartControlApplication.class.getName()));

        // Registered before connect() so the onConnected callback reaches this activity.
        deviceController.registerDeviceListener(this);
        if (!deviceController.isConnected()) {
            deviceController.connect();
            // PROGRESS_MESSAGE is followed by SUCCEED_MESSAGE in onConnected, or in onPause if the
            // connection never completes.
            notify(this, "PROGRESS_MESSAGE");
        }
        else {
            // Already connected, so the settings are read here rather than in onConnected.
            deviceController.read("pir_settings");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        /*
        LOCAL
         */
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverLocal);

        // finish progress if pause
        notify(this, "SUCCEED_MESSAGE");

        deviceController.unregisterDeviceListener(this);
        deviceController.disconnect();
    }

    @Override
    protected void setContentView() {
        setContentView(LAYOUT_ID);
    }

    @Override
    public String[] onRegisterScanner() {
        return SCANNERS;
    }

    public Device getDevice() {
        return device;
    }

    public DeviceController getDeviceController() {
        return deviceController;
    }

    @Override
    public void onConnected(final DeviceController controller) {
        // The fragment is told of the connection after the PIR settings read is requested.
        controller.read("pir_settings");
        fragment.onConnected(controller);
        notify(this, "SUCCEED_MESSAGE");
        final ArrayList<String> properties = controller.getDevice().getProperties();
        // Each optional property is read and subscribed only if the device's property list
        // contains it.
        if (properties.contains("power_state")) {
            controller.read("power_state");
            controller.subscribe("power_state");
        }
        if (properties.contains("battery_level")) {
            controller.read("battery_level");
            controller.subscribe("battery_level");
        }
    }

    @Override
    public void onDisconnected(final DeviceController controller, final int... status) {
        fragment.onDisconnected(controller);
        // Closes only when the controller is neither connected nor connecting, so a reconnect
        // already under way keeps the screen open.
        if (!deviceController.isConnected() && !deviceController.isConnecting()) {
            Toast.makeText(this,
                R.string.popup_connection_interrupted, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onWrite(final DeviceController controller, final String propertyId, final Object... value) {
        fragment.onWrite(controller, propertyId, value);
    }

    @Override
    public void onRead(final DeviceController controller, final String propertyId, final Object... value) {
        fragment.onRead(controller, propertyId, value);
    }

    @Override
    public void onChange(final DeviceController controller, final String propertyId, final Object... value) {
        fragment.onChange(controller, propertyId, value);

        // The options menu is rebuilt only for battery_level changes.
        if ("battery_level".equals(propertyId)) {
            supportInvalidateOptionsMenu();
        }
    }

    private void write(final String propertyId, final Object... value) {
        deviceController.write(propertyId, value);
    }

    @Override
    public void onMtuChanged(int mtu, int status) {

    }

}
