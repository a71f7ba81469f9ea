/*
 * Runs the app's cloud sync end to end against the local server, with a verified account made and
 * signed in for each test and deleted again in the tear-down. The first test stores rows locally,
 * reads the sync request count before each change, then plays the sync manager with
 * performRequestedSync and polls the server for the result. A receiver counts sync-finished
 * broadcasts so that each step can wait for its own sync. It then wipes local storage and checks
 * that one requested sync brings everything back, including a rename made on the server.
 */
package com.melmelio.smart.control.cloud;

import static com.melmelio.smart.control.MiscJobs.idleUntil;
import static com.melmelio.smart.control.cloud.CloudJobs.PASSWORD;
import static com.melmelio.smart.control.cloud.CloudJobs.app;
import static com.melmelio.smart.control.cloud.CloudJobs.performRequestedSync;
import static com.melmelio.smart.control.cloud.CloudJobs.syncRequests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import com.melmelio.core.cloud.SyncAdapter;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.model.devices.WifiLight_ESMLw_c9_E27;
import com.melmelio.core.util.AccountUtils;
import com.melmelio.core.util.GroupUtils;
import com.melmelio.core.util.MeshCredentialsUtils;
import com.melmelio.core.util.RoomUtils;
import com.melmelio.smart.control.db.PreferencesHelper;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.UUID;

/**
 * The cloud sync of rooms, devices, groups, mesh credentials and preferences between the local
 * database and the server, requested the way the app requests it and run by the adapter that
 * SyncService hosts.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobTest {
    /**
     * The account of the running test. It is set before the account is made, so the tear-down also
     * removes one whose test failed halfway; it stays null if the test made none.
     */
    private String mEmail;

    @Before
    public void setUp() {
        // Ends any sync thread left by an earlier test and drops the singletons, so this test's
        // database and broadcasts are its own.
        CloudJobs.freshProcess();
    }

    @After
    public void tearDown() {
        if (mEmail != null) {
            // A missing account is ignored, and nobody is left signed in afterwards.
            CloudJobs.deleteUser(mEmail, PASSWORD);
        }
    }

    /** Waits until the server has the signed-in user's object of the class with the uuid. */
    private static ParseObject serverObject(String className, String uuid) {
        // One-element array, because the polling lambda can only write to an effectively final
        // local.
        ParseObject[] found = new ParseObject[1];
        idleUntil(className + " " + uuid + " on the server", () -> {
            try {
                // getFirst throws when nothing matches. Any ParseException counts as not uploaded
                // yet, so idleUntil polls again.
                found[0] = ParseQuery.getQuery(className).whereEqualTo("owner", ParseUser.getCurrentUser())
                        .whereEqualTo("uuid", uuid).getFirst();
                return true;
            } catch (ParseException e) {
                return false;
            }
        });
        return found[0];
    }

    private static String localValue(String table, String column, String selection, String... args) {
        try (Cursor cursor = DatabaseHelper.getInstance(app()).query(table, new String[]{column}, selection, args, null)) {
            // Null when no row matches. The download wait relies on this to see that the settings
            // row has come back.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Test
    public void syncSendsLocalChangesAndBringsTheAccountToAnotherPhone() throws Exception {
        // Set before the account exists, so the tear-down deletes it even if a later step fails.
        mEmail = CloudJobs.uniqueEmail();
        CloudJobs.createVerifiedUser(mEmail, "Grace", "Hopper");
        // Returns only after the first sync has ended and the mesh credentials are stored locally.
        CloudJobs.signIn(mEmail, PASSWORD);
        Context app = app();
        Account account = CloudJobs.systemAccount(mEmail);
        DatabaseHelper helper = DatabaseHelper.getInstance(app);
        // Counts the ends of syncs of rooms, devices and groups.
        int[] finished = new int[1];
        // Registered after sign-in has seen its own sync end, so the count starts at zero for this
        // test's syncs.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished[0]++;
            }
        }, new IntentFilter(SyncAdapter.ACTION_SYNC_FINISHED));

        // Up: each local change asks for an upload of its class, as the screens make them.
        int before = syncRequests(account);
        // The count read just before this change makes performRequestedSync wait for the request
        // this change records, not an older one.
        String roomUuid = RoomUtils.createNewRoom(app, helper, "Kitchen");
        performRequestedSync(account, before);
        ParseObject room = serverObject("Room", roomUuid);
        assertEquals("Kitchen", room.getString("displayName"));

        before = syncRequests(account);
        String deviceUuid = UUID.randomUUID().toString();
        ContentValues device = new ContentValues();
        device.put("uuid", deviceUuid);
        device.put("friendlyName", "ESMLw");
        device.put("modelName", WifiLight_ESMLw_c9_E27.MODEL_NAME);
        device.put("displayName", "Lamp");
        device.put("room", "Kitchen");
        device.put("roomUuid", roomUuid);
        device.put("macAddress", "AA:BB:CC:DD:EE:01");
        // performRequestedSync blocks until a new request exists, so this insert must record one.
        helper.insert("devices", device);
        performRequestedSync(account, before);
        // Waits for the first counted sync end, so the device upload has finished before its
        // server object is read.
        idleUntil("the device sync", () -> finished[0] == 1);
        ParseObject parseDevice = serverObject("Device", deviceUuid);
        // The typedRoom pointer must name the uploaded room, so the upload turned roomUuid into
        // the room's objectId.
        assertEquals(room.getObjectId(), parseDevice.getParseObject("typedRoom").getObjectId());

        before = syncRequests(account);
        String groupUuid = UUID.randomUUID().toString();
        // Kept as a string because localValue returns the column as text.
        String groupAddress = String.valueOf(GroupUtils.getFreeGroupId(app));
        ContentValues member = new ContentValues();
        member.put("device_uuid", deviceUuid);
        member.put("group_uuid", groupUuid);
        // The membership goes in before the group row, so a sync of the group finds its device
        // already linked.
        helper.insert("devices_groups", member);
        ContentValues group = new ContentValues();
        group.put("uuid", groupUuid);
        group.put("displayName", "Evening");
        group.put("address", groupAddress);
        helper.insert("groups", group);
        performRequestedSync(account, before);
        idleUntil("the group sync", () -> finished[0] == 2);
        ParseObject parseGroup = serverObject("Group", groupUuid);
        // get(0) assumes the relation holds exactly the one lamp added above.
        assertEquals(deviceUuid, parseGroup.getRelation("devices").getQuery().find().get(0).getString("uuid"));

        before = syncRequests(account);
        PreferencesHelper.isNewsletterChecked(helper);
        PreferencesHelper.update(helper, true);
        performRequestedSync(account, before);
        // Exactly one Preferences object means the update replaced the choice rather than adding a
        // second one.
        idleUntil("the newsletter choice on the server", () -> CloudJobs.serverCount("Preferences") == 1);
        assertEquals(true, ParseQuery.getQuery("Preferences").getFirst().getBoolean("newsletter_opt_in"));

        // The mesh credentials made at sign-in went up with the first sync.
        idleUntil("the mesh credentials on the server", () -> CloudJobs.serverCount("Credential") == 1);
        Map<String, String> mesh = MeshCredentialsUtils.getCredentialsFromLocalPreferences(app);
        // The mesh name, password and long-term key are stored in a Credential with service
        // "mesh", under client_id, access_token and refresh_token.
        ParseObject credential = ParseQuery.getQuery("Credential").whereEqualTo("service", "mesh").getFirst();
        assertEquals(mesh.get("MESH_NAME"), credential.getString("client_id"));
        assertEquals(mesh.get("MESH_PASSWORD"), credential.getString("access_token"));
        assertEquals(mesh.get("MESH_LTK"), credential.getString("refresh_token"));

        // Meanwhile another phone renames the lamp.
        parseDevice.put("displayName", "Reading lamp");
        // Saved as the signed-in user straight to the server, so only a download can bring the new
        // name back.
        parseDevice.save();

        // Down: a phone of this account with nothing stored gets everything back from one sync.
        helper.clear();
        // Both local stores are emptied, so everything checked below must come from the server.
        AccountUtils.clearSharedPreferences(app);
        before = syncRequests(account);
        SyncAdapter.requestSync(app, false);
        performRequestedSync(account, before);
        // The third counted sync end is polled together with the credentials and the settings row,
        // because these may land apart from that broadcast.
        idleUntil("the download", () -> finished[0] == 3
                && MeshCredentialsUtils.getCredentialsFromLocalPreferences(app).get("MESH_PASSWORD") != null
                && localValue("settings", "newsletter_opt_in", null) != null);

        assertEquals("Kitchen", localValue("rooms", "displayName", "uuid = ?", roomUuid));
        assertEquals("Reading lamp", localValue("devices", "displayName", "uuid = ?", deviceUuid));
        assertEquals(roomUuid, localValue("devices", "roomUuid", "uuid = ?", deviceUuid));
        assertEquals(groupAddress, localValue("groups", "address", "uuid = ?", groupUuid));
        assertEquals(deviceUuid, localValue("devices_groups", "device_uuid", "group_uuid = ?", groupUuid));
        // Comparing the whole map shows the same credentials came back, not newly made ones.
        assertEquals(mesh, MeshCredentialsUtils.getCredentialsFromLocalPreferences(app));
        assertEquals("1", localValue("settings", "newsletter_opt_in", null));
        // Even on an emptied phone, the download leaves the room migration marked done.
        assertEquals(true, RoomUtils.isMigrationDone(app));
    }

    @Test
    public void signInMakesPlainAsciiMeshCredentials() throws Exception {
        mEmail = CloudJobs.uniqueEmail();
        CloudJobs.createVerifiedUser(mEmail, "Grace", "Hopper");
        CloudJobs.signIn(mEmail, PASSWORD);
        Map<String, String> mesh = MeshCredentialsUtils.getCredentialsFromLocalPreferences(app());
        // Each value must be exactly eight visible ASCII characters: "abcd1234" passes, while
        // "abcd 123" (a space) and "abcd12345" (nine characters) fail. The map is the failure
        // message.
        assertTrue(mesh.toString(), mesh.get("MESH_PASSWORD").matches("\\p{Graph}{8}") && mesh.get("MESH_LTK").matches("\\p{Graph}{8}"));
    }
}
