package com.fenrofen.sdk.mqtt;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.fenrofen.sdk.CameraCloud;
import com.fenrofen.sdk.FenrofenSdk;
import com.fenrofen.sdk.bean.MqttInfo;
import com.fenrofen.sdk.bean.MqttIotInfo;
import com.fenrofen.sdk.bean.UserInfo;

/**
 * Stand-in for the camera SDK's MQTT client: a subscription of the user to the in-memory
 * CameraCloud, whose messages reach the SDK's message callback on the main thread.
 */
public class MqttMangerUtils {

    /** The link to the broker. */
    public static class Connection {
        private final int userId;
        private boolean connected = true;

        Connection(int userId) {
            this.userId = userId;
        }

        public boolean isConnected() {
            return connected;
        }
    }

    private static final MqttMangerUtils sInstance = new MqttMangerUtils();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Connection mConnection;

    public static MqttMangerUtils getInstance() {
        return sInstance;
    }

    /** Null before the first connect. */
    public Connection getConnection() {
        return mConnection;
    }

    public boolean isConnected() {
        return mConnection != null && mConnection.connected;
    }

    /** Subscribes the user; a given MqttInfo must name the cloud's broker. */
    public void addConnect(UserInfo user, MqttInfo info, Application application) {
        if (info == null || CameraCloud.MQTT_BROKER.equals(info.getHostname())) {
            connect(user);
        }
    }

    public void addConnectIot(UserInfo user, MqttIotInfo info, Application application) {
        if (info != null && CameraCloud.MQTT_BROKER.equals(info.getHost())) {
            connect(user);
        }
    }

    public void disConnectService() {
        if (mConnection != null) {
            mConnection.connected = false;
            CameraCloud.get().subscribe(mConnection.userId, null);
        }
    }

    private void connect(UserInfo user) {
        disConnectService();
        final Connection connection = new Connection(user.getUserID());
        mConnection = connection;
        CameraCloud.get().subscribe(user.getUserID(), message -> mHandler.post(() -> {
            if (connection.connected && FenrofenSdk.getInstance().getMessageCallback() != null) {
                FenrofenSdk.getInstance().getMessageCallback().messageArrived(message);
            }
        }));
    }
}
