/*
 * Edits one group or room passed in the launching intent. It lists candidate devices from the
 * local devices table with current members checked, and lets the user rename the item, change its
 * cover picture, save it or delete it. Saving, or deleting a group, first rewrites the database
 * and queues the affected mesh devices in mDevices. setMeshGroupIdToDevices then writes each
 * queued device's mesh group list in turn, and setMeshGroupListener calls it again after each
 * acknowledged write until the queue is empty. A CountDownTimer started before the first write
 * closes the screen after mTimeout if the queue has not drained, and deleting a room only removes
 * its database row.
 */
package com.melmelio.smart.control;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.melmelio.core.DelayedMeshOperationManager;
import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.util.MeshUtils;
import com.melmelio.core.util.RoomUtils;
import com.melmelio.smart.control.adapters.DevicesByRoomAdapter;
import com.melmelio.smart.control.util.BitmapUtils;
import com.melmelio.smart.control.util.DeviceUtils;
import com.melmelio.smart.control.widget.AutoCompleteEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as the text watcher for the name field, the click listener for the cover button and the
 * receiver of the photo dialog's three choices.
 */
public class GroupSettingsActivity extends ToolbarActivity implements TextWatcher, View.OnClickListener, ChangePhotoDialogFragment.ChangePhotoListener {

    public static final int LAYOUT_ID = R.layout.activity_group_settings;

    public static final String EXTRA_GROUP_ITEM = "group_item";
    public static final String EXTRA_NEW_ROOM = "new_room";

    /**
     * Returned by onRegisterScanner, so the base activity registers only this one scanner for the
     * screen.
     */
    private static final String[] SCANNERS = {"BLE_SCANNER"};

    private static final int REQUEST_CODE_TAKE_PHOTO = 1;

    private static final int REQUEST_CODE_CHOOSE_PHOTO = 2;

    /**
     * Static, so every instance shares it and each onCreate overwrites it. Callbacks that run
     * later, such as the delayed room rename, read whatever item is current at that moment.
     */
    private static GroupItem mGroupItem;

    private ImageView mCover;

    private TextInputLayout mDisplayName;

    private DevicesByRoomAdapter mAdapter;

    private DatabaseHelper mHelper;

    /**
     * Content URI of the file handed to the camera in takePhoto, read back in onActivityResult
     * when the capture succeeds.
     */
    private Uri mUri;

    /**
     * Queue of devices whose mesh group list still has to be written. Only the head is handled at
     * a time, and an entry is removed when its "mesh_groups" read-back arrives.
     */
    private List<Device> mDevices;

    private TextView deviceCompatibleHelp;
    private TextView debugDeviceIdTextView;

    private LinearLayout mLinearLayout;

    /**
     * Set only on the path without a mesh entry point, so the timeout can disconnect it and drop
     * the listener.
     */
    private DeviceController mController;

    private CountDownTimer mCountDownTimer;

    private boolean mCreateRoom;

    /**
     * Starts true and becomes false only when a room already has devices, which hides the delete
     * menu entry. For groups it stays true.
     */
    private boolean mIsEmpty;

    /**
     * One of the TYPE_ constants, chosen in onCreate from the group's members. It picks which
     * devices are offered, the cover, and whether the help text shows.
     */
    private int mGroupType;

    private static final int TYPE_NORMAL = 0;

    private static final int TYPE_RCU = 1;

    private static final int TYPE_SCHNEIDER_DIMMER = 2;

    private static final int TYPE_PIR = 3;

    /**
     * -1 means no member-specific cover. Otherwise it holds the cover of the last RCU member seen
     * in onCreate, and restoreDefaultPhoto falls back to it.
     */
    int defaultImageResource;

    /**
     * Timeouts in milliseconds: 10 000 ms without an active mesh connection and 60 000 ms with
     * one.
     */
    public static final int TIMEOUT_DURATION_MESH_NOT_ACTIVATED = 10 * 1000;
    public static final int TIMEOUT_DURATION_MESH_ACTIVATED = 60 * 1000;

    /**
     * Shared by every instance. onCreate sets it from the current mesh state.
     */
    private static int mTimeout = TIMEOUT_DURATION_MESH_NOT_ACTIVATED;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The base class handles the change first, then the root margins are reapplied for the new
        // configuration.
        setMargins(newConfig);
    }

    private void setMargins(Configuration newConfig) {
        // The dimension is converted to whole pixels by truncation. For example, 24.6 px becomes
        // 24.
        int margin = (int) getResources().getDimension(R.dimen.margins_landscape);
        View rootView = findViewById(R.id.root_layout);

        // Only a RelativeLayout root is adjusted. The type of its layout params depends on the
        // root's parent, hence the three casts.
        if(rootView instanceof RelativeLayout){
            ViewGroup.LayoutParams params = rootView.getLayoutParams();

            if(params instanceof  RelativeLayout.LayoutParams){
                // Both orientation branches set the same left and right margin and a zero top and
                // bottom margin.
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    ((RelativeLayout.LayoutParams) params).setMargins(margin,0,margin,0);
                } else {
                    ((RelativeLayout.LayoutParams) params).setMargins(margin,0,margin,0);
                }
            } else if (params instanceof FrameLayout.LayoutParams){
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    ((FrameLayout.LayoutParams) params).setMargins(margin,0,margin,0);
                } else {
                    ((FrameLayout.LayoutParams) params).setMargins(margin,0,margin,0);
                }
            } else if (params instanceof LinearLayout.LayoutParams){
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    ((LinearLayout.LayoutParams) params).setMargins(margin,0,margin,0);
                } else {
                    ((LinearLayout.LayoutParams) params).setMargins(margin,0,margin,0);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setMargins(getResources().getConfiguration());

        entryPointNeeded = true;

        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The item is read before any view setup. A missing extra is reported to Crashlytics and
        // ends the activity at once, which is why onDestroy checks mHelper and mDisplayName for
        // null.
        mGroupItem = getIntent().getParcelableExtra(EXTRA_GROUP_ITEM);
        mCreateRoom = getIntent().getBooleanExtra(EXTRA_NEW_ROOM, false);
        if (mGroupItem == null) {
            FirebaseCrashlytics.getInstance().recordException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_GROUP_ITEM_NULL"));
            finish();
            return;
        }

        mHelper = DatabaseHelper.getInstance(getApplicationContext());

        // The second argument is true for any item whose type is non-zero, and isRoomAdapter is
        // used throughout to tell rooms from groups.
        mAdapter = new DevicesByRoomAdapter(this, mGroupItem.type != 0, true, mGroupItem);
        ImageButton coverButton = (ImageButton) findViewById(R.id.cover_button);
        RecyclerView list = (RecyclerView) findViewById(android.R.id.list);
        View header = LayoutInflater.from(this).inflate(R.layout.activity_group_settings_header, list, false);
        LinearLayout selectDevicesLayout = (LinearLayout) header.findViewById(R.id.devices);
        TextView headerSelectedDevices = (TextView) header.findViewById(R.id.header_devices);
        // The device selection block is hidden while a new room is being created.
        selectDevicesLayout.setVisibility(mCreateRoom ? View.GONE : View.VISIBLE);
        headerSelectedDevices.setVisibility(mAdapter.isRoomAdapter() ? View.VISIBLE : View.GONE);
        mCover = (ImageView) findViewById(R.id.cover);
        mLinearLayout = (LinearLayout) header.findViewById(R.id.linear_layout);
        LinearLayout helpLayout = (LinearLayout) header.findViewById(R.id.help);
        mDisplayName = (TextInputLayout) header.findViewById(R.id.display_name);
        deviceCompatibleHelp = (TextView) header.findViewById(R.id.help_compatible_devices);
        ((SimpleItemAnimator) (list.getItemAnimator())).setSupportsChangeAnimations(false);

        debugDeviceIdTextView = findViewById(R.id.debug_device_id);
        list.setAdapter(mAdapter);

        mGroupType = TYPE_NORMAL;
        mIsEmpty = true;
        defaultImageResource = -1;

        // The timeout is chosen once here, and save and delete both use it for their countdown.
        if(DeviceManager.getInstance().isMeshEnabled()&&DeviceManager.getInstance().isConnectedToMeshEntryPoint()){
            mTimeout = TIMEOUT_DURATION_MESH_ACTIVATED;
        } else {
            mTimeout = TIMEOUT_DURATION_MESH_NOT_ACTIVATED;
        }

        // For groups each member may overwrite mGroupType, so the last member matching a special
        // kind decides the type. For rooms any member marks the room as not empty.
        for (DeviceItem deviceItem : mGroupItem.deviceItems) {
            if (!mAdapter.isRoomAdapter()) {
                if (DeviceUtils.isRCUDevice(deviceItem.device)) {
                    mGroupType = TYPE_RCU;
                    defaultImageResource = DeviceUtils.getCover(deviceItem.device);
                } else if (deviceItem.device.modelName.equals("SCH-D")) {
                    mGroupType = TYPE_SCHNEIDER_DIMMER;
                } else if (DeviceUtils.isEGLOPIR(deviceItem.device)) {
                    mGroupType = TYPE_PIR;
                    deviceCompatibleHelp.setText(getResources().getText(R.string.group_settings_mesh_warning));
                }
            } else {
                mIsEmpty = false;
            }
        }

        helpLayout.setVisibility(mGroupType == TYPE_NORMAL ? View.GONE : View.VISIBLE);

        // A stored image URI wins. Otherwise the cover comes from an RCU member's cover or,
        // failing that, from getCoverImage.
        if (mGroupItem.image != null) {
            mCover.setImageURI(Uri.parse(mGroupItem.image));
        } else {
            if (defaultImageResource != -1) {
                mCover.setImageResource(defaultImageResource);
            } else {
                mCover.setImageResource(getCoverImage());
            }
        }

        coverButton.setOnClickListener(this);

        ArrayList<DeviceItem> items = new ArrayList<>();
        String[] projectionFull = {"uuid", "friendlyName",
                "modelName", "displayName",
                "room", "image",
                "macAddress", "address"};

        // Each row of the devices table becomes a candidate, but the cursor only supplies uuid,
        // friendly name and model, plus the fields copied into the DeviceItem below.
        Cursor cursor = mHelper.query("devices", projectionFull, null, null, null);
        while (cursor.moveToNext()) {
            Device device = new Device(
                    cursor.getString(cursor.getColumnIndex("uuid")),
                    cursor.getString(cursor.getColumnIndex("friendlyName")),
                    cursor.getString(cursor.getColumnIndex("modelName")));

            if (DeviceUtils.isMeshDevice(device)) {
                // The mesh id is resolved from uuid, MAC and address and copied onto the matching
                // group member. That member is found through DeviceItem equality, so later writes
                // have an id to address.
                device.meshId = MeshUtils.getMeshId(this,
                        cursor.getString(cursor.getColumnIndex("uuid")),
                        cursor.getString(cursor.getColumnIndex("macAddress")),
                        cursor.getString(cursor.getColumnIndex("address")));
                if (mGroupItem.deviceItems.contains(new DeviceItem(device))) {
                    mGroupItem.deviceItems.get(mGroupItem.deviceItems.indexOf(new DeviceItem(device))).device.meshId = device.meshId;
                }
            }

            // An RCU group never offers RCU devices as candidates.
            if (mGroupType == TYPE_RCU && DeviceUtils.isRCUDevice(device)) {
                continue;
            }

            ArrayList<String> properties = device.getProperties();
            // A device is listed when it is already in the room (rooms), when it is any mesh
            // device (special groups), or, for normal groups, when it is not a switch, legacy
            // bridge or sensor and exposes "power_state" or "movement_linear".
            if ((mAdapter.isRoomAdapter() && mGroupItem.deviceItems.contains(new DeviceItem(device)))
                    || (mGroupType != TYPE_NORMAL && DeviceUtils.isMeshDevice(device))
                    || (!mAdapter.isRoomAdapter() && mGroupType == TYPE_NORMAL && !DeviceUtils.isSwitch(device) && !DeviceUtils.isLegacyBridgeDevice(device) && !device.isSensor() && (properties.contains("power_state") || properties.contains("movement_linear")))) {
                DeviceItem deviceItem = new DeviceItem(device);
                deviceItem.displayName = cursor.getString(cursor.getColumnIndex("displayName"));
                deviceItem.room = cursor.getString(cursor.getColumnIndex("room"));
                deviceItem.image = cursor.getString(cursor.getColumnIndex("image"));
                items.add(deviceItem);
            }
        }
        cursor.close();
        mAdapter.setItems(items);

        // Pre-checks every listed device that is already a member, so save can compare checked
        // state with membership.
        for (DeviceItem deviceItem : mAdapter.getDeviceItems()) {
            boolean isAdded = mGroupItem.deviceItems.contains(deviceItem);
            mAdapter.setItemChecked(mAdapter.getPosition(deviceItem), isAdded);
        }

        mAdapter.setHeaderView(header);

        // The existing name is appended and the cursor placed at its end before the watcher is
        // attached. Filling the field therefore does not run the room-type matching in
        // afterTextChanged.
        mDisplayName.getEditText().append(mGroupItem.displayName);
        mDisplayName.getEditText().setSelection(mDisplayName.getEditText().length());
        mDisplayName.getEditText().addTextChangedListener(this);

        mDisplayName.getEditText().setEnabled(true);
        // Only a room being created gets suggestions, and afterTextChanged maps a chosen
        // suggestion to a room type.
        if (mCreateRoom) {
            ((AutoCompleteEditText) mDisplayName.getEditText()).setSuggestions(getRoomSuggestions());
        }
        ((AutoCompleteEditText) mDisplayName.getEditText()).setTouchEnable(true);
        // The queue must exist before save or delete can add to it. refreshWithDeviceManager then
        // overlays live scan state on the listed devices.
        mDevices = new ArrayList<>();
        refreshWithDeviceManager();
    }

    /**
     * Rooms use the cover of their room type, Schneider-dimmer groups a dedicated drawable, and
     * every other group the generic group cover.
     */
    private int getCoverImage() {
        if (mAdapter.isRoomAdapter()) {
            return RoomUtils.ROOM_TYPE.getRoomTypeEnumByTypeId(mGroupItem.type).getCoverImageResId();
        } else if (mGroupType == TYPE_SCHNEIDER_DIMMER) {
            return R.drawable.cover_schneider_dimmer;
        } else {
            return R.drawable.cover_smart_group;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(LAYOUT_ID);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Uri result = null;
        // A successful capture is at mUri, which takePhoto filled in. A media scan broadcast
        // announces the new file, and a chosen picture comes from the result intent's data.
        if (requestCode == REQUEST_CODE_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            result = mUri;
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(mUri);
            sendBroadcast(mediaScanIntent);
        } else if (requestCode == REQUEST_CODE_CHOOSE_PHOTO && resultCode == Activity.RESULT_OK) {
            result = intent.getData();
        }
        if (result != null) {
            // Compression runs off the main thread. On success the compressed URI is shown and
            // stored in mGroupItem.image, which saveGroupInDatabase persists. A null result leaves
            // the previous cover in place.
            new AsyncTask<Uri, Void, Uri>() {

                @Override
                protected Uri doInBackground(Uri... uris) {
                    return BitmapUtils.compress(GroupSettingsActivity.this, uris[0]);

                }

                @Override
                protected void onPostExecute(Uri bitmap) {
                    if (bitmap != null) {

                        mCover.setImageURI(bitmap);
                        mGroupItem.image = bitmap.toString();
                    }
                }
            }.execute(result);
        }
    }

    @Override
    public String[] onRegisterScanner() {
        return SCANNERS;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver listens only while the screen is in the foreground and is unregistered in
        // onPause, so paired calls keep it registered at most once.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal, new IntentFilter(SmartControlApplication.class.getName()));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverLocal);
    }

    private final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast device is matched against listed items by equality.
            Device device = intent.getParcelableExtra("DEVICE");
            if (mAdapter != null) {
                // Only the first matching item is considered
                for (DeviceItem item : mAdapter.getDeviceItems()) {
                    if (item.device.equals(device)) {
                        // The row is replaced with a copy only when its validity changed while a
                        // mesh entry point is connected, or its scanned flag changed in any mode.
                        // This avoids redrawing on every broadcast.
                        if ((DeviceManager.getInstance().isMeshEnabled()&&DeviceManager.getInstance().isConnectedToMeshEntryPoint()&&item.device.isValid() != device.isValid()) || item.device.isScanned() != device.isScanned()) {
                            item.device = device.clone();
                            mAdapter.updateItem(item);
                        }
                        break;
                    }
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // The database helper and text watcher are released only if onCreate got far enough to set
        // them.
        super.onDestroy();
        if (mHelper != null) {
            mHelper.close();
        }

        if (mDisplayName != null) {
            mDisplayName.getEditText().removeTextChangedListener(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_group_settings, menu);
        // Delete is offered only for normal groups and for rooms without devices.
        if (mGroupType != TYPE_NORMAL || (mAdapter.isRoomAdapter() && !mIsEmpty)) {
            menu.findItem(R.id.menu_delete).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_save:
                save();
                return true;
            case R.id.menu_delete:
                delete();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Nothing
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any validation error from a previous save is cleared as soon as the name is edited.
        mDisplayName.setErrorEnabled(false);

        if (mCreateRoom) {
            if (mDisplayName.getEditText() != null) {
                // Room type follows the position of the matching suggestion, starting at 1
                int roomType = 1;
                // Each suggestion is tried as a case-insensitive substring of the typed name. For
                // example, typing "Big Kitchen" when "Kitchen" is the third suggestion sets type
                // 3. If nothing matches, the type is left unchanged.
                for (String roomName : getRoomSuggestions()) {
                    if (mDisplayName.getEditText().getText().toString().toLowerCase().matches(".*" + roomName.toLowerCase() + ".*")) {
                        mGroupItem.type = roomType;
                        break;
                    }
                    roomType++;
                }
                // A match on the fifteenth suggestion is stored as type 14, so both map to the
                // same room type.
                if(mGroupItem.type == 15){
                    mGroupItem.type = 14;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cover_button) {
            askChangePhotoDialog();
        }
    }

    @Override
    public void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Nothing happens when no camera app can handle the intent or the image file cannot be
        // created.
        if (intent.resolveActivity(getPackageManager()) != null) {
            File photo = null;
            try {
                // Create an image file name
                photo = ChangePhotoDialogFragment.createImageFile(getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (photo != null) {
                // The file is exposed through the app's FileProvider authority so the camera app
                // can write to it. mUri is kept for onActivityResult.
                mUri = FileProvider.getUriForFile(
                        getApplicationContext(),
                        getApplicationContext().getPackageName()+".fileprovider",
                        photo
                );
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
                startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
            }
        }
    }

    @Override
    public void choosePhoto() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Opens a chooser over every app that can return an openable image. If none is found,
            // the exception is only printed.
            startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE_CHOOSE_PHOTO);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void restoreDefaultPhoto() {
        // Uses the same fallback order as onCreate. The image is cleared so the next save stores
        // no custom picture.
        if (defaultImageResource != -1) {
            mCover.setImageResource(defaultImageResource);
        } else {
            mCover.setImageResource(getCoverImage());
        }
        mGroupItem.image = null;
    }

    private List<String> getRoomSuggestions() {
        List<String> suggestions = new ArrayList<>();
        suggestions.addAll(Arrays.asList(getResources().getStringArray(R.array.room_suggestions)));
        return suggestions;
    }

    private void delete() {
        // Confirmation comes first. Cancel does nothing, and only the positive button deletes.
        new AlertDialog.Builder(this).setMessage(mAdapter.isRoomAdapter() ? R.string.dialog_delete_room : R.string.dialog_delete_group).setNegativeButton(android.R.string.cancel, null).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Groups also need their members' mesh group lists rewritten, while rooms only
                // lose their database row.
                if (!mAdapter.isRoomAdapter()) {
                    GroupSettingsActivity.this.notify(GroupSettingsActivity.this, "PROGRESS_MESSAGE");

                    for (DeviceItem deviceItem : mGroupItem.deviceItems) {
                        if (DeviceUtils.isMeshDevice(deviceItem.device)) {
                            // Every mesh member's uuid is recorded with
                            // DelayedMeshOperationManager, even when the device is not queued for
                            // an immediate write below.
                            DelayedMeshOperationManager.addOperation(getApplicationContext(), deviceItem.device.uuid);
                            // A member is queued when it is valid while a mesh entry point is
                            // connected, or when it was scanned otherwise.
                            if(((DeviceManager.getInstance().isMeshEnabled()&&DeviceManager.getInstance().isConnectedToMeshEntryPoint()&& deviceItem.device.isValid()) || (!DeviceManager.getInstance().isMeshEnabled()|| !DeviceManager.getInstance().isConnectedToMeshEntryPoint()) && deviceItem.device.isScanned())){
                                // getDeviceByAddress may give null. Such members are not queued.
                                Device d = DeviceManager.getInstance().getDeviceByAddress(deviceItem.device.hardwareAddress);
                                if (d != null) {
                                    mDevices.add(d);
                                }
                            }
                        }
                    }
                    // Membership rows and the group row are deleted before any device is written,
                    // so the lists built later in setMeshGroupIdToDevices are computed without
                    // this group.
                    SelectionBuilder builder = new SelectionBuilder().where("group_uuid LIKE ?", mGroupItem.uuid);
                    mHelper.delete("devices_groups", builder.getSelection(), builder.getSelectionArgs());

                    builder = new SelectionBuilder().where("uuid LIKE ?", mGroupItem.uuid);
                    mHelper.delete("groups", builder.getSelection(), builder.getSelectionArgs());

                    // Without a mesh entry point, auto-connect is suspended so the direct
                    // connection opened for the writes is not disturbed. Every exit path turns it
                    // back on.
                    if(!DeviceManager.getInstance().isMeshEnabled()|| !DeviceManager.getInstance().isConnectedToMeshEntryPoint()){
                        DeviceManager.getInstance().disableAutoConnect();
                    }

                    // Fallback end of the operation: if the queue has not drained within mTimeout,
                    // any direct connection is closed, auto-connect restored and the screen
                    // finished. The empty-queue path cancels this timer.
                    mCountDownTimer = new CountDownTimer(mTimeout,1000) {
                        @Override
                        public void onTick(long l) {}
                        @Override
                        public void onFinish() {
                            if (!DeviceManager.getInstance().isMeshEnabled() || !DeviceManager.getInstance().isConnectedToMeshEntryPoint()) {
                                if(mController!=null) {
                                    mController.disconnect();
                                    mController.unregisterDeviceListener(setMeshGroupListener);
                                }
                                DeviceManager.getInstance().enableAutoConnect();
                            }
                            finish();
                        }

                    }.start();

                    // Starts the write chain. With an empty queue it finishes at once with a
                    // success message.
                    setMeshGroupIdToDevices();

                } else {
                    SelectionBuilder builder = new SelectionBuilder().where("uuid LIKE ?", mGroupItem.uuid);
                    mHelper.delete("rooms", builder.getSelection(), builder.getSelectionArgs());
                    finish();
                }
            }
        }).show();
    }

    private void save() {
        View focus = getCurrentFocus();

        if (focus != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }

        // Hiding the keyboard and moving focus to the header layout take focus off the name field
        // before it is validated.
        mLinearLayout.requestFocus();

        String displayName = mDisplayName.getEditText().getText().toString();
        boolean isErrorOccured = false;

        // Both checks run, so a room name can fail on both and the last message set is the one
        // shown. Nothing is saved while either fails.
        if (displayName.isEmpty()) {
            mDisplayName.setError(getString(R.string.display_name_required));
            isErrorOccured = true;
        }

        // Uniqueness is checked only for a new room or a renamed one. For example, saving room
        // "Kitchen" unchanged skips the check.
        if (mAdapter.isRoomAdapter() && (mCreateRoom || !displayName.equals(mGroupItem.displayName)) && !RoomUtils.isFreeRoomName(this, displayName)) {
            mDisplayName.setError(getString(R.string.room_already_exists, displayName));
            isErrorOccured = true;
        }

        if (isErrorOccured) {
            return;
        }

        mGroupItem.displayName = mDisplayName.getEditText().getText().toString();
        // Compares each row's checked state with current membership. Newly checked devices are
        // added and unchecked members removed, and mesh devices in either case are recorded and,
        // if valid, queued for a group list write.
        for (DeviceItem deviceItem : mAdapter.getDeviceItems()) {
            boolean isChecked = mAdapter.isItemChecked(mAdapter.getPosition(deviceItem));
            if (isChecked && !mGroupItem.deviceItems.contains(deviceItem)) {
                if (DeviceUtils.isMeshDevice(deviceItem.device)) {
                    DelayedMeshOperationManager.addOperation(getApplicationContext(), deviceItem.device.uuid);
                    if(((DeviceManager.getInstance().isMeshEnabled()&&DeviceManager.getInstance().isConnectedToMeshEntryPoint()&& deviceItem.device.isValid()) || (!DeviceManager.getInstance().isMeshEnabled()|| !DeviceManager.getInstance().isConnectedToMeshEntryPoint()) && deviceItem.device.isValid())){
                        // The live device is looked up by address or uuid. A null result means the
                        // change is stored in the database but no immediate write is queued for
                        // it.
                        Device d = DeviceManager.getInstance().getDeviceByAddressOrUUID(deviceItem.device.hardwareAddress, deviceItem.device.getUUID());
                        if(d!=null) {
                            mDevices.add(d);
                        }
                    }
                }
                mGroupItem.deviceItems.add(deviceItem);

            } else if (!isChecked && mGroupItem.deviceItems.contains(deviceItem)) {
                if (DeviceUtils.isMeshDevice(deviceItem.device)) {
                    DelayedMeshOperationManager.addOperation(getApplicationContext(), deviceItem.device.uuid);

                    if (((DeviceManager.getInstance().isMeshEnabled() && DeviceManager.getInstance().isConnectedToMeshEntryPoint() && deviceItem.device.isValid()) || (!DeviceManager.getInstance().isMeshEnabled() || !DeviceManager.getInstance().isConnectedToMeshEntryPoint()) && deviceItem.device.isValid())) {
                        Device d = DeviceManager.getInstance().getDeviceByAddressOrUUID(deviceItem.device.hardwareAddress, deviceItem.device.getUUID());
                        if (d != null) {
                            mDevices.add(d);
                        }
                    }
                }
                mGroupItem.deviceItems.remove(deviceItem);
            }
        }

        // The database is written before the device writes start, so the lists sent to devices
        // follow the saved membership.
        saveGroupInDatabase();

        if(!DeviceManager.getInstance().isMeshEnabled()|| !DeviceManager.getInstance().isConnectedToMeshEntryPoint()) {
            DeviceManager.getInstance().disableAutoConnect();
        }

        notify(GroupSettingsActivity.this, "PROGRESS_MESSAGE");

        // Same fallback as in delete: after mTimeout any direct controller is disconnected,
        // auto-connect restored and the activity finished, whether or not every write was
        // acknowledged.
        mCountDownTimer = new CountDownTimer(mTimeout,1000) {
            @Override
            public void onTick(long l) {}
            @Override
            public void onFinish() {
                if (!DeviceManager.getInstance().isMeshEnabled() || !DeviceManager.getInstance().isConnectedToMeshEntryPoint()) {
                    if(mController!=null){
                        mController.disconnect();
                        mController.unregisterDeviceListener(setMeshGroupListener);
                    }
                    DeviceManager.getInstance().enableAutoConnect();
                }
                finish();
            }

        }.start();

        setMeshGroupIdToDevices();
    }

    private void refreshWithDeviceManager() {
        // Each listed device is replaced by a copy of the matching device from the manager's
        // scanned map, so rows show current scan state. The adapter is then cleared and refilled
        // with the same items.
        ArrayList<DeviceItem> items = mAdapter.getDeviceItems();
        for (DeviceItem deviceItem : items) {
            for (Device device : DeviceManager.getInstance().getScannedDeviceToControllerMap().keySet()) {
                if (deviceItem.device.equals(device)) {
                    deviceItem.device = device.clone();
                    break;
                }
            }
        }
        mAdapter.clear();
        mAdapter.setItems(items);
    }

    /**
     * Handles only the queue head. It is called again from setMeshGroupListener after each
     * "mesh_groups" read-back, so devices are written one at a time.
     */
    private void setMeshGroupIdToDevices() {
        if (!mDevices.isEmpty()){
            Device d = mDevices.get(0);
            if (d != null) {
                // Without a mesh entry point, the device's own controller is obtained (the second
                // argument is true here) and the write is sent only if it is already connected.
                // Otherwise connect is called.
                if (!DeviceManager.getInstance().isMeshEnabled() || !DeviceManager.getInstance().isConnectedToMeshEntryPoint()) {
                    d = DeviceManager.getInstance().getDeviceByAddressOrUUID(d.hardwareAddress, d.getUUID());
                    mController = DeviceManager.getInstance().getController(d, true);

                    // A BluefiController is swapped for its mesh device controller, since the
                    // write is cast to TelinkMeshController.
                    if (mController instanceof BluefiController) {
                        mController = ((BluefiController) mController).getMeshDeviceController();
                    }

                    mController.registerDeviceListener(setMeshGroupListener);
                    if (mController.isConnected()) {
                        // The group list is built from the device at the time of writing and sent
                        // to the device's own mesh id.
                        List<Integer> groups = MeshUtils.getMeshGroups(this, mController.getDevice());
                        ((TelinkMeshController) mController).writeInternal(mController.getDevice().meshId, "mesh_groups",
                                new Object[]{groups});
                    } else {
                        mController.connect();
                    }
                } else {
                    // With a mesh entry point connected, a BluefiController is replaced by a copy
                    // of the connected controller pointed at the target device. The write then
                    // travels through the existing connection.
                    d = DeviceManager.getInstance().getDeviceByAddressOrUUID(d.hardwareAddress, d.getUUID());
                    DeviceController controller = DeviceManager.getInstance().getController(d, false);

                    if (controller instanceof BluefiController) {
                        controller = DeviceManager.getInstance().getConnectedController().clone();
                        ((TelinkMeshController) controller).setDevice(d);
                    }

                    controller.registerDeviceListener(setMeshGroupListener);

                    // No connect step is needed in this branch. The write is issued immediately
                    // and the listener waits for its read-back.
                    List<Integer> groups = MeshUtils.getMeshGroups(this, controller.getDevice());
                    ((TelinkMeshController) controller).writeInternal(controller.getDevice().meshId, "mesh_groups",
                            new Object[]{groups});
                }
            }
        }  else {
            // Empty queue: auto-connect is restored if it was suspended, success is reported, and
            // the timer is cancelled. Both callers start the timer before the first call, so it is
            // set here.
            if(!DeviceManager.getInstance().isMeshEnabled()|| !DeviceManager.getInstance().isConnectedToMeshEntryPoint()){
                DeviceManager.getInstance().enableAutoConnect();
            }
            notify(GroupSettingsActivity.this, "SUCCEED_MESSAGE");
            mCountDownTimer.cancel();
            finish();
        }
    }

    private void saveGroupInDatabase() {
        ContentValues values = new ContentValues();
        // Groups store uuid, name, image and group id. Rooms also store their type.
        if (!mAdapter.isRoomAdapter()) {
            values.put("uuid", mGroupItem.uuid);
            values.put("displayName", mGroupItem.displayName);
            values.put("image", mGroupItem.image);
            values.put("address", mGroupItem.groupId);
            // Membership is rewritten in full: every row for the group is deleted, then one row is
            // inserted per current member. Removed devices therefore drop out without separate
            // deletes.
            SelectionBuilder builder = new SelectionBuilder().where("group_uuid LIKE ?", mGroupItem.uuid);
            mHelper.delete("devices_groups", builder.getSelection(), builder.getSelectionArgs());
            for (DeviceItem deviceItem : mGroupItem.deviceItems) {
                ContentValues deviceGroupValues = new ContentValues();
                deviceGroupValues.put("device_uuid", deviceItem.device.uuid);
                deviceGroupValues.put("group_uuid", mGroupItem.uuid);
                mHelper.insert("devices_groups", deviceGroupValues);
            }
            // Acts as an upsert: the row is inserted only when no row with this uuid was updated.
            if (mHelper.update("groups", values, "uuid LIKE ?", new String[]{mGroupItem.uuid}) == 0) {
                mHelper.insert("groups", values);
            }
        } else {
            // Compares the new name with the display name held in values at this point.
            boolean roomNameChanged = !mGroupItem.displayName.equals(values.getAsString("displayName"));
            values.put("uuid", mGroupItem.uuid);
            values.put("displayName", mGroupItem.displayName);
            values.put("image", mGroupItem.image);
            values.put("address", mGroupItem.groupId);
            values.put("type", mGroupItem.type);
            // Same update-then-insert pattern as for groups, keyed on the room uuid.
            if (mHelper.update("rooms", values, "uuid LIKE ?", new String[]{mGroupItem.uuid}) == 0) {
                mHelper.insert("rooms", values);
            }
            if (roomNameChanged ) {
                // After 3 s, every device row linked to this room by roomUuid gets the room's
                // current name. The runnable reads mGroupItem and mHelper when it runs, not when
                // it is posted.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SelectionBuilder builder = new SelectionBuilder().where("roomUuid LIKE ?", mGroupItem.uuid);
                        ContentValues values = new ContentValues();
                        values.put("roomUuid", mGroupItem.uuid);
                        values.put("room", mGroupItem.displayName);
                        mHelper.update("devices", values, builder.getSelection(), builder.getSelectionArgs());
                    }
                }, 3000);
            }
        }
    }

    /**
     * Reacts only to "mesh_groups" read-backs, which mark the current head's write as done. Other
     * properties are just passed to the superclass.
     */
    private final SimpleDeviceListener setMeshGroupListener = new SimpleDeviceListener() {
        @Override
        public void onRead(DeviceController controller, String property, Object... values) {
            super.onRead(controller, property, values);
            if(property.equals("mesh_groups")){
                // The listener is removed from this controller first, so the next device's write
                // does not trigger it twice.
                controller.unregisterDeviceListener(this);

                // In mesh mode the queue head is dropped. Otherwise the direct connection is
                // closed and the controller's device is removed by equality before the next device
                // is handled.
                if ((DeviceManager.getInstance().isMeshEnabled() && DeviceManager.getInstance().isConnectedToMeshEntryPoint())) {
                    mDevices.remove(mDevices.get(0));
                }else{
                    controller.disconnect();
                    mDevices.remove(controller.getDevice());
                }

                setMeshGroupIdToDevices();
            }
        }
    };

}
