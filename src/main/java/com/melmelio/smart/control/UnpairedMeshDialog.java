/*
 * Shows a non-cancelable warning about a mesh light that lets the user remove it from the app's
 * database, ignore it, or connect to it. create() hooks the show and dismiss listeners, onShow
 * labels the text and buttons from the device state, and the reset/keep button connects through a
 * DeviceController with this object as listener. On connection a device named "unpaired" gets its
 * mesh groups, a new mesh address and the network credentials written, while any other device gets
 * a mesh_network write that drops it from the mesh. A mesh_network read or write result closes
 * both dialogs, and onDismiss releases the controller.
 */
package com.melmelio.smart.control;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.melmelio.core.DelayedMeshOperationManager;
import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.MeshCredentialsUtils;
import com.melmelio.core.util.MeshUtils;

import java.util.Map;

class UnpairedMeshDialog extends AlertDialog.Builder implements DeviceController.DeviceListener,
                                                                View.OnClickListener,
                                                                DialogInterface.OnShowListener,
                                                                DialogInterface.OnDismissListener {
    
    // ************************************************************************************************
    // PUBLIC ATTRIBUTES
    // ************************************************************************************************

    public final static int LAYOUT_ID = R.layout.dialog_unpaired_mesh;

    // ************************************************************************************************
    // PRIVATE ATTRIBUTES
    // ************************************************************************************************

    private Activity mContext;
    private Device mDevice;
    /**
     * Used only for the dialog text; the state checks read mDevice.friendlyName instead.
     */
    private String mFriendlyName;
    /**
     * Set by connect() and again by onConnected; every mesh write goes through it.
     */
    private DeviceController mDeviceController;
    private ConnexionDialog mProgressDlg;
    private AlertDialog mAlertDialog;

    // ************************************************************************************************
    // PUBLIC METHODS
    // ************************************************************************************************

    UnpairedMeshDialog(Activity context, Device device, String friendlyName) {

        super(context);

        mContext = context;
        mDevice = device;
        mFriendlyName = friendlyName;

        // Without cancel, the dialog closes only through dismiss(), reached from the buttons, a
        // disconnect or a mesh_network result.
        setCancelable(false);
        setTitle(mContext.getText(R.string.warning));

        // Generate layout

        LayoutInflater inflater = context.getLayoutInflater();

        setView(inflater.inflate(LAYOUT_ID, null));
    }


    @Override
    public AlertDialog create() {

        // Keeps the built dialog so onShow can look up its views and dismiss() can close it;
        // attaching listeners here covers dialogs made through init().
        mAlertDialog = super.create();
        mAlertDialog.setOnShowListener(this);
        mAlertDialog.setOnDismissListener(this);

        return mAlertDialog;
    }

    @Override
    public void onConnected(DeviceController ctrl) {
        
        mDeviceController = ctrl;
        // An exact name of "unpaired" means the device is added back into the mesh; any other name
        // means it is kicked out.
        if (mDevice.friendlyName.equals("unpaired"))
            addBackIntoMeshNetwork();
        else
            kickOut();
    }

    /**
     * Dismissing also runs onDismiss, which unregisters this listener and disconnects the
     * controller.
     */
    @Override
    public void onDisconnected(DeviceController ctrl, int... reasons) {
        
        // Clean up before showing alert dialog
        dismiss();
        Toast.makeText(mContext, R.string.popup_connection_interrupted, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onChange(DeviceController ctrl, String property, Object... args) {
    }

    @Override
    public void onWrite(DeviceController ctrl, String property, Object... args) {
        
        // For an "unpaired" device a mesh_network write is ignored here; only a successful read in
        // onRead closes the dialogs.
        if (!mDevice.friendlyName.equals("unpaired") && property.equals("mesh_network"))
            dismiss();
    }
    
    @Override
    public void onRead(DeviceController ctrl, String property, Object... args) {

        if (property.equals("mesh_network")) {
            // True only when the first argument is Boolean true: {} or {"x"} give false, {true}
            // gives true.
            final boolean isMeshNetworkSet = (args.length != 0 && args[0] instanceof Boolean && ((Boolean)args[0]));
            if (isMeshNetworkSet) {
                PreferenceManager.getDefaultSharedPreferences(mContext).edit().remove(mDevice.uuid).apply();
                dismiss();
            }
        }
    }
    
    @Override
    public void onMtuChanged(int mtu, int status) {
    }

    /**
     * Builds through the overridden create() so the listeners are attached, then shows the dialog.
     */
    public void init() {
        AlertDialog alertDialogUnpairedAdded = create();
        alertDialogUnpairedAdded.show();
    }

    @Override
    public void onClick(View view) {
        
        // onShow labels this button Reset or Keep when the device can be reset from the app and
        // Cancel otherwise, so only the first two connect.
        if (view.getId() == R.id.keep_or_reset_btn) {
            if (mDevice.canBeResetFromApp()) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connect();
                    }
                });
            }
            else {
                dismiss();
            }
        }
        else if (view.getId() == R.id.remove_btn) {
            // This is the negation of the Reset/Ignore case in onShow, so the button labelled
            // Delete removes the device and the one labelled Ignore just closes.
            if (Device.isMeshDeviceUnpaired(mDevice.friendlyName) || !mDevice.canBeResetFromApp()) {
                removeFromAppDatabase();
            }
            else {
                // Ignore if the device is still paired and can be reset from app
                dismiss();
            }
        }
    }
    

    // ************************************************************************************************
    // PRIVATE METHODS
    // ************************************************************************************************

    private void removeFromAppDatabase() {
        
        // Removes any pending delayed mesh operation for the uuid, then the device row, through a
        // helper on the application context that is closed afterwards.
        Context appContext = SingletonApplication.INSTANCE.getApplicationContext();
        DatabaseHelper helper = DatabaseHelper.getInstance(appContext);
        DelayedMeshOperationManager.removeOperation(mContext, mDevice.uuid);
        DevicesDbHelper.removeDevice(helper, mDevice);
        helper.close();
        dismiss();
    }

    private void connect() {
        
        showProgressDialog();
        DeviceController controller = DeviceManager.getInstance().getController(mDevice, true);
        mDeviceController = controller;
        // Registered before connect() so the connection callbacks reach this dialog.
        controller.registerDeviceListener(this);
        controller.connect();
    }
    
    private void addBackIntoMeshNetwork() {

        mContext.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // changeDialogMessage relies on mProgressDlg, which connect() created before
                // connecting.
                changeDialogMessage(mContext.getString(R.string.progress_initializing));
            
                // Groups are written first, addressed with the device's current meshId, before
                // setMeshAddress replaces it; the credentials go last.
                setMeshGroup(mDeviceController);
                setMeshAddress(mDeviceController);
                setMeshNetwork(mDeviceController);
            }
        });
    }
    
    private void kickOut() {
        
        try {
            // Blocks the calling thread for 400 ms before posting the write; if interrupted, the
            // trace is printed and the write still goes ahead.
            Thread.sleep(400);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mContext.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                mDeviceController.write("mesh_network");    // kick out bulb
            }
        });
    }

    private void showProgressDialog() {

        String title = mContext.getResources().getString(R.string.please_wait);
        mProgressDlg = new ConnexionDialog(mContext, title, true);
        mProgressDlg.show();
    }

    private void changeDialogMessage(final String message) {

        mContext.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                mProgressDlg.setMessage(message);
            }
        });
    }

    @Override
    public void onShow(DialogInterface dialog) {

        TextView informationTv = mAlertDialog.findViewById(R.id.information_tv);
        Button removeBtn = mAlertDialog.findViewById(R.id.remove_btn);
        Button resetOrKeepBtn = mAlertDialog.findViewById(R.id.keep_or_reset_btn);

        // A resettable device still in the mesh gets reset text with Ignore and Reset; otherwise
        // the text reports it unpaired, with Delete and either Keep (resettable) or Cancel.
        if (!Device.isMeshDeviceUnpaired(mDevice.friendlyName) && mDevice.canBeResetFromApp()) {
        
            informationTv.setText(String.format(getContext().getString(R.string.reset_mesh_light_dialog_text), mFriendlyName));
            removeBtn.setText(R.string.ignore);
            resetOrKeepBtn.setText(R.string.reset);
        }
        else {
            informationTv.setText(String.format(getContext().getString(R.string.unpaired_mesh_light_dialog_text), mFriendlyName));
            removeBtn.setText(R.string.delete);
            if (mDevice.canBeResetFromApp())
                resetOrKeepBtn.setText(R.string.keep);
            else
                resetOrKeepBtn.setText(R.string.cancel);
        }

        removeBtn.setOnClickListener(this);
        resetOrKeepBtn.setOnClickListener(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        // Null when no connection was ever attempted, so there is nothing to release.
        if (mDeviceController != null) {
            mDeviceController.unregisterDeviceListener(this);
            mDeviceController.disconnect();
        }
    }

    /**
     * Assigns a new meshId from the hardware address, then writes it as two bytes, low first:
     * meshId 0x1234 is sent as (0x34, 0x12).
     */
    private void setMeshAddress(DeviceController deviceController) {

        // Create mesh id
        mDevice.meshId = MeshUtils.createMeshId(mContext, mDevice.hardwareAddress);
    
        // Set mesh address
        byte meshIdHigh = (byte)((mDevice.meshId >> 8) & 0xFF);
        byte meshIdLow = (byte)(mDevice.meshId & 0xFF);
        deviceController.write("mesh_address", meshIdLow, meshIdHigh);
    }

    private void setMeshNetwork(DeviceController deviceController) {

        // Stored credentials are reused or created when absent, then written as MESH_NAME,
        // MESH_PASSWORD and MESH_LTK in that order.
        Map<String, String> meshCredentials = MeshCredentialsUtils.getOrCreateMeshCredentials(mContext);
        deviceController.write("mesh_network",
                meshCredentials.get("MESH_NAME"),
                meshCredentials.get("MESH_PASSWORD"),
                meshCredentials.get("MESH_LTK"));
    }

    private void setMeshGroup(DeviceController deviceController) {

        // The cast requires a TelinkMeshController; any other controller implementation throws
        // ClassCastException here.
        TelinkMeshController ctrl = (TelinkMeshController)deviceController;
        ctrl.writeInternal(mDevice.meshId, "mesh_groups", new Object[]{MeshUtils.getMeshGroups(mContext, mDevice)});
    }

    /**
     * Each dialog closes only if present and showing, so repeated calls add nothing; closing
     * mAlertDialog triggers onDismiss.
     */
    private void dismiss() {
        if (mProgressDlg != null && mProgressDlg.isShowing()) {
            mProgressDlg.dismiss();
        }
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }
}
