/*
 * Drives the messaging service's onMessageReceived directly with hand-built FCM messages, against
 * a local home of one camera and one door sensor. It then reads back what Robolectric's shadows
 * recorded: notification channels, posted notifications, the intents stored in each tap's
 * PendingIntent, local broadcasts and sync requests. setUp creates the account and both devices
 * before signing in and building the service, and tearDown resets the shared home so each test
 * starts fresh. Two private builders produce the key layouts of a home-cloud alert and of a Parse
 * push.
 */
package com.melmelio.smart.control.firebase;

import static com.melmelio.smart.control.MiscJobs.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.melmelio.core.db.HomeContract;
import com.melmelio.core.util.AccountUtils;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.HistoryActivity;
import com.melmelio.smart.control.LocalHome;
import com.melmelio.smart.control.LoginActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SensorsFragment;
import com.melmelio.smart.control.SettingsActivity;
import com.melmelio.smart.control.SmartControlActivity;
import com.melmelio.smart.control.camera.ui.CamerasFragment;
import com.melmelio.smart.control.cloud.AccountActivity;
import com.melmelio.smart.control.cloud.Authenticator;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Push notifications: the gateway cloud's alerts (a doorbell ring, a sensor) that FCM hands to the
 * app's messaging service, and the Parse pushes that it hands on to the sync receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

    /**
     * Serial of the camera. The doorbell test puts it in the href after the camera prefix and
     * expects it back as device_uuid on the call screen and on the reload broadcast.
     */
    private static final String CAMERA = "SNPUSH0000A1";

    private AwoxFirebaseMessagingService mService;
    private NotificationManager mNotifications;
    private String mDoor;

    @Before
    public void setUp() {
        LocalHome.account();
        LocalHome.device(CAMERA, "IPCAM-FI02", "Front door", "Entrance", null, "");
        // Keeps the sensor's id as LocalHome.device returns it, since the alerts build their href
        // from it and the history screen must receive it back.
        mDoor = LocalHome.device("SSns-D", "Back door", "Hall", null);
        // The Parse session created here supplies the account e-mail in
        // cloudPushesSyncTheHomeOrSignOut, and it is the session the sign-out steps end.
        LocalHome.signIn();
        // Created through Robolectric's service controller. The tests call onMessageReceived on it
        // directly, on the test thread.
        mService = Robolectric.buildService(AwoxFirebaseMessagingService.class).create().get();
        mNotifications = (NotificationManager) LocalHome.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        LocalHome.tearDown();
    }

    /**
     * Source, href, message and timestamp are always set. When otherData is null, neither
     * otherData nor the sound key is added, so the sensor alerts here carry no sound key while the
     * doorbell alert does.
     */
    private static RemoteMessage alert(String href, String message, String otherData) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("app@fcm")
                .addData("source", "l4h")
                .addData("href", href)
                .addData("message", message)
                .addData("timestamp", "2024-05-04T10:15:30.000Z");
        if (otherData != null) {
            builder.addData("otherData", otherData).addData("sound", "dingdong");
        }
        return builder.build();
    }

    /** A push of the Parse Server, as FCM delivers it. */
    private static RemoteMessage parsePush(String data) {
        // A random push_id gives each Parse push a distinct id, and the payload JSON travels as a
        // single string under the data key.
        return new RemoteMessage.Builder("app@fcm")
                .addData("push_id", UUID.randomUUID().toString())
                .addData("time", "2024-05-04T10:15:30.000Z")
                .addData("data", data).build();
    }

    /** The screens a tap on the notification opens, in order. */
    private static List<Intent> tapOpens(Notification notification) {
        // getSavedIntents is null when the PendingIntent holds no intents, which gives an empty
        // list. Otherwise the array order is the back stack, outermost screen first, which is how
        // the tests index it.
        return shadowOf(notification.contentIntent).getSavedIntents() == null ? new ArrayList<>()
                : List.of(shadowOf(notification.contentIntent).getSavedIntents());
    }

    @Test
    public void doorbellRingIsNotifiedAndOpensTheCall() throws Exception {
        // Collects every RELOAD_ALARMS_AND_VIDEOS local broadcast, so the test can check that
        // exactly one is sent, for the ringing camera.
        List<Intent> reloads = new ArrayList<>();
        LocalBroadcastManager.getInstance(LocalHome.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloads.add(intent);
            }
        }, new IntentFilter("RELOAD_ALARMS_AND_VIDEOS"));

        mService.onMessageReceived(alert("/v1/devices/L4HCamera_" + CAMERA, "Someone rang",
                "{\"type\":\"ring\",\"images\":[],\"timestamp\":\"x\"}"));
        // Lets posted work finish before the channel and the notification are inspected.
        LocalHome.idle();

        // The ring gets its own channel, named from the device name, with high importance and a
        // sound taken from the app's resources.
        NotificationChannel ring = mNotifications.getNotificationChannel("Front door ring");
        assertNotNull(ring);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, ring.getImportance());
        assertEquals("android.resource://" + LocalHome.app().getPackageName() + "/2131755015", ring.getSound().toString());
        // The ring is expected under notification id 2, with another notification already present
        // under id 1.
        Notification posted = shadowOf(mNotifications).getNotification(2);
        assertNotNull(posted);
        assertNotNull(shadowOf(mNotifications).getNotification(1));
        List<Intent> opens = tapOpens(posted);
        assertEquals(2, opens.size());
        assertEquals(SmartControlActivity.class.getName(), opens.get(0).getComponent().getClassName());
        assertEquals(CamerasFragment.class.getName(), opens.get(0).getStringExtra("fragment"));
        Intent call = opens.get(1);
        assertEquals(DeviceControlActivity.class.getName(), call.getComponent().getClassName());
        assertTrue(call.getBooleanExtra("is_doorbell_notif", false));
        assertEquals(CAMERA, call.getStringExtra("device_uuid"));
        assertEquals("Front door", call.getStringExtra("device_name"));
        // The ring's time, as the call screen compares it with the phone's clock.
        java.text.SimpleDateFormat compact = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
        // A SimpleDateFormat built without a zone uses the JVM default zone, so the expected
        // string is the parsed instant shown in local time. Both sides of the comparison go
        // through that same default zone.
        assertEquals(compact.format(com.melmelio.core.util.DateUtils.dayTimeTimeZoneFormat.parse("2024-05-04T10:15:30.000Z")),
                call.getStringExtra("camera_clicked_notif_timestamp"));
        assertEquals(1, reloads.size());
        assertEquals(CAMERA, reloads.get(0).getStringExtra("device_uuid"));
    }

    @Test
    public void alertsGoWhereTheUserAndTheDeviceAllow() throws Exception {
        // Local copy of the sensor id, used in every href below.
        String door = mDoor;

        // A sensor opens its history, under the sensors page.
        mService.onMessageReceived(alert("/v1/devices/L4HSensor_" + door, "Door opened", null));
        // The first sensor alert also takes id 2. In its back stack, index 0 is the home screen
        // carrying the fragment extra and index 1 is the history screen.
        List<Intent> opens = tapOpens(shadowOf(mNotifications).getNotification(2));
        assertEquals(SensorsFragment.class.getName(), opens.get(0).getStringExtra("fragment"));
        assertEquals(HistoryActivity.class.getName(), opens.get(1).getComponent().getClassName());
        assertEquals(door, opens.get(1).getStringExtra("device_uuid"));
        // The sensor's channel is named by the device name alone, unlike the camera's ring
        // channel.
        assertNotNull(mNotifications.getNotificationChannel("Back door"));

        // A device this home does not know, and a message from another source: nothing shown.
        mService.onMessageReceived(alert("/v1/devices/L4HSensor_unknown", "?", null));
        mService.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("source", "other")
                .addData("href", "/v1/devices/L4HSensor_" + door).build());
        // Neither the unknown device nor the foreign source may post anything, so id 3 is still
        // free here; the next alert after sign-out is expected under it.
        assertNull(shadowOf(mNotifications).getNotification(3));

        // Signed out on the account screen: the tap leads to the sign-in screen.
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        account.findViewById(R.id.log_out).performClick();
        // Sign-out completes asynchronously, so idleUntil loops until the account screen is
        // finishing before the next alert is sent.
        idleUntil("the sign-out", account::isFinishing);
        mService.onMessageReceived(alert("/v1/devices/L4HSensor_" + door, "Door opened", null));
        opens = tapOpens(shadowOf(mNotifications).getNotification(3));
        // While signed out, the tap stack holds a single intent, the sign-in screen, with no home
        // screen beneath it.
        assertEquals(1, opens.size());
        assertEquals(LoginActivity.class.getName(), opens.get(0).getComponent().getClassName());
    }

    @Test
    public void cloudPushesSyncTheHomeOrSignOut() throws Exception {
        // The account built from the Parse user's e-mail and the app's authenticator type is the
        // key the sync status is recorded under.
        Account account = new Account(ParseUser.getCurrentUser().getEmail(), Authenticator.ACCOUNT_TYPE);
        // The app is on screen (its settings).
        Robolectric.buildActivity(SettingsActivity.class).setup();
        // Passing true creates the status record if it is absent, so the counter exists before any
        // request arrives. The count is snapshotted so the test detects a new request rather than
        // checking an absolute number.
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, HomeContract.AUTHORITY, true);
        int before = status.syncRequests;

        // Another phone changed a device: the cloud's push asks for a sync.
        mService.onMessageReceived(parsePush("{\"model\":\"Device\",\"eventType\":\"update\"}"));
        idleUntil("a sync request", () -> status.syncRequests > before);
        // The push's model name reaches the sync request as the parseClass extra.
        assertEquals("Device", status.syncExtras.getString("parseClass"));

        // The account was deleted elsewhere: sign out.
        mService.onMessageReceived(parsePush("{\"model\":\"User\",\"eventType\":\"removal\"}"));
        idleUntil("the sign-out", () -> AccountUtils.mIsLoggedOut);
        // Once signed out, the Parse session is cleared and the current user is null.
        assertNull(ParseUser.getCurrentUser());
    }
}
