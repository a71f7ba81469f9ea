/*
 * Covers groups and rooms, which are both made and edited on the group settings screen. The first
 * test brings up a mesh with a bridge plug in range and opens the groups page. It then makes a
 * group holding only the plug and checks the groups table, the devices_groups link and the group
 * addresses the plug's mesh node was given. The second test works on the rooms screen. It refuses
 * a duplicate room name, saves a new room and renames a room while its device keeps the same
 * roomUuid. Finally it deletes an empty room. Both tests start from LocalHome.JobTest's fresh
 * account.
 */
package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.impl.MeshHome;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.meshradio.MeshRadio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * Groups and rooms: made and edited on the group settings screen, from the groups page and from
 * the rooms screen. The mesh devices of a group are told the groups they are in.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsAndRoomsTest extends LocalHome.JobTest {

    /**
     * Works for any activity whose list has the android.R.id.list id; the list is laid out so that
     * its rows exist.
     */
    private static RecyclerView list(android.app.Activity activity) {
        return LocalHome.layout((RecyclerView) activity.findViewById(android.R.id.list));
    }

    /**
     * The name field sits in the first row of the settings list, above the rooms and devices.
     */
    private static EditText name(GroupSettingsActivity settings) {
        return ((TextInputLayout) list(settings).getChildAt(0).findViewById(R.id.display_name)).getEditText();
    }

    /**
     * Reads a whole table ordered by displayName, so the first row is the one with the lowest
     * name.
     */
    private static Cursor query(String table, String... columns) {
        return LocalHome.db().query(table, columns, null, null, "displayName");
    }

    @Test
    public void groupsPage_newGroup_isSavedAndItsMeshMembersJoinIt() throws InterruptedException {
        MeshHome.meshOfTheAccount();
        LocalHome.room("Kitchen", 5);
        LocalHome.room("Living room", 1);
        LocalHome.device("ESMLm-c9", "Lamp", "Kitchen", "a4:c1:38:00:00:02");
        // the plug's mesh chip is in the home mesh and in range: it becomes the mesh entry point
        MeshRadio.Node node = MeshHome.bridgePlug("Living room");
        // The plug's uuid is derived from its hardware address and is compared below with the
        // group's only member.
        String plug = HardwareUtils.getUuid(MeshHome.PLUG);
        // The fragment extra makes the home open on the groups page instead of the devices page.
        Intent intent = LocalHome.signIn().putExtra("fragment", GroupsFragment.class.getName());
        MeshHome.switchOn();
        SmartControlActivity home = Robolectric.buildActivity(SmartControlActivity.class, intent).setup().get();
        // Polls at most 100 times. Each pass sleeps 10 ms of real time so background threads can
        // progress, then runs 100 ms of main-looper time for what they post back. That gives
        // roughly one real second and ten looper seconds.
        for (int i = 0; i < 100 && !DeviceManager.getInstance().isConnectedToMeshEntryPoint(); i++) {
            Thread.sleep(10);
            LocalHome.idle(100);
        }
        assertTrue(DeviceManager.getInstance().isConnectedToMeshEntryPoint());

        shadowOf(home).clickMenuItem(R.id.add);
        GroupSettingsActivity settings = Robolectric.buildActivity(GroupSettingsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        LocalHome.idle();
        // every device that can be switched, by room
        RecyclerView devices = list(settings);
        // One header text, then each room (by name) followed by its switchable devices.
        assertEquals(Arrays.asList("SmartGROUP", "Kitchen", "Lamp", "Living room", "Plug"), LocalHome.texts(devices));
        name(settings).setText("Evening");
        // Child 4 matches the fifth text, Plug, so only the plug is ticked for the new group.
        devices.getChildAt(4).findViewById(R.id.line).performClick();
        shadowOf(settings).clickMenuItem(R.id.menu_save);
        // The save does not finish at once, so the same sleep-and-idle polling waits for it.
        for (int i = 0; i < 100 && !settings.isFinishing(); i++) {
            Thread.sleep(10);
            LocalHome.idle(100);
        }
        assertTrue(settings.isFinishing());

        Cursor groups = query("groups", "uuid", "displayName", "address");
        assertTrue(groups.moveToFirst());
        assertEquals("Evening", groups.getString(1));
        // The group's address is compared below with the node's groups, next to 32769: the living
        // room's address from LocalHome.room, 32768 plus its type 1.
        int address = groups.getInt(2);
        Cursor members = LocalHome.db().query("devices_groups", new String[]{"device_uuid"}, "group_uuid = ?", new String[]{groups.getString(0)}, null);
        groups.close();
        assertTrue(members.moveToFirst());
        assertEquals(plug, members.getString(0));
        // Checks that the plug is the only member, not just the first one.
        assertEquals(1, members.getCount());
        members.close();
        // the plug's mesh chip is told its room (Living room) and its new group
        assertEquals(Arrays.asList(32769, address), Arrays.asList(node.groups.toArray()));

        LocalHome.idle();
        // The groups page row shows the group's name and its count text.
        assertEquals(Arrays.asList("Evening", "1 / 1"), LocalHome.texts(home.getSupportFragmentManager().findFragmentById(R.id.container).getView()));
    }

    @Test
    public void roomsScreen_addsRenamesAndDeletesRooms() {
        // The kitchen's uuid is kept because a rename has to keep it on the device.
        String kitchen = LocalHome.room("Kitchen", 5);
        LocalHome.device("ESMLm-c9", "Lamp", "Kitchen", "a4:c1:38:00:00:01");
        // Signing in here only syncs the account's data; the rooms screen is then built without
        // any intent.
        LocalHome.signIn();
        RoomsActivity rooms = Robolectric.buildActivity(RoomsActivity.class).setup().get();
        // Each room row shows its name and its device count.
        assertEquals(Arrays.asList("Kitchen", "1 device"), LocalHome.texts(list(rooms)));

        // A new room: named after a suggestion, it takes its type
        LocalHome.idle(1000);
        shadowOf(rooms).clickMenuItem(R.id.add);
        Intent add = shadowOf(rooms).getNextStartedActivity();
        // The flag tells the settings screen to make a room instead of a group.
        assertTrue(add.getBooleanExtra(GroupSettingsActivity.EXTRA_NEW_ROOM, false));
        GroupSettingsActivity settings = Robolectric.buildActivity(GroupSettingsActivity.class, add).setup().get();
        name(settings).setText("Kitchen");
        shadowOf(settings).clickMenuItem(R.id.menu_save);
        // A name already used by a room is refused, and the screen stays open with the error on
        // the name field.
        assertFalse(settings.isFinishing());
        assertEquals(settings.getString(R.string.room_already_exists, "Kitchen"),
                ((TextInputLayout) list(settings).getChildAt(0).findViewById(R.id.display_name)).getError().toString());
        name(settings).setText("Our garage");
        shadowOf(settings).clickMenuItem(R.id.menu_save);
        assertTrue(settings.isFinishing());
        LocalHome.idle();
        // The rooms list picks up the new room once the main looper runs.
        assertEquals(Arrays.asList("Kitchen", "1 device", "Our garage", "0 devices"), LocalHome.texts(list(rooms)));
        Cursor garage = LocalHome.db().query("rooms", new String[]{"type"}, "displayName = ?", new String[]{"Our garage"}, null);
        assertTrue(garage.moveToFirst());
        assertEquals(13, garage.getInt(0));
        garage.close();

        // Renaming a room moves its devices with it
        list(rooms).getChildAt(0).performClick();
        Intent edit = shadowOf(rooms).getNextStartedActivity();
        settings = Robolectric.buildActivity(GroupSettingsActivity.class, edit).setup().get();
        name(settings).setText("Cuisine");
        shadowOf(settings).clickMenuItem(R.id.menu_save);
        // Three seconds of looper time let the rename reach the devices table.
        LocalHome.idle(3000);
        Cursor lamp = LocalHome.db().query("devices", new String[]{"room", "roomUuid"}, null, null, null);
        assertTrue(lamp.moveToFirst());
        assertEquals("Cuisine", lamp.getString(0));
        // The device's room text changes while its roomUuid stays the kitchen's, so the device
        // follows the room by uuid.
        assertEquals(kitchen, lamp.getString(1));
        lamp.close();

        // An empty room is deleted
        list(rooms).getChildAt(1).performClick();
        // After the rename, the rooms sort as Cuisine then Our garage, so row 1 is the empty
        // garage.
        settings = Robolectric.buildActivity(GroupSettingsActivity.class, shadowOf(rooms).getNextStartedActivity()).setup().get();
        shadowOf(settings).clickMenuItem(R.id.menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LocalHome.idle();
        assertTrue(settings.isFinishing());
        // Only the renamed room is left, still with its one device.
        assertEquals(Arrays.asList("Cuisine", "1 device"), LocalHome.texts(list(rooms)));
    }
}
