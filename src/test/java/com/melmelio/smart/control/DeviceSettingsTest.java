/*
 * Runs a device's settings screen end to end under Robolectric. A room pair and a lamp are saved
 * in the cloud, the user signs in, and a long press on the home screen's device list opens the
 * settings activity from the intent the home asked for. The test checks three things: an empty
 * name is refused; a new name and room reach the local devices table and leave a delayed mesh
 * operation for the lamp; and deleting the out-of-range lamp asks for confirmation before it
 * leaves the database and the list. LocalHome.JobTest gives each test a fresh account and removes
 * it afterwards.
 */
package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.melmelio.core.DelayedMeshOperationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

/**
 * A device's settings, opened by a long press on the devices page: its name and room, and its
 * removal from the home.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest extends LocalHome.JobTest {

    /**
     * The list lives in the fragment held by R.id.container, so this only works once the home is
     * set up and idled. It is laid out on each call so that getChildAt returns real rows.
     */
    private static RecyclerView devices(SmartControlActivity home) {
        return LocalHome.layout((RecyclerView) home.getSupportFragmentManager().findFragmentById(R.id.container)
                .getView().findViewById(R.id.list_devices));
    }

    /**
     * The row index counts room header rows as well, which is why the callers pass 1 for the only
     * device under its room.
     */
    private static DeviceSettingsActivity longPress(SmartControlActivity home, int row) {
        devices(home).getChildAt(row).performLongClick();
        // Robolectric records the started intent without launching anything, so the settings
        // activity is built from that intent here; getNextStartedActivity also consumes it.
        DeviceSettingsActivity settings = Robolectric.buildActivity(DeviceSettingsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // Lets the work the settings screen posts on start run before its fields are read.
        LocalHome.idle();
        return settings;
    }

    /**
     * Fails the test unless the newest dialog is showing with exactly this message, then hands it
     * back so the caller can press its buttons.
     */
    private static AlertDialog dialog(String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    @Test
    public void longPressedDevice_isRenamedMovedAndDeleted() {
        LocalHome.room("Kitchen", 5);
        // The living room's uuid is kept to check later that roomUuid follows the new room name.
        String livingRoom = LocalHome.room("Living room", 1);
        String lamp = LocalHome.device("ESMLm-c9", "Lamp", "Kitchen", "a4:c1:38:00:00:01");
        // The first sync after sign-in copies the cloud's rooms and device into the local database
        // before the list is read.
        SmartControlActivity home = Robolectric.buildActivity(SmartControlActivity.class, LocalHome.signIn()).setup().get();
        LocalHome.idle();

        DeviceSettingsActivity settings = longPress(home, 1);
        TextInputLayout name = settings.findViewById(R.id.display_name);
        TextInputLayout room = settings.findViewById(R.id.room);
        assertEquals("Lamp", name.getEditText().getText().toString());
        assertEquals("Kitchen", room.getEditText().getText().toString());

        // a name is required
        name.getEditText().setText("");
        shadowOf(settings).clickMenuItem(R.id.menu_save);
        // A refused save keeps the screen open and puts the error on the name's TextInputLayout
        // instead.
        assertFalse(settings.isFinishing());
        assertEquals(settings.getString(R.string.display_name_required), name.getError().toString());

        name.getEditText().setText("Desk lamp");
        room.getEditText().setText("Living room");
        shadowOf(settings).clickMenuItem(R.id.menu_save);
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // There is no selection: the lamp is the only device, so the first row is the one that was
        // saved.
        Cursor row = LocalHome.db().query("devices", new String[]{"displayName", "room", "roomUuid"}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(Arrays.asList("Desk lamp", "Living room", livingRoom), Arrays.asList(row.getString(0), row.getString(1), row.getString(2)));
        row.close();
        // the lamp is out of range: its mesh groups are updated when it is met again
        assertTrue(DelayedMeshOperationManager.checkOperation(lamp));
        // Lets the home list refresh, so that it shows the lamp under its new room with its new
        // name.
        LocalHome.idle();
        assertEquals(Arrays.asList("Living room   〉", "Desk lamp"), LocalHome.texts(devices(home)));

        // Out of range, a mesh device can only be forgotten by the phone
        settings = longPress(home, 1);
        // For a device out of range, the delete menu shows the out-of-range confirmation instead
        // of removing the device at once.
        shadowOf(settings).clickMenuItem(R.id.menu_delete);
        AlertDialog delete = dialog(settings.getString(R.string.dialog_delete_out_of_range_mesh));
        assertEquals(settings.getString(R.string.delete_anyway), delete.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LocalHome.idle();
        assertTrue(settings.isFinishing());
        Cursor none = LocalHome.db().query("devices", null, null, null, null);
        assertEquals(0, none.getCount());
        none.close();
        // No text is left at all, so the room header disappears along with its last device.
        assertEquals(Collections.emptyList(), LocalHome.texts(devices(home)));
    }
}
