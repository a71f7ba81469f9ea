/*
 * Keeps devices and listeners in memory under one lock: devices holds each added device once,
 * devicesByUuid maps uuids to them, and queryDev returns a copy. control works only for a uuid
 * registered with addHgw(hgw, uuid). It parses data as UTF-8 JSON with a "resource" string and a
 * "state" object and writes them to the device that Surroundings.tuya gives for that uuid. A
 * missing device or bad JSON reaches the callback as DEV_PUBLISH_ERROR. Starting and stopping only
 * notify the status listeners, over a copy of the list so a listener may unregister meanwhile.
 */
package com.tuya.sdk.hardware.model;

import android.content.Context;

import com.tuya.sdk.hardware.api.IDevConfigResultListener;
import com.tuya.sdk.hardware.api.IDevFindListener;
import com.tuya.sdk.hardware.api.IDevResponseListener;
import com.tuya.sdk.hardware.api.IHardwareLogListener;
import com.tuya.sdk.hardware.api.IServiceStatusListener;
import com.tuya.sdk.hardware.api.ITransferResultCallback;
import com.tuya.sdk.hardware.api.ITuyaHardwareService;
import com.tuya.sdk.hardware.config.HardwareErrorCode;
import com.melmelio.jawGateware.Surroundings;
import com.tuya.smart.android.hardware.bean.HgwBean;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Tuya hardware SDK's TuyaHardwareServiceImpl (behind TuyaHardwareService). The
 * SDK's UDP/TCP transport is not in this build: devices and listeners are kept in memory, the
 * service reports itself connected once started, and control() hands the data ({"resource",
 * "state"}) to the Tuya device in range with that uuid (see the gateware stand-in's Surroundings).
 */
public class TuyaHardwareServiceImpl implements ITuyaHardwareService {

    private final List<HgwBean> devices = new ArrayList<>();
    private final Map<String, HgwBean> devicesByUuid = new LinkedHashMap<>();
    private final List<IDevFindListener> findListeners = new ArrayList<>();
    private final List<IDevResponseListener> responseListeners = new ArrayList<>();
    private final List<IDevConfigResultListener> configListeners = new ArrayList<>();
    private final List<IServiceStatusListener> statusListeners = new ArrayList<>();
    private IHardwareLogListener logListener;

    public TuyaHardwareServiceImpl() {
    }

    @Override
    public synchronized void addHgw(HgwBean hgw) {
        if (hgw != null && !devices.contains(hgw)) {
            devices.add(hgw);
        }
    }

    @Override
    public synchronized void addHgw(HgwBean hgw, String uuid) {
        addHgw(hgw);
        devicesByUuid.put(uuid, hgw);
    }

    @Override
    public synchronized List<HgwBean> queryDev() {
        return new ArrayList<>(devices);
    }

    @Override
    public synchronized void registerDevFindListener(IDevFindListener listener) {
        findListeners.add(listener);
    }

    @Override
    public synchronized void unRegisterDevFindListener(IDevFindListener listener) {
        findListeners.remove(listener);
    }

    @Override
    public synchronized void registerDevResponseListener(IDevResponseListener listener) {
        responseListeners.add(listener);
    }

    @Override
    public synchronized void unRegisterDevResponseListener(IDevResponseListener listener) {
        responseListeners.remove(listener);
    }

    @Override
    public synchronized HgwBean getDevId(String uuid) {
        return devicesByUuid.get(uuid);
    }

    @Override
    public void control(String uuid, int type, byte[] data, ITransferResultCallback callback) {
        Surroundings.Device device = getDevId(uuid) != null ? Surroundings.tuya(uuid) : null;
        try {
            if (device == null) {
                throw new JSONException("no device " + uuid);
            }
            JSONObject command = new JSONObject(new String(data, StandardCharsets.UTF_8));
            device.write(command.getString("resource"), command.getJSONObject("state"));
            callback.onSuccess();
        } catch (JSONException e) {
            callback.onError(HardwareErrorCode.DEV_PUBLISH_ERROR, e.getMessage());
        }
    }

    @Override
    public void startService(Context context) {
        for (IServiceStatusListener listener : new ArrayList<>(statusListeners)) {
            listener.onServiceConnected();
        }
    }

    @Override
    public void stopService(Context context) {
        justStopService(context);
    }

    @Override
    public synchronized void registerDevConfigListener(IDevConfigResultListener listener) {
        configListeners.add(listener);
    }

    @Override
    public synchronized void unRegisterDevConfigListener(IDevConfigResultListener listener) {
        configListeners.remove(listener);
    }

    @Override
    public void justStopService(Context context) {
        for (IServiceStatusListener listener : new ArrayList<>(statusListeners)) {
            listener.onServiceDisconnected();
        }
    }

    @Override
    public synchronized void registerHardwareLogListener(IHardwareLogListener listener) {
        logListener = listener;
    }

    @Override
    public synchronized void registerTCPServiceStatusListener(IServiceStatusListener listener) {
        statusListeners.add(listener);
    }

    @Override
    public synchronized void unRegisterTCPServiceStatusListener(IServiceStatusListener listener) {
        statusListeners.remove(listener);
    }

    @Override
    public synchronized void deleteDev(String uuid) {
        HgwBean hgw = devicesByUuid.remove(uuid);
        devices.remove(hgw);
    }

    @Override
    public synchronized void removeHgwFromMonitorService(String uuid) {
        devicesByUuid.remove(uuid);
    }
}
