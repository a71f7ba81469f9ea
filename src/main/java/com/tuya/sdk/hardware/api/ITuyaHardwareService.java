package com.tuya.sdk.hardware.api;

import android.content.Context;

import com.tuya.smart.android.hardware.bean.HgwBean;

import java.util.List;

public interface ITuyaHardwareService {

    /**
     * addHgw for hardware net devices
     *
     * @param hgw
     */
    void addHgw(HgwBean hgw);

    /**
     * saveDeviceInfo
     *
     */
    void addHgw(HgwBean hgw, String uuid);

    /**
     * query the known hardware devices
     */
    List<HgwBean> queryDev();

    /**
     * registerDevListener
     *
     * @param listener
     */
    void registerDevFindListener(IDevFindListener listener);

    /**
     * unRegisterDevListener
     */
    void unRegisterDevFindListener(IDevFindListener listener);


    /**
     * registerResponeListener
     */
    void registerDevResponseListener(IDevResponseListener listener);

    /**
     * unRegisterResponeListener
     */
    void unRegisterDevResponseListener(IDevResponseListener listener);

    /**
     * get hardwarebean through uuid
     *
     */
    HgwBean getDevId(String uuid);

    /**
     * control method for forwarding messages to hardware devices
     *
     * @param uuid
     * @param type
     * @param data
     */
    void control(String uuid, int type, byte[] data, ITransferResultCallback callback);

    /**
     * service start and stop
     *
     * @param context
     */
    void startService(Context context);

    /**
     * justStopService is the variant that only stops the service; pick between them deliberately.
     */
    void stopService(Context context);


    /**
     * Config listeners are called with the uuid of a device whose configuration result arrived.
     */
    void registerDevConfigListener(IDevConfigResultListener listener);

    void unRegisterDevConfigListener(IDevConfigResultListener listener);


    /**
     * stop the service only
     *
     * @param context
     */
    void justStopService(Context context);


    void registerHardwareLogListener(IHardwareLogListener listener);

    /**
     * registerTCPServiceStatusListener
     */
    void registerTCPServiceStatusListener(IServiceStatusListener listener);

    /**
     * Pair each register with this call so the service drops the listener reference.
     */
    void unRegisterTCPServiceStatusListener(IServiceStatusListener listener);

    /**
     * The uuid here is the same key used by addHgw(hgw, uuid), getDevId and control.
     */
    void deleteDev(String uuid);

    /**
     * Takes the device out of monitoring by uuid, unlike deleteDev, which deletes the device.
     */
    void removeHgwFromMonitorService(String uuid);

}
