/*
 * Runs a timed "rescue_pebble" command on one mesh device. The device must be a mesh device whose
 * friendly name equals the saved "mesh_name" and whose firmware is 1.2 or newer. onCreate takes
 * the already connected controller or a matching scanned device, and onScan can supply one later.
 * A click sets mIsRescuePebbleStarted and calls startRescuePebbleMode. That method writes the
 * command at once or connects first, and then onConnected writes it. onWrite confirms the write,
 * lets the controller go and runs a progress countdown for RESCUE_PEBBLE_DURATION seconds. The
 * flag ties these steps together: it is raised on click and lowered once the command is under way,
 * on failure, on timeout or when the countdown ends.
 */
package com.melmelio.smart.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.Mesh;
import com.melmelio.core.util.MeshUtils;
import com.melmelio.smart.control.util.DeviceUtils;

public class RescuePebbleActivity extends ToolbarActivity implements View.OnClickListener, DeviceScanner.OnScanListener,
        DeviceController.DeviceListener {

    /**
     * Sent to the device with the command and used for the countdown length, so 15 gives a 15 000
     * ms timer.
     */
    private static final int RESCUE_PEBBLE_DURATION = 15;

    private Button mStartRescuePebble;
    private ProgressBar mProgressBar;
    private TextView mHelp;
    private LinearLayout mLayoutButton;
    private TextView mError;
    private DeviceController mDeviceController;
    private DeviceScanner mScanner;
    /**
     * True from a click until startRescuePebbleMode takes a controller. While it stays true, a
     * device found by onScan starts the command at once, and the 10 s click timeout can still
     * fire.
     */
    private boolean mIsRescuePebbleStarted;
    private CountDownTimer mCountDownTimer;

    /**
     * Puts one prebuilt view into the RecyclerView as its only row, so the inflated header content
     * lives inside the list.
     */
    public static class ViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private View mView;

        ViewAdapter(View view) {
            mView = view;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new RecyclerView.ViewHolder(mView) {
            };
        }

        @Override
        public int getItemCount() {
            // A fixed count of 1 means onCreateViewHolder is only asked for a holder for the
            // single wrapped view.
            return 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_rescue_pebble);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView list = findViewById(android.R.id.list);
        View content = LayoutInflater.from(this).inflate(R.layout.activity_rescue_pebble_header, list, false);
        ViewAdapter adapter = new ViewAdapter(content);
        list.setAdapter(adapter);
        mStartRescuePebble = content.findViewById(R.id.start_rescue_pebble);
        mStartRescuePebble.setOnClickListener(this);
        mProgressBar = content.findViewById(R.id.progress_bar);
        mLayoutButton = content.findViewById(R.id.layout_button);
        mError = content.findViewById(R.id.error);
        mHelp = content.findViewById(R.id.help);
        ImageView cover = findViewById(R.id.cover);
        cover.setImageResource(R.drawable.cover_rescue_pebble);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // With no mesh devices the scanner is never registered, so the button stays hidden and
        // only the error text shows.
        if (MeshUtils.getMeshDevicesCount(this, false) == 0) {
            mLayoutButton.setVisibility(View.GONE);
            mError.setText(getString(R.string.rescue_pebble_no_mesh_device));
            mError.setVisibility(View.VISIBLE);
        } else {
            mScanner = DeviceScanner.getInstance();
            mScanner.registerOnScanListener(this);

            boolean isDeviceFound = false;
            DeviceController c = DeviceManager.getInstance().getConnectedController();
            // Prefers a controller that is already connected, so the command can be written
            // without a new connection.
            if (c != null && c.isConnected() && isRescuePebbleSupported(c.getDevice())) {
                isDeviceFound = true;
                mDeviceController = c;
            } else {
                SharedPreferences sharedPref = getSharedPreferences(Mesh.PREFS_NAME, Context.MODE_PRIVATE);
                String mesh = sharedPref.getString("mesh_name", "");
                for (Device device : DeviceManager.getInstance().getScannedDeviceToControllerMap().keySet()) {
                    if (device.isValid()) {
                        if (DeviceUtils.isMeshDevice(device) && device.friendlyName.equals(mesh)) {
                            if (isRescuePebbleSupported(device)) {
                                isDeviceFound = true;
                                DeviceController controller = DeviceManager.getInstance().getController(device, false);
                                mDeviceController = controller;
                                break;
                            } else {
                                // Only sets the text. It is shown just when the loop ends without
                                // a supported device, and a later supported device replaces the
                                // choice but leaves the text hidden.
                                mError.setText(getString(R.string.rescue_pebble_device_out_of_date));
                            }
                        }
                    }
                }
            }
            mStartRescuePebble.setEnabled(isDeviceFound);
            mStartRescuePebble.setActivated(isDeviceFound);
            // When nothing matches, the screen waits for onScan to report a device and show the
            // button again.
            if (!isDeviceFound) {
                mLayoutButton.setVisibility(View.GONE);
                mError.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each listener is removed and the controller disconnected before DeviceManager is reset.
        // The countdown is cancelled so onFinish cannot update views or show a dialog after
        // destruction.
        if (mScanner != null) {
            mScanner.unregisterOnScanListener(this);
        }
        if (mDeviceController != null) {
            mDeviceController.unregisterDeviceListener(this);
            mDeviceController.disconnect();
        }
        DeviceManager.getInstance().reset();
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The button is disabled before the command starts, which keeps a second tap from starting
        // a second run.
        mStartRescuePebble.setEnabled(false);
        mStartRescuePebble.setActivated(false);
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.setIndeterminate(true);
        mHelp.setVisibility(View.GONE);
        // Sets the text ahead of time, so it is the message made visible if the 10 s timeout below
        // fires.
        mError.setText(getString(R.string.rescue_pebble_no_device_found));
        mIsRescuePebbleStarted = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // This check only passes when startRescuePebbleMode did not take a controller
                // within 10 000 ms. That method clears the flag as soon as it begins.
                if (mIsRescuePebbleStarted) {
                    mStartRescuePebble.setEnabled(false);
                    mStartRescuePebble.setActivated(false);
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mLayoutButton.setVisibility(View.GONE);
                    mError.setVisibility(View.VISIBLE);
                    mIsRescuePebbleStarted = false;
                }
            }
        }, 10000);
        startRescuePebbleMode();
    }

    @Override
    public String[] onRegisterScanner() {
        return new String[]{"BLE_SCANNER"};
    }

    @Override
    public void onScan(DeviceScanner scanner, Device device) {
        // Only looks for a device while none is chosen, so a later scan result cannot replace the
        // controller in use.
        if (mDeviceController == null) {
            if (DeviceUtils.isMeshDevice(device)) {
                SharedPreferences sharedPref = getSharedPreferences(Mesh.PREFS_NAME, Context.MODE_PRIVATE);
                String mesh = sharedPref.getString("mesh_name", "");
                if (device.friendlyName.equals(mesh)) {
                    if (isRescuePebbleSupported(device)) {
                        // During a pending run the button stays disabled, and
                        // startRescuePebbleMode below sends the command right away. Without a
                        // pending run it only enables the button.
                        if (!mIsRescuePebbleStarted) {
                            mStartRescuePebble.setEnabled(true);
                            mStartRescuePebble.setActivated(true);
                        }
                        mError.setVisibility(View.GONE);
                        mLayoutButton.setVisibility(View.VISIBLE);
                        mDeviceController = DeviceManager.getInstance().getController(device, false);
                        startRescuePebbleMode();
                    } else {
                        mLayoutButton.setVisibility(View.GONE);
                        mError.setText(getString(R.string.rescue_pebble_device_out_of_date));
                        mError.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    @Override
    public void onConnected(DeviceController controller) {
        // Reached after connect() in startRescuePebbleMode, so the command goes out as soon as the
        // link is up.
        controller.write("rescue_pebble", RESCUE_PEBBLE_DURATION);
    }

    @Override
    public void onDisconnected(DeviceController controller, int... reason) {
        // Any disconnect reported while this screen is listening counts as a failed attempt. The
        // controller is dropped and the button is enabled for another try.
        controller.unregisterDeviceListener(this);
        mDeviceController = null;
        mStartRescuePebble.setEnabled(true);
        mStartRescuePebble.setActivated(true);
        mProgressBar.setVisibility(View.INVISIBLE);
        Toast.makeText(this, R.string.rescue_pebble_failed, Toast.LENGTH_LONG).show();
        mIsRescuePebbleStarted = false;
    }

    @Override
    public void onRead(DeviceController controller, String characteristic, Object... params) {
    }

    @Override
    public void onChange(DeviceController controller, String characteristic, Object... params) {
    }

    @Override
    public void onWrite(final DeviceController controller, String characteristic, Object... params) {
        // Only the rescue write ends the connection phase. Other characteristics are ignored.
        if (characteristic.equals("rescue_pebble")) {
            DeviceManager.getInstance().disableAutoConnect();
            // Stops listening before the delayed disconnect, so that disconnect does not reach
            // onDisconnected and show the failure toast.
            controller.unregisterDeviceListener(this);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    controller.disconnect();
                }
            }, 200);
            mProgressBar.setIndeterminate(false);
            mProgressBar.setProgress(0);
            mHelp.setVisibility(View.VISIBLE);
            // Ticks every 150 ms over 15 000 ms, which is about 100 ticks, each adding 1 to the
            // bar. onFinish then sets the bar to exactly 100.
            mCountDownTimer = new CountDownTimer(RESCUE_PEBBLE_DURATION * 1000, 150) {
                @Override
                public void onTick(long millisUntilFinished) {
                    mProgressBar.setProgress(mProgressBar.getProgress() + 1);
                }

                @Override
                public void onFinish() {
                    mStartRescuePebble.setEnabled(true);
                    mStartRescuePebble.setActivated(true);
                    mProgressBar.setProgress(100);
                    mHelp.setVisibility(View.GONE);
                    new AlertDialog.Builder(RescuePebbleActivity.this)
                            .setMessage(getString(R.string.rescue_pebble_finished))
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    mIsRescuePebbleStarted = false;
                    // Clearing the controller lets onScan choose a device again for the next run.
                    mDeviceController = null;
                }
            }.start();
        }
    }

    @Override
    public void onScanStarted(DeviceScanner scanner) {
    }

    @Override
    public void onScanFinished(DeviceScanner scanner) {
    }

    @Override
    public void onMtuChanged(int mtu, int status) {
    }

    /**
     * Repeats the mesh and name checks, so onCreate and onScan can call it on any device.
     */
    private boolean isRescuePebbleSupported(Device d) {
        if (DeviceUtils.isMeshDevice(d)) {
            SharedPreferences sharedPref = getSharedPreferences(Mesh.PREFS_NAME, Context.MODE_PRIVATE);
            String mesh = sharedPref.getString("mesh_name", "");
            if (d.friendlyName.equals(mesh)) {
                String firmwareVersion = DeviceUtils.getFirmwareVersion(d);
                if (firmwareVersion != null) {
                    // Supported from firmware 1.2 onwards
                    String[] versionNumbers = firmwareVersion.split("\\.");
                    // The first two dot-separated parts are compared as integers: "1.2" gives 1
                    // and 2, which passes; "2.0" passes on the major number; "1.1" and "0.9" fail.
                    if (Integer.parseInt(versionNumbers[0]) > 1 || Integer.parseInt(versionNumbers[0]) == 1 && Integer.parseInt(versionNumbers[1]) >= 2) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void startRescuePebbleMode() {
        // Without a pending click or a chosen controller it does nothing. onScan therefore calls
        // it freely, and it only acts when both are present.
        if (mIsRescuePebbleStarted && mDeviceController != null) {
            // Cleared at once, so a second call cannot repeat the command and the click timeout no
            // longer applies.
            mIsRescuePebbleStarted = false;
            // Registered before writing or connecting, so onConnected, onWrite and onDisconnected
            // reach this screen.
            mDeviceController.registerDeviceListener(this);
            if (mDeviceController.isConnected()) {
                mDeviceController.write("rescue_pebble", RESCUE_PEBBLE_DURATION);
            } else {
                mDeviceController.connect();
                final DeviceController connecting = mDeviceController;
                // Watchdog: if this same controller is still connecting after 10 s, the attempt is
                // abandoned and the button is re-enabled.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mDeviceController == connecting && connecting.isConnecting()) {
                            if (mDeviceController != null) {
                                mDeviceController.unregisterDeviceListener(RescuePebbleActivity.this);
                                mDeviceController.disconnect();
                                mDeviceController = null;
                            }
                            mStartRescuePebble.setEnabled(true);
                            mStartRescuePebble.setActivated(true);
                            mProgressBar.setVisibility(View.INVISIBLE);
                            Toast.makeText(RescuePebbleActivity.this, R.string.rescue_pebble_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                }, 10000);
            }
        }
    }

}
