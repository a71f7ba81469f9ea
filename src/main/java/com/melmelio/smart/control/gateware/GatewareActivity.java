/*
 * Lists the stored bridge devices whose model name is HueBridge or LightifyBridge and lets the
 * user act on one through a contextual action mode. A long press, or a listed bridge that the
 * gateware scanner reports in the PressLink state, starts the action mode and selects a row. The
 * adapter then calls onSelected, which picks the menu items and remembers the row as
 * mBridgeDevice. The action mode offers delete, which after confirmation removes the bridge and
 * its child devices from the database, and link, which reopens BridgeWizardActivity in press-link
 * mode. onResume rebuilds the list from the database and then looks for a bridge waiting for a
 * link press.
 */
package com.melmelio.smart.control.gateware;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.model.Device;
import com.melmelio.gateware.resource.connection.ConnectionState;
import com.melmelio.gateware.resource.device.IBridgeDevice;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.smart.control.DeviceScannerAdapter;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.ToolbarActivity;
import com.melmelio.smart.control.widget.RecyclerView;

import java.util.List;

public class GatewareActivity extends ToolbarActivity implements View.OnClickListener, View.OnLongClickListener, DeviceScannerAdapter.IOnSelected {

    /**
     * Names the scanner this screen asks for through onRegisterScanner; its results arrive in
     * onScan.
     */
    private static final String[] SCANNERS = new String[]{
            "GATEWARE_SCANNER"
    };

    private DeviceScannerAdapter mAdapter;
    private RecyclerView mRecyclerView;

    /**
     * View holder of the row last tapped or long-pressed in selection mode; cleared when the
     * action mode ends.
     */
    private DeviceScannerAdapter.DeviceViewHolder mSelectedView = null;

    /**
     * One callback instance is reused for every action mode, so the menu it stores can be rebuilt
     * by onSelected.
     */
    private CustomActionModeCallback customActionModeCallback = new CustomActionModeCallback();
    /**
     * The bridge chosen by the latest onSelected call; the delete dialog and the link action both
     * act on it, and it is null until a row has been selected.
     */
    private Device mBridgeDevice;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mRecyclerView = (RecyclerView) findViewById(android.R.id.list);
        // Shows the empty placeholder view while the adapter has no rows.
        mRecyclerView.setEmptyView(android.R.id.empty);
        mRecyclerView.setHasFixedSize(true);

        final LinearLayoutManager manager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(manager);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, manager.getOrientation());
        mRecyclerView.addItemDecoration(itemDecoration);

        mAdapter = new DeviceScannerAdapter(this, this, this, R.layout.list_item_gateware);
        // Registers onSelected as the adapter's selection callback.
        mAdapter.registerOnSelectedEvent(this);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public String[] onRegisterScanner() {
        return SCANNERS;
    }

    @Override
    protected void onResume() {
        // The list is rebuilt before super.onResume and checked afterwards, so checkUnlinkBridge
        // sees the fresh rows.
        loadBridge();

        super.onResume();
        checkUnlinkBridge();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_gateware);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            case R.id.add: {
                // Opens the scanner screen, which lists bridges not yet stored.
                startActivity(new Intent(this, GatewareScannerActivity.class));
                return true;
            }
            case R.id.help: {

                // The help item is consumed without any action.
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onScanStarted(DeviceScanner scanner) {
    }

    @Override
    public void onScan(DeviceScanner scanner, Device device) {
        // Only bridges already in the list matter, and nothing changes while a row is already
        // selected.
        if ((!mAdapter.getItems().contains(device)) || (mAdapter.isSelected()))
            return;
        IBridgeDevice deviceByKey = ((IBridgeDevice) DeviceScanner.getInstance().getGatewareDevicesByKey(device.uuid));
        // A bridge in the PressLink state is selected automatically, so its menu is offered
        // without a long press.
        if (deviceByKey.getConnectionState() == ConnectionState.PressLink) {
            startSupportActionMode(customActionModeCallback);
            mAdapter.setSelected(mAdapter.getItems().indexOf(device));
        }
    }


    @Override
    public void onScanFinished(DeviceScanner scanner) {
    }

    private void loadBridge() {
        mAdapter.clear();
        String[] visibleFields = new String[]{
                "uuid",
                "friendlyName",
                "modelName",
                "displayName",
                "room",
                "image",
                "macAddress",
                "address"
        };

        // Without wildcards LIKE matches the whole model name, so only the two bridge models are
        // listed.
        SelectionBuilder where = new SelectionBuilder().where("modelName LIKE ? or modelName LIKE ?", "HueBridge", "LightifyBridge");
        final Cursor cursor = mHelper.query("devices",
                visibleFields, where.getSelection(), where
                        .getSelectionArgs(), null);
        // Each row becomes a Device built from its uuid, friendly name and model name; the cursor
        // is closed once all rows are read.
        while (cursor.moveToNext()) {
            Device device = new Device(cursor.getString(cursor.getColumnIndex("uuid")), cursor.getString(cursor.getColumnIndex("friendlyName")), cursor.getString(cursor.getColumnIndex("modelName")));
            mAdapter.add(device);
        }
        cursor.close();
    }

    @Override
    public void onClick(View view) {
        // Taps change the selection only while selection mode is on; otherwise they do nothing.
        if (mAdapter.isSelected()) {
            mSelectedView = (DeviceScannerAdapter.DeviceViewHolder) mRecyclerView.getChildViewHolder(view);
            mAdapter.setSelected(mSelectedView.getAdapterPosition());
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // A long press starts the action mode and selects the pressed row only if no row is
        // selected yet.
        if (!mAdapter.isSelected()) {
            startSupportActionMode(customActionModeCallback);
            mSelectedView = (DeviceScannerAdapter.DeviceViewHolder) mRecyclerView.getChildViewHolder(view);
            mAdapter.setSelected(mSelectedView.getAdapterPosition());
        }
        // Returning false reports the long press as not consumed.
        return false;
    }

    /**
     * Contextual menu for the selected bridge; the menu is kept so onSelected can rebuild its
     * items after the mode is created.
     */
    private class CustomActionModeCallback implements ActionMode.Callback {

        private Menu mMenu;

        // called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getMenuInflater().inflate(R.menu.menu_remove, menu);
            mMenu = menu;
            return true;
        }

        // the following method is called each time
        // the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {

            // Delete asks for confirmation first; the dialog cannot be cancelled by back or by
            // tapping outside it, only by its buttons.
            if (item.getItemId() == R.id.delete) {
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(GatewareActivity.this);

                builder.setTitle(R.string.remove_device)
                        .setMessage(R.string.gateware_remove_bridge)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Each child device the scanner knows for this bridge is
                                        // looked up by its refactored uuid and removed from the
                                        // database. Then the bridge's controller is disconnected,
                                        // and the bridge row, list entry and selection are removed
                                        // before the mode closes.
                                        IBridgeDevice deviceByKey = ((IBridgeDevice) mDeviceScanner.getGatewareDevicesByKey(mBridgeDevice.uuid));
                                        if (deviceByKey != null) {
                                            for (IGWDevice device : deviceByKey.getDevices()) {
                                                String refactorUuid = DeviceScanner.getRefactorUuid(device);
                                                DevicesDbHelper.removeDevice(mHelper, DeviceManager.getInstance().getDeviceByUUID(refactorUuid));
                                            }
                                        }
                                        ((GatewareController) DeviceManager.getInstance().getController(mBridgeDevice, false)).disconnect();
                                        DevicesDbHelper.removeDevice(mHelper, mBridgeDevice);
                                        mAdapter.remove(mBridgeDevice);
                                        mAdapter.clearSelection();
                                        mode.finish();
                                    }
                                })
                        .setNegativeButton(android.R.string.no, null);
                final AlertDialog dialog = builder.create();
                dialog.show();

            } else if (item.getItemId() == R.id.link) {
                // Link closes the action mode and reopens the wizard with the press_link extra, so
                // the wizard shows only the press page and stores nothing.
                mode.finish();
                Intent intent = new Intent(GatewareActivity.this, BridgeWizardActivity.class);
                intent.putExtra(BridgeWizardActivity.EXTRA_DEVICE, mBridgeDevice);
                intent.putExtra(BridgeWizardActivity.EXTRA_PRESS_LINK, true);
                startActivity(intent);
            }

            return false;
        }

        // called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Ending the mode by any path clears the adapter selection and the remembered row.
            mAdapter.clearSelection();
            mSelectedView = null;
        }

        /**
         * Rebuilds the full menu from menu_remove and then drops the link item.
         */
        void removeLinkMenuItem() {
            mMenu.clear();
            getMenuInflater().inflate(R.menu.menu_remove, mMenu);
            mMenu.removeItem(R.id.link);
        }

        /**
         * Rebuilds the full menu from menu_remove, keeping every item it defines, link included.
         */
        void removeDeleteMenuItem() {
            mMenu.clear();
            getMenuInflater().inflate(R.menu.menu_remove, mMenu);
        }
    }

    @Override
    public void onSelected(int index) {
        // A bridge the scanner reports in the PressLink state keeps the full menu; any other
        // bridge, or one the scanner does not know, gets the menu without link.
        if (mAdapter.isSelected()) {
            Device device = mAdapter.getItem(index);
            IBridgeDevice iBridgeDevice = ((IBridgeDevice) mDeviceScanner.getGatewareDevicesByKey(device.uuid));
            if (iBridgeDevice != null && iBridgeDevice.getConnectionState() == ConnectionState.PressLink) {
                customActionModeCallback.removeDeleteMenuItem();
            } else {
                customActionModeCallback.removeLinkMenuItem();
            }
            mBridgeDevice = device;
        }
    }

    private void checkUnlinkBridge() {
        // Selects the first listed bridge found in the PressLink state and stops, so at most one
        // row is selected.
        List<Device> items = mAdapter.getItems();
        for (int i = 0; i < items.size(); i++) {
            Device device = items.get(i);
            IGWDevice gatewareDevicesByKey = DeviceScanner.getInstance().getGatewareDevicesByKey(device.uuid);
            if (gatewareDevicesByKey != null && gatewareDevicesByKey instanceof IBridgeDevice) {
                if (((IBridgeDevice) gatewareDevicesByKey).getConnectionState() == ConnectionState.PressLink) {
                    startSupportActionMode(customActionModeCallback);
                    mAdapter.setSelected(i);
                    break;
                }
            }
        }
    }


}
