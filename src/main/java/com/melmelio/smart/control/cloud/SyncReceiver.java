/*
 * Handles Parse push broadcasts by reading the JSON in the com.parse.Data extra. A payload whose
 * model is User and whose eventType is removal logs the account out, but only while the app is
 * visible and AccountUtils.mDeletedAccount is false. Every other push calls
 * SyncAdapter.requestSync with the model name, including one without data or with malformed JSON,
 * where that name may be null.
 */
package com.melmelio.smart.control.cloud;

import android.content.Context;
import android.content.Intent;

import com.melmelio.core.application.LifecycleHandler;
import com.melmelio.core.cloud.SyncAdapter;
import com.melmelio.core.util.AccountUtils;
import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncReceiver extends ParsePushBroadcastReceiver {

    static final String KEY_PARSE_CLASS = "model";
    static final String KEY_PARSE_DATA  = "com.parse.Data";
    static final String KEY_EVENT_TYPE  = "eventType";
    static final String KEY_EVENT_TYPE_REMOVAL  = "removal";

    @Override
    public void onReceive(Context context, Intent intent) {

        String lClassName = null;
        String lEventType = null;

        if (intent.hasExtra(KEY_PARSE_DATA)) {
            try {
                JSONObject lJsonObject = new JSONObject(String.valueOf(intent.getExtras().get(KEY_PARSE_DATA)));
                lClassName = lJsonObject.getString(KEY_PARSE_CLASS);
                lEventType = lJsonObject.getString(KEY_EVENT_TYPE);
            } catch (JSONException e) {
                // getString throws on a missing key. A payload with model but no eventType
                // therefore keeps lClassName set and lEventType null, and falls through to the
                // sync branch.
                e.printStackTrace();
            }
        }

        if (lClassName != null && lClassName.equals("User") && lEventType != null && lEventType.equals(KEY_EVENT_TYPE_REMOVAL)
                && LifecycleHandler.isApplicationVisible() && !AccountUtils.mDeletedAccount) {
            AccountUtils.logOut(context);
        } else {
            SyncAdapter.requestSync(context, false, lClassName);
        }
    }
}
