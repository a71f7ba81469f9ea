/*
 * Relays push notification body text to the messaging service by starting it with an intent. A
 * ServiceConnection records the bound service instance and a flag, set when a bind connects and
 * cleared on disconnect.
 */
package com.melmelio.smart.control.firebase;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * For each extra keyed "gcm.notification.body" (case-insensitive) with a non-null value, starts
 * AwoxFirebaseMessagingService with that body under "push_message".
 */
public class FirebaseBackgroundService extends WakefulBroadcastReceiver {

    AwoxFirebaseMessagingService messagingServiceBound;
    /**
     * Set to true only in onServiceConnected and back to false on disconnect.
     */
    boolean isServiceBound = false;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            isServiceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast assumes the binder is the messaging service's MyBinder. getService also
            // runs init before returning the instance.
            AwoxFirebaseMessagingService.MyBinder myBinder = (AwoxFirebaseMessagingService.MyBinder) iBinder;
            messagingServiceBound = myBinder.getService();
            isServiceBound = true;
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {

        // When the intent has no extras, nothing is started.
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                // The key match ignores case, so each differently cased duplicate key starts the
                // service once more. Non-string values are converted with their toString.
                if ((key.equalsIgnoreCase("gcm.notification.body")) && value != null) {
                    Bundle bundle = new Bundle();
                    Intent messageServiceBindingIntent = new Intent(context, AwoxFirebaseMessagingService.class);
                    bundle.putString("push_message", "" + value);
                    messageServiceBindingIntent.putExtras(bundle);
                    context.startService(messageServiceBindingIntent);
                }
            }
        }
    }
}
