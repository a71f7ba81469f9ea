/*
 * Turns data-only push messages whose "source" is "l4h" into either a direct screen launch or a
 * grouped system notification for one device. displayL4HNotification reads the href, message,
 * sound and otherData fields, takes the device UUID from the href, and chooses the activities a
 * tap opens from the login state and the device descriptor. A doorbell ring in kiosk mode wakes
 * the screen, starts the target activity and plays a chime. Any other case builds a per-device
 * channel, a custom layout and a summary, and doNotif posts them. The builder, message, time and
 * id fields carry state from displayL4HNotification into doNotif, so doNotif reads whatever those
 * fields hold when it runs. init lazily fetches the NotificationManager and runs before every use
 * of it.
 */
package com.melmelio.smart.control.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.fenrofen.common.RequestBitmapListener;
import com.melmelio.core.fenrofen.utils.CommonUtils;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.util.DateUtils;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.DevicesFragment;
import com.melmelio.smart.control.HistoryActivity;
import com.melmelio.smart.control.LoginActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SensorsFragment;
import com.melmelio.smart.control.SmartControlActivity;
import com.melmelio.smart.control.camera.ui.CamerasFragment;
import com.melmelio.smart.control.common.Log;
import com.google.firebase.messaging.RemoteMessage;
import com.parse.ParseUser;
import com.parse.fcm.ParseFirebaseMessagingService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AwoxFirebaseMessagingService extends ParseFirebaseMessagingService {

    private static final String TAG = AwoxFirebaseMessagingService.class.getSimpleName();
    /**
     * Individual notifications use ids from 2 upward, so they never replace the group summary
     * posted under this id. Each new post replaces the single summary.
     */
    private static final int SUMMARY_ID = 1;
    NotificationCompat.Builder mBuilder = null;
    /**
     * Serves as both the notify id and the PendingIntent request code. It is incremented after
     * each post, so earlier notifications keep their own tap intents under FLAG_UPDATE_CURRENT.
     */
    int mNotificationId = 2;
    NotificationManager mNotificationManager;
    /**
     * Time-of-day text from the push timestamp. It is set only when parsing succeeds; otherwise it
     * keeps the value from an earlier message, or stays null on the first one.
     */
    String mNotificationTime;
    String mAlertMsg;
    /**
     * Ends as a 14-digit year-to-second string when the top-level timestamp parses. Otherwise it
     * holds the raw top-level value, or null.
     */
    String mTimestamp;
    private Toast mToastToShow;
    String mSound;

    @Override
    public void onNewToken(@NonNull String s) {
        super.onNewToken(s);
    }

    /**
     * Idempotent, so callers can invoke it before every use of mNotificationManager, including
     * from binder and callback paths.
     */
    public void init() {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        String parseType = "";
        // With an empty data map, parseType stays "" and nothing is shown. When "source" is
        // missing it becomes null, and "l4h".equals(null) is false.
        if (remoteMessage.getData().size() > 0) {
            parseType = remoteMessage.getData().get("source");
        }

        if ("l4h".equals(parseType)) {
            displayL4HNotification(remoteMessage);
        }
    }

    private void displayL4HNotification(RemoteMessage remoteMessage) {
        // The cast assumes the data map is an ArrayMap; any other Map implementation fails here
        // with ClassCastException.
        ArrayMap<String, String> remoteData = (ArrayMap<String, String>) remoteMessage.getData();

        String url = remoteData.get("href");
        mAlertMsg = remoteData.get("message");
        mSound = remoteData.get("sound");
        String otherData = remoteData.get("otherData");
        String snapshotUrl = "";
        String type = "";
        mTimestamp = "";

        // Uses the first "images" entry with every backslash stripped, so a\/b becomes a/b.
        // Malformed JSON is only logged, leaving snapshotUrl and type empty.
        if (!TextUtils.isEmpty(otherData)) {
            try {
                JSONObject otherDataJSON = new JSONObject(otherData);
                JSONArray imagesArray = otherDataJSON.optJSONArray("images");
                if (imagesArray != null && imagesArray.length() > 0) {
                    snapshotUrl = imagesArray.optString(0);
                    snapshotUrl = snapshotUrl.replace("\\", "");
                }
                type = otherDataJSON.optString("type");
                mTimestamp = otherDataJSON.optString("timestamp");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The comparison ignores case, so "RING" also counts as a doorbell. An empty type from
        // missing otherData counts as not a doorbell.
        boolean isDoorbellNotification = type != null && type.equalsIgnoreCase("ring");
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            // Overwrites the timestamp read from otherData with the top-level "timestamp" key. If
            // that key is missing or unparsable, the caught exception leaves mNotificationTime
            // unchanged.
            mTimestamp = remoteData.get("timestamp");
            Date date2 = DateUtils.dayTimeTimeZoneFormat.parse(mTimestamp);
            mNotificationTime = DateUtils.timeFormat.format(date2);
            mTimestamp = sdf.format(date2);
        } catch (ParseException | NullPointerException e) {
            e.printStackTrace();
        }

        // Without href no device can be identified, so the message is dropped before any UI work.
        if (url == null) {
            Log.e(TAG, "displayL4HNotification() href is null ");
            return;
        }

        // Takes the text after the first underscore, so "x_abc" gives "abc". With no underscore
        // indexOf returns -1, and substring(0) keeps the whole href.
        String deviceUUID = url.substring(url.indexOf("_") + 1);

        // Falls back to the "alert" field inside the "aps" JSON. optString returns "" when that
        // field is absent, which leaves mAlertMsg empty rather than null, so the default below is
        // skipped.
        if (mAlertMsg == null) {
            try {
                String alertJSON = remoteData.get("aps");
                if (alertJSON != null) {
                    JSONObject alertObject = new JSONObject(alertJSON);
                    mAlertMsg = alertObject.optString("alert");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (mAlertMsg == null) {
            Log.e(TAG, "Alert message not found in notification");
            mAlertMsg = "Awox device triggered notification";
        }

        boolean isUserLoggedIn = false;
        ParseUser parseUser = ParseUser.getCurrentUser();

        // Counts as logged in only when a current user exists and its "emailVerified" attribute is
        // true. A missing attribute counts as logged out.
        if ((parseUser != null) && (parseUser.get("emailVerified") != null) && ((Boolean) parseUser.get("emailVerified")).booleanValue()) {
            isUserLoggedIn = true;
        }

        Intent intent;
        Intent intent1;
        DeviceDescriptor deviceDescriptor = null;
        Integer iconResource = null;
        final Intent[] intents;
        String deviceName = null;
        Device device = DeviceManager.getInstance().getDeviceByUUID(deviceUUID);

        // A logged-out tap opens only the login screen. deviceDescriptor, iconResource and
        // deviceName stay null, which later selects the camera layout and the fallback channel
        // name.
        if (!isUserLoggedIn) {
            intent = new Intent(this, LoginActivity.class);
            intents = new Intent[]{intent};
        } else {
            if (device != null) {
                device.toString();
            }

            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());

            // Prefers the descriptor of the in-memory device; otherwise it looks up the stored
            // model name in the "devices" table.
            if (device != null) {
                deviceDescriptor = device.getDeviceDescriptor();
            } else {
                String modelName = databaseHelper.getAttributeValueAsString("devices",
                        "modelName", deviceUUID);
                deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(modelName);
            }

            // Without a descriptor the message is dropped entirely, with no launch and no
            // notification.
            if (deviceDescriptor == null) {
                Log.e(TAG, "deviceDescriptor == null for deviceUUID = " + deviceUUID);
                return;
            }
            iconResource = deviceDescriptor.getIconResource();
            // The display name always comes from the database, even when the device is in memory.
            deviceName = databaseHelper.getAttributeValueAsString("devices",
                    "displayName", deviceUUID);

            String fragmentToStart;
            // Actuators and isFenrofenDevice() descriptors open DeviceControlActivity. Everything
            // else opens HistoryActivity.
            if (deviceDescriptor.isActuator || deviceDescriptor.isFenrofenDevice()) {
                fragmentToStart = DevicesFragment.class.getName();
                intent = new Intent(this, DeviceControlActivity.class);
                intent.putExtra("is_doorbell_notif", isDoorbellNotification);
                if (!TextUtils.isEmpty(snapshotUrl)) {
                    intent.putExtra("snapshot_url", snapshotUrl);
                }
                if (device == null) {
                    intent.putExtra("device_uuid", deviceUUID);
                    intent.putExtra("device_name", deviceName);
                } else {
                    intent.putExtra("device_uuid", deviceUUID);
                    DeviceItem deviceItem = new DeviceItem(device);
                    deviceItem.displayName = deviceName;
                    intent.putExtra("item", deviceItem);
                    intent.putExtra("device_name", deviceName);
                }

                // Camera-type descriptors switch the start fragment and pass the converted
                // timestamp. A local broadcast carrying the UUID tells listeners in the app to
                // reload alarms and videos as soon as the push arrives.
                if (deviceDescriptor.isFenrofenDevice()) {
                    fragmentToStart = CamerasFragment.class.getName();
                    intent.putExtra("camera_clicked_notif_timestamp", mTimestamp);
                    Intent broadcast = new Intent("RELOAD_ALARMS_AND_VIDEOS").putExtra("device_uuid", deviceUUID);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
                }
            } else {
                fragmentToStart = SensorsFragment.class.getName();
                intent = new Intent(this, HistoryActivity.class);
                intent.putExtra("device_uuid", deviceUUID);
                intent.putExtra("device_name", deviceName);
            }

            // Placed first in the activity array, so the main screen, opened on the chosen
            // fragment via the "fragment" extra, sits beneath the target screen in the task.
            intent1 = new Intent(this, SmartControlActivity.class);

            intent1.putExtra("fragment", fragmentToStart);
            intents = new Intent[]{intent1, intent};
        }

        intent.setFlags(0x400000);

        DeviceController currentController = DeviceController.getCurrentController();
        Device myDevice = currentController != null ? currentController.getDevice() : null;

        // True when no controller device exists or the controller already holds this same device.
        boolean needConnection = (myDevice == null || myDevice.getUUID().equalsIgnoreCase(deviceUUID));

        // Short-circuit keeps this safe: if needConnection is false, myDevice is non-null, so
        // currentController is non-null too.
        if (isDoorbellNotification && SingletonApplication.INSTANCE.isKioskMode() &&
                (needConnection || !myDevice.isCamera() || !currentController.isConnected())) {

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The 30-second timeout releases the wake lock on its own, and ACQUIRE_CAUSES_WAKEUP
            // turns the screen on so the launched activity is visible.
            PowerManager.WakeLock mWakeLock = pm.newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "myApp:notificationLock");
            mWakeLock.acquire(30 * 1000L /*30 seconds*/);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            MediaPlayer mMediaPlayer = MediaPlayer.create(SingletonApplication.INSTANCE.getApplicationContext(), R.raw.dingdong);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setLooping(false);
            // The chime plays once and the player is released when it finishes.
            mMediaPlayer.setOnCompletionListener(mp -> mp.release());
            mMediaPlayer.start();
        } else {
            String appName = getResources().getString(R.string.app_name);

            // Name fallback order: the database display name, then the descriptor's friendly name,
            // then the app name plus " Channel" (reached only when logged out).
            if (TextUtils.isEmpty(deviceName)) {
                if (deviceDescriptor != null) {
                    deviceName = deviceDescriptor.getFriendlyName(this);
                } else {
                    deviceName = appName + " Channel";
                }
            }
            String channelName = deviceName;

            // One channel per device name, with doorbell rings on a separate channel. For example,
            // "Front" and "Front ring" are distinct channels, so the ring channel can carry its
            // own sound.
            String CHANNEL_ID = channelName + (isDoorbellNotification ? " ring" : "");
            NotificationChannel chan = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                init();
                chan = mNotificationManager.getNotificationChannel(CHANNEL_ID);
            }

            mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A channel is configured only when first created. An existing channel keeps its
                // original sound and vibration even if a later message has a different mSound.
                if (chan == null) {
                    String channelDisplayName = appName + " " + CHANNEL_ID;
                    String description = appName + " notification channel for " + CHANNEL_ID;
                    chan = new NotificationChannel(CHANNEL_ID, channelDisplayName, NotificationManager.IMPORTANCE_HIGH);
                    chan.setDescription(description);
                    chan.enableLights(true);
                    chan.enableVibration(true);
                    chan.setLightColor(Color.BLUE);
                    // Android reads this as alternating off and on durations in milliseconds,
                    // starting with a delay.
                    chan.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .build();

                    // The custom chime applies only when the push "sound" value contains
                    // "dingdong" at channel creation time.
                    if (mSound != null && mSound.contains("dingdong")) {
                        chan.setSound(Uri.parse("android.resource://" + SingletonApplication.INSTANCE.getApplicationContext().getPackageName() + "/" + R.raw.dingdong), audioAttributes);
                    }

                    init();
                    mNotificationManager.createNotificationChannel(chan);
                }
            }

            // The summary shares the channel and the "group_key_messages" group key, so the system
            // bundles the individual posts under it.
            NotificationCompat.Builder summaryBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);

            PendingIntent intent2 = PendingIntent.getActivities(this, mNotificationId,
                    intents, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(intent2);
            summaryBuilder.setGroup("group_key_messages");
            summaryBuilder.setGroupSummary(true);
            summaryBuilder.setAutoCancel(true);
            summaryBuilder.setStyle(new NotificationCompat.InboxStyle().setSummaryText("Notifications"));
            mBuilder.setSmallIcon(getNotificationIcon(mBuilder));
            summaryBuilder.setSmallIcon(getNotificationIcon(summaryBuilder));
            mBuilder.setGroup("group_key_messages");

            // The camera layout is used when there is no descriptor (user not logged in) or for
            // isFenrofenDevice() devices.
            RemoteViews contentView = new RemoteViews(getPackageName(), deviceDescriptor == null || deviceDescriptor.isFenrofenDevice() ?
                    R.layout.notification_layout_camera : R.layout.notification_layout_sensor);

            // Only logged-in paths set an icon; otherwise the layout keeps its default image.
            if (iconResource != null) {
                contentView.setImageViewResource(R.id.notification_image, iconResource);
            }

            contentView.setTextViewText(R.id.notification_title, appName);
            contentView.setTextViewText(R.id.notification_text, mAlertMsg);
            // If the timestamp never parsed, string concatenation shows "null" after the bullet.
            contentView.setTextViewText(R.id.notification_timestamp, " \u2022 " + mNotificationTime);
            mBuilder.setContent(contentView);

            // The snapshot is fetched asynchronously. The builder and text are copied into finals
            // so a later message overwriting the fields cannot change what this callback posts.
            if (deviceDescriptor != null && deviceDescriptor.isFenrofenDevice() && !TextUtils.isEmpty(snapshotUrl)) {
                final NotificationCompat.Builder builder = mBuilder;
                final String alertMsg = mAlertMsg;
                final String notificationTime = mNotificationTime;
                CommonUtils.getBitmapUrl(snapshotUrl, new RequestBitmapListener() {
                    @Override
                    public void onSuccess(Bitmap o) {

                        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_layout_camera);
                        contentView.setImageViewBitmap(R.id.notification_image, o);
                        contentView.setTextViewText(R.id.notification_title, appName);
                        contentView.setTextViewText(R.id.notification_text, alertMsg);
                        contentView.setTextViewText(R.id.notification_timestamp, " \u2022 " + notificationTime);

                        if (builder != null) {
                            builder.setContent(contentView);
                            // Restores this message's builder into the field, because doNotif
                            // reads mBuilder rather than taking it as a parameter.
                            mBuilder = builder;
                            doNotif(summaryBuilder);
                        } else {
                            Log.e(AwoxFirebaseMessagingService.class.getSimpleName(), "Builder is null");
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errMsg) {
                        Log.e(TAG, "getBitmapUrl error:" + errorCode + "; errorMsg:" + errMsg);
                        // On a download failure the notification still posts, with the text-only
                        // content set earlier.
                        mBuilder = builder;
                        doNotif(summaryBuilder);
                    }
                });
            } else {
                doNotif(summaryBuilder);
            }
        }
    }

    /**
     * Posts mBuilder under the current id, then the summary under SUMMARY_ID, then advances the
     * id. It does nothing when mBuilder is null. The summary adds the default sound and vibration.
     */
    void doNotif(NotificationCompat.Builder summaryBuilder) {
        if (mBuilder != null) {
            Uri alarmSound = Uri.parse("android.resource://" + SingletonApplication.INSTANCE.getApplicationContext().getPackageName() + "/2131755015");
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(SmartControlActivity.class);

            mBuilder.setSmallIcon(getNotificationIcon(mBuilder));
            summaryBuilder.setSmallIcon(getNotificationIcon(summaryBuilder));

            Notification notification = mBuilder.build();
            // Auto-cancel removes the notification from the shade once it is tapped.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            init();
            mNotificationManager.notify(mNotificationId, notification);

            Notification summaryNotification = summaryBuilder.build();
            summaryNotification.flags |= Notification.FLAG_AUTO_CANCEL;
            summaryNotification.defaults |= Notification.DEFAULT_SOUND;
            summaryNotification.defaults |= Notification.DEFAULT_VIBRATE;

            init();
            mNotificationManager.notify(SUMMARY_ID, summaryNotification);
            mNotificationId++;
        }
    }

    /**
     * As a side effect, it sets the builder's accent color on Lollipop and later. Both branches
     * return the launcher icon.
     */
    private int getNotificationIcon(NotificationCompat.Builder notificationBuilder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setColor(0xffffff);
            return R.mipmap.ic_launcher;
        }
        return R.mipmap.ic_launcher;
    }

    /**
     * Hands a bound client the outer service instance, initializing the notification manager first
     * so the client can post at once.
     */
    public class MyBinder extends Binder {

        AwoxFirebaseMessagingService getService() {
            init();
            return AwoxFirebaseMessagingService.this;
        }
    }

    /**
     * Re-shows mToastToShow on every one-second tick for ten seconds and cancels it at the end.
     * mToastToShow must be non-null before this is called.
     */
    public void showToast() {
        CountDownTimer countDownTimer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mToastToShow.show();
            }

            @Override
            public void onFinish() {
                mToastToShow.cancel();
            }
        };

        mToastToShow.show();
        countDownTimer.start();
    }


}
