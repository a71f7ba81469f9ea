/*
 * Configures one widget, whose id comes from the launching intent. It loads the saved title and
 * device uuid set from preferences keyed by that id, then lists database devices other than
 * switches, legacy bridge devices and sensors as checkable rows, pre-checked from the saved set.
 * Saving requires a non-empty name, then stores the title, the checked uuids and two scan flags
 * derived from device kinds. It then broadcasts an update to AppWidget and finishes with RESULT_OK
 * carrying the widget id.
 */
package com.melmelio.smart.control.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.ToolbarActivity;
import com.melmelio.smart.control.adapters.DevicesByRoomAdapter;
import com.melmelio.smart.control.util.DeviceUtils;
import com.melmelio.smart.control.widget.AutoCompleteEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class AppWidgetActivity extends ToolbarActivity implements TextWatcher {

    /**
     * The preference file is named after this class, and AppWidget opens the same file to read and
     * delete these keys.
     */
    public static final String PREFS_NAME = AppWidgetActivity.class.getName();

    /**
     * Each template is filled with the widget id via String.format, e.g. "%d_devices" with id 7
     * becomes "7_devices", so every widget has its own entries.
     */
    public static final String KEY_APPWIDGET_TITLE = "%d_title";
    public static final String KEY_APPWIDGET_DEVICES = "%d_devices";
    public static final String KEY_APPWIDGET_RUN_BLE_SCAN = "%d_run_ble_scan";
    public static final String KEY_APPWIDGET_RUN_GATEWARE_SCAN = "%d_run_gateware_scan";

    private int mAppWidgetId;
    private DevicesByRoomAdapter mAdapter;

    private LinearLayout mLinearLayout;
    private TextInputLayout mDisplayName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppWidgetActivity.this.finish();
            }
        });

        // Falls back to 0 when the extra is absent, so every key is then formatted with 0.
        mAppWidgetId =
                getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The name field shows "SmartWIDGET" until a title is saved, while the widget itself shows
        // an empty title in that case.
        String title =
                prefs.getString(String.format(Locale.getDefault(), KEY_APPWIDGET_TITLE,
                        mAppWidgetId), "SmartWIDGET");

        // An empty default set means no device starts checked.
        Set<String> devices =
                prefs.getStringSet(String.format(Locale.getDefault(), KEY_APPWIDGET_DEVICES,
                        mAppWidgetId), new HashSet<String>());

        mAdapter = new DevicesByRoomAdapter(this);

        ImageView cover = (ImageView) findViewById(R.id.cover);
        ImageButton coverButton = (ImageButton) findViewById(R.id.cover_button);

        RecyclerView recyclerView = (RecyclerView) findViewById(android.R.id.list);

        // The header is inflated with the RecyclerView as parent for layout params but not
        // attached. The adapter receives it later through setHeaderView.
        View view = LayoutInflater.from(this).inflate(R.layout.activity_group_settings_header,
                recyclerView, false);

        View headerDevicesView = view.findViewById(R.id.header_devices);
        // The devices section header in this shared layout is hidden on this screen.
        headerDevicesView.setVisibility(View.GONE);

        mLinearLayout = (LinearLayout) view.findViewById(R.id.linear_layout);

        mDisplayName = (TextInputLayout) view.findViewById(R.id.display_name);

        // remove the item change blink
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        recyclerView.setAdapter(mAdapter);

        cover.setImageResource(R.drawable.cover_smart_group);
        coverButton.setVisibility(View.GONE);

        // TODO: fill the ArrayAdapter on a separate thread
        ArrayList<DeviceItem> devicesList = new ArrayList<>();

        DatabaseHelper helper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE
                .getApplicationContext());
        String[] columns = {"uuid",
                "friendlyName",
                "modelName",
                "displayName",
                "room",
                "image"
        };

        // Null selection reads every stored device; the cursor is read on the main thread.
        Cursor c = helper.query("devices", columns, null, null, null);
        while (c.moveToNext()) {
            String uuid = c.getString(c.getColumnIndex("uuid"));
            String friendlyName = c.getString(c.getColumnIndex("friendlyName"));
            String modelName = c.getString(c.getColumnIndex("modelName"));

            Device device = new Device(uuid, friendlyName, modelName);
            // Switches, legacy bridge devices and sensors are skipped and never offered as widget
            // targets.
            if (DeviceUtils.isSwitch(device) || DeviceUtils.isLegacyBridgeDevice(device)
                    || device.isSensor()) {
                continue;
            }

            DeviceItem deviceItem = new DeviceItem(device);
            deviceItem.displayName = c.getString(c.getColumnIndex("displayName"));
            deviceItem.room = c.getString(c.getColumnIndex("room"));
            deviceItem.image = c.getString(c.getColumnIndex("image"));

            devicesList.add(deviceItem);
        }
        c.close();
        // The cursor is closed before its helper.
        helper.close();

        // Items must be in the adapter before the check loop, because positions come from
        // getPosition on the adapter's own list.
        mAdapter.setItems(devicesList);

        // An item is checked when its uuid is in the saved set; saved uuids that match no listed
        // device are ignored.
        for (DeviceItem item : mAdapter.getDeviceItems()) {
            boolean defaultCheckedValue = devices.contains(item.device.uuid);
            mAdapter.setItemChecked(mAdapter.getPosition(item),
                    defaultCheckedValue);
        }

        mAdapter.setHeaderView(view);

        // Append leaves the cursor after the title. The watcher is added afterwards, so filling
        // the field does not run afterTextChanged.
        mDisplayName.getEditText().append(title);
        mDisplayName.getEditText().addTextChangedListener(this);

        ((AutoCompleteEditText) mDisplayName.getEditText()).setTouchEnable(true);
    }

    @Override
    public String[] onRegisterScanner() {
        // Returns null, so this screen names no scanners.
        return null;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_group_settings);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the watcher added at the end of onCreate.
        mDisplayName.getEditText().removeTextChangedListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_group_settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The shared group settings menu has a delete item, which is hidden here.
        menu.findItem(R.id.menu_delete).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_save:
                save();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Any edit clears the "display name required" error set by save.
        mDisplayName.setErrorEnabled(false);
    }

    private void save() {
        // hide keyboard
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // After the keyboard is hidden, focus moves to the layout and away from the name field.
        mLinearLayout.requestFocus();

        boolean inputError = false;

        // Only an empty name is rejected; a name of spaces passes.
        if (mDisplayName.getEditText().getText().toString().isEmpty()) {
            mDisplayName.setError(getString(R.string.display_name_required));
            inputError = true;
        }

        if (inputError) {
            return;
        }

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String title = mDisplayName.getEditText().getText().toString();
        Set<String> devices = new HashSet<>();
        boolean runBleScan = false;
        boolean runGatewareScan = false;
        // Checked Bluefi devices set both flags, Wi-Fi devices set only the gateware flag, and all
        // other devices set only the BLE flag. For example, checking one Wi-Fi device alone gives
        // gateware true and BLE false.
        for (DeviceItem item : mAdapter.getDeviceItems()) {

            if (mAdapter.isItemChecked(mAdapter.getPosition(item))) {
                devices.add(item.device.uuid);

                if (item.device.isBluefiDevice()) {
                    runBleScan = true;
                    runGatewareScan = true;
                } else if (item.device.isWifiDevice()) {
                    runGatewareScan = true;
                } else {
                    runBleScan = true;
                }
            }
        }
        // All four keys are overwritten. With nothing checked, an empty set and two false flags
        // are saved.
        prefs.edit()
                .putString(String.format(Locale.getDefault(), KEY_APPWIDGET_TITLE,
                        mAppWidgetId), title)
                .putStringSet(String.format(Locale.getDefault(), KEY_APPWIDGET_DEVICES,
                        mAppWidgetId), devices)
                .putBoolean(String.format(Locale.getDefault(), KEY_APPWIDGET_RUN_BLE_SCAN,
                        mAppWidgetId), runBleScan)
                .putBoolean(String.format(Locale.getDefault(), KEY_APPWIDGET_RUN_GATEWARE_SCAN,
                        mAppWidgetId), runGatewareScan)
                .apply();

        // An explicit ACTION_APPWIDGET_UPDATE for this id makes AppWidget.onUpdate redraw the
        // widget with the new title.
        Intent intent = new Intent(this, AppWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{ mAppWidgetId });
        sendBroadcast(intent);

        // RESULT_OK with the widget id tells the widget host that configuration finished.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }
}
