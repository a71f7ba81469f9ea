/*
 * Builds a dialog that waits for a scanned device with a given UUID, connects to it and runs a
 * fixed, timed sequence of commands before the user can close it. create registers for scan
 * results. The first matching result creates the controller and connects, and the first
 * onConnected schedules four main-thread steps at 2, 6, 12 and 14 seconds. The last step clears
 * the device's entry in the OTA preferences, disconnects, and replaces the progress bar with the
 * finish button and the power indicator. Clicking a dialog button dismisses the dialog and removes
 * the scan listener, the pending steps and the connection.
 */
package com.melmelio.smart.control;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.impl.AwoxSmartSwitchController;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.MeshCredentialsUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Map;

public class PebbleOTADialog extends AlertDialog.Builder implements DeviceController.DeviceListener, DialogInterface.OnShowListener, DeviceScanner.OnScanListener, View.OnClickListener {
    private String mUuid;
    private ProgressBar mProgressBar;
    private FloatingActionButton mPowerState;
    private Button mBtn;
    private AwoxSmartSwitchController mController;
    /**
     * Names the shared preferences file whose entries are keyed by device UUID. The last timed
     * step removes this device's entry.
     */
    public final static String PREF_NAME = "OTA_PREF";
    private DeviceScanner mScanner;
    private AlertDialog mAlertDialog;
    /**
     * Set on the first connection, so reconnects triggered by onDisconnected do not schedule the
     * sequence a second time.
     */
    private boolean tokenConnect;
    private Activity mContext;
    /**
     * Uses a main-looper handler so the timed steps touch views on the UI thread, and so onClick
     * can cancel every pending step with one call.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public PebbleOTADialog(Activity context, String uuid) {
        super(context);
        mContext = context;
        mUuid = uuid;
        // The dialog cannot be cancelled, so it closes only through its buttons, which run the
        // cleanup in onClick.
        setCancelable(false);
        setTitle(R.string.firmware_update);
        setIcon(R.mipmap.ic_launcher);
        mScanner = DeviceScanner.getInstance();
        setView(context.getLayoutInflater().inflate(R.layout.dialog_update_pebble, null));
    }

    @Override
    public AlertDialog create() {
        mAlertDialog = super.create();
        mAlertDialog.setOnShowListener(this);
        mScanner.registerOnScanListener(this);
        return mAlertDialog;
    }

    @Override
    public void onChange(DeviceController controller, String name, Object... args) {

    }

    @Override
    public void onRead(DeviceController controller, String name, Object... args) {

    }

    @Override
    public void onWrite(DeviceController controller, String name, Object... args) {

    }

    @Override
    public void onMtuChanged(int mtu, int status) {

    }

    @Override
    public void onConnected(DeviceController controller) {
        if (!tokenConnect) {
            tokenConnect = true;
            // Each delay is counted from this first connection, not from the previous step. For
            // example, the power command at 12 s comes six seconds after saveCurrent at 6 s.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> credentialMap = MeshCredentialsUtils.getOrCreateMeshCredentials(mContext);
                    String meshName = credentialMap.get("MESH_NAME");         //On recupere les donnees du Mesh
                    String meshPass = credentialMap.get("MESH_PASSWORD");
                    mController.setHomeMeshCredentials(meshName, meshPass);
                }
            }, 2000);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mController.saveCurrent();                      // On ajoute l'objet dans le mesh
                }
            }, 6000);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mController.write("switch_command", 1);      // On allume l'objet
                }
            }, 12000);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // onDisconnected reconnects whenever it is called, so the listener is detached
                    // before this deliberate disconnect.
                    mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().remove(mController.getDevice().uuid).apply();
                    mController.unregisterDeviceListener(PebbleOTADialog.this);                    // On se deconnecte de l'objet
                    mController.disconnect();
                    toggleFab();
                }
            }, 14000);
        }
    }

    @Override
    public void onDisconnected(DeviceController controller, int... args) {
        // Any drop in the connection, before or during the sequence, triggers a reconnect, while
        // the steps already scheduled keep running on their timers.
        mController.connect();                                        // On relance la connection
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // The cancel button may be absent from the layout, so it is null-checked. The finish
        // button, progress bar and power indicator are used without checks.
        Button cancel = (Button) mAlertDialog.findViewById(R.id.cancel);
        mBtn = (Button) mAlertDialog.findViewById(R.id.finish);
        mProgressBar = (ProgressBar) mAlertDialog.findViewById(R.id.progress_bar);
        mPowerState = (FloatingActionButton) mAlertDialog.findViewById(R.id.power_state);
        mBtn.setOnClickListener(this);
        if (cancel != null) {
            cancel.setOnClickListener(this);
        }

    }

    /**
     * Goes through the overridden create, so scan results are registered before the dialog is
     * shown.
     */
    public void init() {
        create();
        mAlertDialog.show();
    }

    @Override
    public void onScanStarted(DeviceScanner scanner) {

    }

    @Override
    public void onScanFinished(DeviceScanner scanner) {

    }

    @Override
    public void onScan(DeviceScanner scanner, Device device) {
        // Only the first scan result with the wanted UUID creates a controller. Later results for
        // the same UUID are ignored.
        if (device.uuid.equals(mUuid) && mController == null) {
            mController = new AwoxSmartSwitchController(device);
            mController.registerDeviceListener(this);
            mController.connect();
        }
    }

    /**
     * Runs at the end of the sequence: it hides the progress bar and shows the finish button and
     * the power indicator.
     */
    private void toggleFab() {
        mBtn.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mPowerState.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        mAlertDialog.dismiss();
        mScanner.unregisterOnScanListener(this);
        // Removing every callback cancels any timed steps still pending when the user closes the
        // dialog early.
        mHandler.removeCallbacksAndMessages(null);
        if (mController != null) {
            mController.unregisterDeviceListener(this);
            mController.disconnect();
        }
    }
}
