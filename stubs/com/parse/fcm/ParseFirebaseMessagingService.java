package com.parse.fcm;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.parse.ParseInstallation;
import com.parse.PushRouter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Stand-in for Parse's fcm module ParseFirebaseMessagingService (not served). A real
 * FirebaseMessagingService that hands Firebase tokens and messages to Parse through the public API
 * of parse-android: the token goes to the current installation, and a Parse push (a message with a
 * "data" JSON payload) goes to PushRouter, which broadcasts it to the ParsePushBroadcastReceiver.
 */
public class ParseFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "ParseFCM";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.setPushType("gcm");
        installation.setDeviceToken(token);
        installation.saveInBackground();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> data = remoteMessage.getData();
        String dataString = data.get("data");
        if (dataString == null) {
            // Not a Parse push.
            return;
        }
        JSONObject pushData;
        try {
            pushData = new JSONObject(dataString);
        } catch (JSONException e) {
            Log.e(TAG, "Ignoring push because of JSON exception while processing: " + dataString, e);
            return;
        }
        PushRouter.getInstance().handlePush(data.get("push_id"), data.get("time"), data.get("channel"), pushData);
    }
}
