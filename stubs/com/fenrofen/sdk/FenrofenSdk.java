package com.fenrofen.sdk;

import android.content.Context;

import com.fenrofen.sdk.callback.IMessageCallback;

/**
 * Stand-in for the camera SDK's entry point: initialisation with the app's context and its push
 * message callback. The cloud it talks to is the in-memory CameraCloud.
 */
public class FenrofenSdk {

    private static final FenrofenSdk sInstance = new FenrofenSdk();

    private Context mContext;
    private IMessageCallback mMessageCallback;

    public static FenrofenSdk getInstance() {
        return sInstance;
    }

    /** Keeps the application context and the callback that MQTT messages go to. */
    public static void init(Context context, IMessageCallback messageCallback, boolean debug) {
        sInstance.mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sInstance.mMessageCallback = messageCallback;
        FenrofenSmartSdk.setContext(sInstance.mContext);
    }

    public Context getContext() {
        return mContext;
    }

    public IMessageCallback getMessageCallback() {
        return mMessageCallback;
    }

    /** How MQTT is reached after a login: 0, by the account alone (the only kind this cloud has). */
    public int getLoginType() {
        return 0;
    }

    public void setPrivateCloudUrl(String url) {
        FenrofenSmartSdk.apiServer = url;
    }
}
