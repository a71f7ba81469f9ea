/*
 * Handles push messages from the SDK. Each message string is parsed as JSON, and the code branches
 * on its integer "msgid". Codes 101 and 102 show a short toast that names the device as online or
 * offline. Code 104 queues a disconnect of the shared camera player. Any other code is ignored,
 * and JSON parse errors are printed and swallowed.
 */
package com.melmelio.core.fenrofen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.melmelio.core.fenrofen.utils.CommonUtils;
import com.fenrofen.sdk.callback.IMessageCallback;
import com.fenrofen.sdk.json.BaseJSONObject;
import com.ppstrong.ppsplayer.CameraPlayer;
import com.ppstrong.ppsplayer.CameraPlayerListener;

import org.json.JSONException;

public class FenrofenMessage implements IMessageCallback {

    private final static String TAG = FenrofenMessage.class.getSimpleName();
    private Context mContext;

    /**
     * The context is kept so that toasts can be shown from messageArrived.
     */
    public FenrofenMessage(Context context) {
        this.mContext = context;
    }

    @Override
    public void messageArrived(String message) {
        try {
            // A null message would throw a NullPointerException here, which the JSONException
            // handler does not catch.
            BaseJSONObject jsonObject = new BaseJSONObject(message.toString());
            // A missing or non-integer "msgid" becomes 0, which falls through to the default case
            // and does nothing.
            int msgid = jsonObject.optInt("msgid", 0);
            switch (msgid) {
                case 101://在线
                    BaseJSONObject jsonObjectData = jsonObject.optBaseJSONObject("data");
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // A missing "deviceID" becomes the empty string, so the toast reads " is
                    // online now" with no name.
                    String deviceId = jsonObjectData.optString("deviceID", "");
                    bundle.putString("deviceID", deviceId);
                    bundle.putBoolean("state", true);
                    intent.putExtras(bundle);
                    intent.setAction("fenrofen.camera.status");
                    Toast.makeText(mContext, deviceId + " is online now", Toast.LENGTH_SHORT).show();
                    break;
                case 102:
                    BaseJSONObject jsonObjectData1 = jsonObject.optBaseJSONObject("data");
                    // As in case 101, a missing "deviceID" gives an empty string in the toast.
                    String deviceId1 = jsonObjectData1.optString("deviceID", "");
                    Toast.makeText(mContext, deviceId1 + " is offline now", Toast.LENGTH_SHORT).show();
                    break;
                case 103:
                    BaseJSONObject data = jsonObject.optBaseJSONObject("data");
                    String deviceName = data.optString("deviceName", "");
                    String deviceID = data.optString("deviceID", "");
                    break;
                // new Handler() binds to the Looper of the thread that delivered the message, so
                // the disconnect runs later on that thread; a thread without a Looper makes the
                // constructor throw.
                case 104:
                    // disconnect the camera player if it is logged in
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            CameraPlayer player = CommonUtils.getCameraPlayer();
                            if (player.IsLogined()) {
                                player.disconnectIPC(new CameraPlayerListener() {
                                    // Both listener methods are empty, so whether the disconnect
                                    // succeeds or fails is not reported anywhere.
                                    @Override
                                    public void PPSuccessHandler(String msgNum) {

                                    }

                                    @Override
                                    public void PPFailureError(String errorMsgNum) {

                                    }
                                });
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
