/*
 * Wi-Fi provisioning of a device runs over BLE as a relay between a GatewareManager step machine
 * and the device's BLUEFI GATT service. It also routes the device's property reads and writes to a
 * mesh controller or to a GatewareController over Wi-Fi. A START request (startBLEProvisioning or
 * startBLEReprovisioning) or a WIFI_SET request (requestWifiList, doWifiSet) returns an action:
 * "write" payloads are Base64-decoded and written to the write characteristic, and each completed
 * write is reported back as WRITE_RESULT. Device notifications are Base64-encoded and reported as
 * READ_RESULT, and every reply's action ("write", "wait", "done", "wifi_list") picks the next
 * step. The steps share flags (isWaitingForWriteResult, isWaiting, isWifiListRunning,
 * isWifiSetPending, doCancelWifiSet) and the buffers dataToServe and latestParametersMap. The SSID
 * and password setters must run before completeWifiProvisioning, and notifications are enabled on
 * connect, before any payload is written.
 */
package com.melmelio.core.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.R;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.bluetooth.BluetoothGattManager;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.WifiNetwork;
import com.melmelio.gateware.GatewareManager;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.device.GWDevice;
import com.melmelio.gateware.resource.device.IActuatorDevice;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.device.MeshGroupDevice;
import com.melmelio.gateware.resource.provisioning.DeviceProvisioningResource;
import com.melmelio.smart.control.common.Log;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BLUEFI CONTROLLER
 */

public class BluefiController extends BluetoothGattController implements GatewareControllerInterface , GatewareControllable {

    /**
     * Service UUID in its 128-bit form: the String form goes to writeCharacteristic and the UUID
     * form is used to set up notifications and to match callbacks.
     */
    public static String BLUEFI_SERVICE_ID = "0000ffff-0000-1000-8000-00805f9b34fb";
    /**
     * Sent as the "cloud" value in every START credentials object, for both provisioning and
     * reprovisioning.
     */
    public static String CLOUD_ID_AWOX = "awox-1";
    public static UUID BLUEFI_SERVICE_UUID = UUID.fromString(BLUEFI_SERVICE_ID);
    /**
     * Characteristic that receives the decoded gateware payloads; only completed writes on this
     * characteristic are reported to the gateware as WRITE_RESULT.
     */
    public static String BLUEFI_WRITE_CHARACTERISTIC_ID = "0000ff01-0000-1000-8000-00805f9b34fb";
    public static UUID BLUEFI_WRITE_CHARACTERISTIC_UUID = UUID.fromString(BLUEFI_WRITE_CHARACTERISTIC_ID);
    /**
     * Characteristic whose notifications carry the device's replies; each value is re-encoded to
     * Base64 and served to the gateware as READ_RESULT.
     */
    public static String BLUEFI_NOTIFIED_CHARACTERISTIC_ID = "0000ff02-0000-1000-8000-00805f9b34fb";
    public static UUID BLUEFI_NOTIFIED_CHARACTERISTIC_UUID = UUID.fromString(BLUEFI_NOTIFIED_CHARACTERISTIC_ID);
    /**
     * NO_WRAP is used for both decoding and encoding, so encoded replies are one line of Base64
     * text with no line terminators.
     */
    public static int DEFAULT_BASE64_FLAG = Base64.NO_WRAP;

    /**
     * Wi-Fi path controller for the same device, created in the constructor and kept for the
     * controller's lifetime; device listeners are registered on it too.
     */
    GatewareController gatewareController;
    /**
     * Provisioning listener, replaced by each start call, completeWifiProvisioning and
     * setListener, and set to null by resetProvisioningListener; most callbacks check it for null
     * before use.
     */
    WifiProvisioningListener listener;
    /**
     * Mesh-side controller, null until updateMeshDeviceController runs; while null, writes skip it
     * and reads go to the gateware controller.
     */
    TelinkBluefiController telinkBluefiController;
    boolean isProvisioned = false;
    /**
     * Reset to 0 by each start call and incremented once per gateware reply to START, WRITE_RESULT
     * or READ_RESULT.
     */
    int ITERATION_COUNT;
    boolean isProvisioningRunning = false;
    /**
     * Password and SSID from the setters; completeWifiProvisioning copies both into
     * wifiCredentialsparametersJSON.
     */
    String userEnteredPasswordSSID;
    String selectedWifiNetworkSSID;
    /**
     * START payload; the start methods add keys to this existing object, so it only becomes empty
     * again after resetState.
     */
    JSONObject provisioningCredentialsJSON = new JSONObject();
    /**
     * Credentials built by completeWifiProvisioning; kept so the wifi_list handler or a failed
     * list request can send them later through doWifiSet.
     */
    JSONObject wifiCredentialsparametersJSON = new JSONObject();
    /**
     * True from a characteristic write until its WRITE_RESULT reply arrives; while true and no
     * list scan runs, a notification is held in dataToServe instead of being served.
     */
    boolean isWaitingForWriteResult = false;
    /**
     * Set by both start calls and by requestWifiList, and cleared when a list is merged or a list
     * request fails; while true, notifications are served at once and completeWifiProvisioning
     * parks the credentials.
     */
    boolean isWifiListRunning = false;
    /**
     * Set by completeWifiProvisioning and cleared on success or on a WIFI_SET error; a "done"
     * reply counts as a Wi-Fi set result only while this is set.
     */
    boolean isWifiSetPending = false;
    boolean isWifiProvisioningComplete = false;
    boolean requestingWifiListDone = false;
    /**
     * When true, every received access-point list triggers another requestWifiList, so scanning
     * repeats until it is cleared.
     */
    boolean doKeepRequestingWifiList = false;
    /**
     * Set by cancelWifiSet: later WRITE_RESULT and READ_RESULT messages report success false, and
     * the next gateware reply triggers resetState.
     */
    boolean doCancelWifiSet = false;
    boolean ignoreMeshPacket = false;
    /**
     * Links a notification to the WRITE_RESULT reply: set when a notification arrives while a
     * write result is still due, so a later "wait" reply serves the held data instead of waiting
     * again.
     */
    boolean isWaiting;
    /**
     * Base64 text of the last written payload, overwritten by each notification; it is set to null
     * after a READ_RESULT error.
     */
    String dataToServe;
    /**
     * String form of the last "parameters" object from a write or wifi_list reply; its "data"
     * entry is echoed back in WRITE_RESULT, and null here is treated as a lost connection.
     */
    HashMap<String, String> latestParametersMap;

    public BluefiController(Device device) {
        super(device);
        gatewareController = new GatewareController(device);
    }

    /**
     * Notifications are enabled on every connect, so replies to the first written payload can
     * reach onCharacteristicChanged.
     */
    @Override
    protected void onConnected() {
        super.onConnected();
        // Enable notifications at the start
        mBluetoothGattManager.setCharacteristicNotification(mBluetoothDevice, BLUEFI_SERVICE_UUID, BLUEFI_NOTIFIED_CHARACTERISTIC_UUID, true, false);
    }

    /**
     * Builds the START credentials (cloud, user_info with mesh details, time zone and optional
     * location, csr_info with account, session token, ids, firmware, model and language) and sends
     * them. Each reply reports its step number, and a "write" action starts the write/notify
     * exchange that onCharacteristicWrite and serveReadResultToGateware continue.
     */
    public void startBLEProvisioning(final WifiProvisioningListener listener, Device device,
                                     String area, String networkName, String regionName,
                                     String awoxUserAccount, String roomId, String meshRoomHash,
                                     Double latitude, Double longitude, String firmwareVersion) {
        this.listener = listener;
        ITERATION_COUNT = 0;
        doKeepRequestingWifiList = true;
        doCancelWifiSet = false;
        // The colons are removed and the result is upper-cased, so "aa:bb:cc:dd:ee:ff" gives
        // "Gateware_AABBCCDDEEFF". A null address is logged and gives "Gateware_".
        String deviceMacAddress = "";
        String deviceBleAddress = device.getHardwareAddress();
        if (deviceBleAddress != null) {
            deviceMacAddress = deviceBleAddress.replace(":", "");
        } else {
            Log.e(getClass().getName(), "startBLEProvisioning() macAddress is null.  device = " + device.toString() + " UUID = " + device.getUUID());
        }
        String gatewareId = "Gateware_" + deviceMacAddress.toUpperCase();

        // A sensor descriptor gives "L4HSensor" and anything else gives "L4HActuator", and the
        // item id is that prefix plus "_" and the device UUID. unprovision rebuilds the id the
        // same way, so the two must stay in step.
        final String NAME = device.getDeviceDescriptor() != null && device.getDeviceDescriptor().isSensor ? "L4HSensor" : "L4HActuator";
        String itemId = NAME + "_" + device.getUUID();

        // The current user's object id and session token go into the payload as userid and
        // user_token.
        ParseUser user = ParseUser.getCurrentUser();
        String parseUserId = user.getObjectId();
        String sessionToken = user.getSessionToken();

        try {
            provisioningCredentialsJSON.put("cloud", CLOUD_ID_AWOX);

            JSONObject useridJSON = new JSONObject();
            useridJSON.put("userid", parseUserId);

            JSONObject meshInfoJSON = new JSONObject();
            meshInfoJSON.put("n", networkName);
            meshInfoJSON.put("r", regionName);
            meshInfoJSON.put("a", area);
            meshInfoJSON.put("rid", roomId);
            meshInfoJSON.put("mid", meshRoomHash);
            useridJSON.put("tlmesh", meshInfoJSON);
            useridJSON.put("tz", TimeZone.getDefault().getID());

            // The geoloc object is added only when latitude is non-null; longitude is put as
            // given.
            if (latitude != null) {
                JSONObject geolocJSON = new JSONObject();
                geolocJSON.put("lt", latitude);
                geolocJSON.put("lg", longitude);
                useridJSON.put("geoloc", geolocJSON);
            }
            provisioningCredentialsJSON.put("user_info", useridJSON);

            JSONObject deviceInfoJSON = new JSONObject();
            deviceInfoJSON.put("account", awoxUserAccount);
            deviceInfoJSON.put("user_token", sessionToken);
            deviceInfoJSON.put("device_id", gatewareId);
            deviceInfoJSON.put("devices_ids", itemId);
            deviceInfoJSON.put("device_fwversion", firmwareVersion);
            deviceInfoJSON.put("devices_model", device.getDeviceDescriptor().getModelName());
            deviceInfoJSON.put("lang", Locale.getDefault().getLanguage());
            provisioningCredentialsJSON.put("csr_info", deviceInfoJSON);

        } catch (JSONException e) {
            // A JSON error is only printed, and START still goes out with whatever keys were added
            // before it.
            e.printStackTrace();
        }
        // Set before START so the first device notifications are served at once instead of waiting
        // for a write result.
        isWifiListRunning = true;
        getCurrentGatewareManager().handleBLEProvisioningAction(DeviceProvisioningResource.ACTION_TYPE.START, provisioningCredentialsJSON, new GWListener() {
            @Override
            public void onSuccess(JSONObject response) {
                // optString gives "" for a missing action, so a reply without one only updates the
                // step.
                String action = response.optString("action");
                JSONObject step = response.optJSONObject("step");
                int currentStepNumber = getStepNumber(step);

                ITERATION_COUNT++;

                if (action.equals("write")) {
                    writeDataToBLEDevice(response);
                }

                // The step number is reported after the write has been issued, whatever the
                // action.
                listener.onCurrentStepUpdate(currentStepNumber);
            }

            @Override
            public void onError(int errorCode, String s) {
                Log.e(getClass().getName(), "startBLEProvisioning() error : " + s);
                listener.onWifiProvisioningError(s);
            }
        });
    }

    /**
     * Same START exchange as startBLEProvisioning, but user_info carries only userid, time zone
     * and optional location. No mesh details or csr_info are added here, though keys left in
     * provisioningCredentialsJSON from an earlier run stay.
     */
    public void startBLEReprovisioning(final WifiProvisioningListener listener, Device device,
                                       Double latitude, Double longitude) {
        this.listener = listener;
        ITERATION_COUNT = 0;
        doKeepRequestingWifiList = true;
        doCancelWifiSet = false;

        ParseUser user = ParseUser.getCurrentUser();
        String parseUserId = user.getObjectId();

        try {
            provisioningCredentialsJSON.put("cloud", CLOUD_ID_AWOX);

            JSONObject useridJSON = new JSONObject();
            useridJSON.put("userid", parseUserId);
            useridJSON.put("tz", TimeZone.getDefault().getID());

            if (latitude != null) {
                JSONObject geolocJSON = new JSONObject();
                geolocJSON.put("lt", latitude);
                geolocJSON.put("lg", longitude);
                useridJSON.put("geoloc", geolocJSON);
            }
            provisioningCredentialsJSON.put("user_info", useridJSON);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        isWifiListRunning = true;
        getCurrentGatewareManager().handleBLEProvisioningAction(DeviceProvisioningResource.ACTION_TYPE.START, provisioningCredentialsJSON, new GWListener() {
            @Override
            public void onSuccess(JSONObject response) {
                String action = response.optString("action");
                JSONObject step = response.optJSONObject("step");
                int currentStepNumber = getStepNumber(step);

                ITERATION_COUNT++;

                if (action.equals("write")) {
                    writeDataToBLEDevice(response);
                }

                listener.onCurrentStepUpdate(currentStepNumber);
            }

            @Override
            public void onError(int errorCode, String s) {
                android.util.Log.e(getClass().getName(), "startBLEProvisioning() error : " + s);
                listener.onWifiProvisioningError(s);
            }
        });
    }

    /**
     * Sends a READ_RESULT with success false to abort the gateware step; nothing is sent when no
     * GatewareManager is available, and replies are ignored apart from error logging.
     */
    public void sendResetInfoToGateware() {
        JSONObject resetInfoJSON = new JSONObject();
        try {
            resetInfoJSON.put("success", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        GatewareManager gatewareManager = getCurrentGatewareManager();
        if (gatewareManager != null) {
            gatewareManager.handleBLEProvisioningAction(DeviceProvisioningResource.ACTION_TYPE.READ_RESULT, resetInfoJSON, new GWListener() {
                @Override
                public void onSuccess(JSONObject response) {
                }

                @Override
                public void onError(int errorCode, String s) {
                    Log.e(getClass().getName(), "sendResetInfoToGateware() onError() s = " + s);
                }
            });
        }
    }

    /**
     * Reads the "current" step as a string and parses it, e.g. {"current":"3"} gives 3 and a null
     * step gives 0.
     */
    private int getStepNumber(JSONObject step) {
        int currentStepNumber = 0;
        if (step != null) {
            String currentStepS = step.optString("current");
            currentStepNumber = Integer.valueOf(currentStepS);
        }
        return currentStepNumber;
    }

    /**
     * Plain delegation to the GATT manager using the String forms of the service and
     * characteristic.
     */
    private void readCharacteristic(BluetoothDevice bluetoothDevice, String service, String characteristic) {
        mBluetoothGattManager.readCharacteristic(bluetoothDevice, service, characteristic);
    }

    /**
     * Runs for every completed write. It builds a WRITE_RESULT echoing the last payload's "data"
     * (or success false while cancelling) and, for writes on this device's write characteristic,
     * lets the gateware reply pick the next step.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        // The written bytes go to the base onWrite before any provisioning handling.
        onWrite(null, new Object[]{characteristic.getValue()});

        JSONObject writeResponseJSON = new JSONObject();

        // A null map means no write or wifi_list reply was ever parsed, so the write cannot be
        // matched to a step and the listener gets the connection-lost message.
        if (latestParametersMap == null) {
            Log.e(getClass().getName(), "onCharacteristicWrite() latestParametersMap is null ");
            if (listener != null) {
                listener.onWifiProvisioningError(mContext.getString(R.string.prov_error_connection_lost));
            }
            return;
        }
        try {
            // While cancelling, success false is sent without data so the gateware stops the step.
            if (doCancelWifiSet) {
                writeResponseJSON.put("success", false);
            } else {
                writeResponseJSON.put("success", true);
                writeResponseJSON.put("data", latestParametersMap.get("data"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only writes on the BluFi write characteristic of this device are reported back to the
        // gateware. onWrite above still runs for every characteristic.
        if (characteristic.getUuid().equals(BLUEFI_WRITE_CHARACTERISTIC_UUID) && gatt.getDevice().equals(mBluetoothDevice)) {
            // Each step uses the current GatewareManager from the scanner.
            GatewareManager gatewareManager = getCurrentGatewareManager();
            gatewareManager.handleBLEProvisioningAction(DeviceProvisioningResource.ACTION_TYPE.WRITE_RESULT, writeResponseJSON, new GWListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    JSONObject step = response.optJSONObject("step");
                    int currentStepNumber = getStepNumber(step);
                    // resetState clears doCancelWifiSet, so a cancel is acted on once; the reply's
                    // action is still processed below.
                    if (doCancelWifiSet) {
                        resetState();
                    }

                    String action = response.optString("action");
                    ITERATION_COUNT++;
                    if (listener != null) {
                        listener.onCurrentStepUpdate(currentStepNumber);
                    }
                    // Cleared before the action is handled, so any notification from here on is
                    // served directly by onCharacteristicChanged.
                    isWaitingForWriteResult = false;
                    // "wait" means a device reply is expected: if the notification already arrived
                    // (isWaiting) it is served now, otherwise isWaiting is set.
                    if (action.equals("wait")) {
                        if (isWaiting) {
                            // We have received the notification
                            serveReadResultToGateware(dataToServe);
                            isWaiting = false;
                        } else {
                            isWaiting = true;
                        }
                    } else if (action.equals("write")) {
                        // Another payload continues the chain, and its completion comes back into
                        // this method.
                        writeDataToBLEDevice(response);
                    } else if (action.equals("done")) {
                        // completeWifiConnection expects "parameters" with a boolean "success".
                        completeWifiConnection(response, listener);
                    } else {
                        // Any other action, including an empty one, ends the exchange by clearing
                        // all provisioning flags.
                        Log.e(getClass().getName(), "onCharacteristicWrite() next action not handled : " + action);
                        resetState();
                    }
                }

                @Override
                public void onError(int errorCode, String s) {
                    android.util.Log.e(getClass().getName(), "onCharacteristicWrite() WRITE_RESULT error = " + s);
                    if (doCancelWifiSet) {
                        resetState();
                    }
                }
            });
        }
    }

    /**
     * Clears the provisioning flags and empties the START payload. The access-point map,
     * latestParametersMap, dataToServe, the listener and the stored SSID and password are left as
     * they are.
     */
    public void resetState() {
        isWaiting = false;
        isWifiProvisioningComplete = false;
        isWifiSetPending = false;
        isWaitingForWriteResult = false;
        isWifiListRunning = false;
        doKeepRequestingWifiList = false;
        doCancelWifiSet = false;
        provisioningCredentialsJSON = new JSONObject();
        ignoreMeshPacket = false;
    }

    public void resetGatewareController() {
        if (gatewareController != null) {
            gatewareController.reset();
        } else {
            Log.e(getClass().getName(), "resetGatewareController() gateware controller is null => Cannot reset it. Device = " + getDevice().toString());
        }
    }

    /**
     * The flag is set first so the reset message and later results carry success false, and the
     * next reply triggers resetState.
     */
    public void cancelWifiSet() {
        doCancelWifiSet = true;
        sendResetInfoToGateware();
    }

    /**
     * Reports a device notification (Base64 text) to the gateware as READ_RESULT; the reply's
     * action decides whether to write again, wait, finish, or merge a Wi-Fi list.
     */
    private void serveReadResultToGateware(String deviceResponse) {
        // A null value is only logged, and the gateware gets no result for this step.
        if (deviceResponse == null) {
            Log.e(getClass().getName(), "serveReadResultToGateware() dataRead is null ");
            return;
        }
        JSONObject readResponseJSON = new JSONObject();
        try {
            if (doCancelWifiSet) {
                readResponseJSON.put("success", false);
            } else {
                readResponseJSON.put("success", true);
                readResponseJSON.put("data", deviceResponse);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Uses whichever GatewareManager is current when the result is served.
        GatewareManager gatewareManager = getCurrentGatewareManager();
        gatewareManager.handleBLEProvisioningAction(DeviceProvisioningResource.ACTION_TYPE.READ_RESULT, readResponseJSON, new GWListener() {
            @Override
            public void onSuccess(JSONObject response) {
                // As in the write path, a pending cancel is cleared on the reply before its action
                // is handled.
                JSONObject step = response.optJSONObject("step");
                int currentStepNumber = getStepNumber(step);
                if (doCancelWifiSet) {
                    resetState();
                }

                String action = response.optString("action");
                ITERATION_COUNT++;
                if (listener != null) {
                    listener.onCurrentStepUpdate(currentStepNumber);
                }
                // Cleared for every reply and set again only by a "wait" action.
                isWaiting = false;
                if (action.equals("write")) {
                    writeDataToBLEDevice(response);
                } else if (action.equals("wait")) {
                    isWaiting = true;
                } else if (action.equals("done")) {
                    // "done" finishes a Wi-Fi set only when one is pending; otherwise it is
                    // treated as a provisioning failure and its reason is sent to the listener
                    // after resetState.
                    if (isWifiSetPending) {
                        completeWifiConnection(response, listener);
                    } else {
                        Log.e(getClass().getName(), "ACTION_DONE received following but no pending wifi selection ");
                        // The connection-lost text remains only when "parameters" is missing. If
                        // it is present, "reason" replaces it (possibly with ""), and a
                        // "reason_val" of 0 or more is mapped to a message by ControllerConstants.
                        String reason = mContext.getString(R.string.prov_error_connection_lost);
                        try {
                            JSONObject resultParameterJSON = response.getJSONObject("parameters");
                            reason = resultParameterJSON.optString("reason");
                            int reasonVal = resultParameterJSON.optInt("reason_val", -1);
                            if (reasonVal > -1) {
                                reason = ControllerConstants.getInstance(SingletonApplication.INSTANCE.getApplicationContext()).getProvisioningErrorMessage(reasonVal);
                            }
                        } catch (JSONException ex) {
                            Log.e(getClass().getName(), "serveReadResultToGateware() Next action parameters not found");
                            ex.printStackTrace();
                        }
                        resetState();
                        if (listener != null) {
                            listener.onWifiProvisioningError(reason);
                        }
                    }
                } else if (action.equals("wifi_list")) {
                    // A "wifi_list" reply saves its parameters, merges "wifi_aps" into the
                    // access-point map, then does exactly one of: send parked credentials, request
                    // another list, or tell the listener scanning stopped.
                    try {
                        // Read by requestingWifiListDone(); requestWifiList sets it false again.
                        requestingWifiListDone = true;
                        JSONObject parameters = response.getJSONObject("parameters");
                        latestParametersMap = jsonToMap(parameters);
                        JSONArray wifiAps = parameters.optJSONArray("wifi_aps");
                        updateWifiAccessPoint(wifiAps);

                        // Parked credentials take priority and end the repeated scanning before
                        // the set is sent.
                        if (isWifiSetPending) {
                            doKeepRequestingWifiList = false;
                            doWifiSet(wifiCredentialsparametersJSON);
                        } else if (doKeepRequestingWifiList) {
                            requestWifiList();
                        } else if (listener != null) {
                            listener.onStopScanningWifiAPS();
                        }
                    } catch (JSONException e) {
                        Log.e(getClass().getName(), "serveReadResultToGateware() Next action parameters not found");
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(int errorCode, String s) {
                if (doCancelWifiSet) {
                    resetState();
                }
                Log.e(getClass().getName(), "serveReadResultToGateware() Error : " + s);
                // Held data is dropped so a later "wait" does not serve a reply that already
                // failed.
                dataToServe = null;
                isWaiting = false;
            }
        });
    }

    /**
     * Decodes the Base64 "data" from the reply's parameters and writes it to the write
     * characteristic, marking a write result as due; completion returns through
     * onCharacteristicWrite. A reply without "parameters" is printed and nothing is written.
     */
    private void writeDataToBLEDevice(JSONObject jsonObject) {
        try {
            JSONObject parameters = jsonObject.getJSONObject("parameters");
            latestParametersMap = jsonToMap(parameters);
            // Stored so a later "wait" reply can serve it; a notification overwrites it first.
            dataToServe = parameters.optString("data");
            byte[] decodedBytes = Base64.decode(dataToServe, DEFAULT_BASE64_FLAG);
            // With no GATT manager, a new one is fetched, this controller registered and a connect
            // started, and the listener gets the connection-lost error; the write below is still
            // attempted.
            if (mBluetoothGattManager == null) {
                Log.e(getClass().getName(), "writeDataToBLEDevice() mBluetoothGattManager is null ");
                mBluetoothGattManager = BluetoothGattManager.getInstance(mContext);
                mBluetoothGattManager.registerCallback(this);
                mBluetoothGattManager.connect(mBluetoothDevice);
                listener.onWifiProvisioningError(mContext.getString(R.string.prov_error_connection_lost));
            }
            // A write result is marked as due only when the decoded bytes are non-null.
            if (decodedBytes != null) {
                isWaitingForWriteResult = true;
                mBluetoothGattManager.writeCharacteristic(mBluetoothDevice, BLUEFI_SERVICE_ID, BLUEFI_WRITE_CHARACTERISTIC_ID, decodedBytes);
            } else {
                Log.e(getClass().getName(), "writeDataToBLEDevice() decodedBytes are null ");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
    }

    /**
     * Only notifications from this device's notify characteristic are handled here; everything
     * else goes just to the base class.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        UUID uuid = characteristic.getUuid();
        byte[] value = characteristic.getValue();
        // the manager hands every device's notifications to every controller: only this device's
        if (uuid.equals(BLUEFI_NOTIFIED_CHARACTERISTIC_UUID) && gatt.getDevice().equals(mBluetoothDevice)) {
            // The raw bytes are re-encoded with NO_WRAP so the gateware gets single-line Base64
            // text.
            String dataRead = Base64.encodeToString(value, DEFAULT_BASE64_FLAG);
            dataToServe = dataRead;
            // Served at once during a list scan or when no write result is due; otherwise it is
            // held and isWaiting lets the WRITE_RESULT "wait" handler serve it.
            if (isWifiListRunning || !isWaitingForWriteResult) {
                serveReadResultToGateware(dataToServe);
            } else {
                isWaiting = true;
            }
        }
    }

    /**
     * An empty WIFI_SET asks the gateware for an access-point scan. A "write" reply starts the
     * device exchange, and the list arrives later as a "wifi_list" action in
     * serveReadResultToGateware.
     */
    public void requestWifiList() {
        requestingWifiListDone = false;
        isWifiListRunning = true;
        JSONObject parameters = new JSONObject();
        getCurrentGatewareManager().handleBLEProvisioningAction(DeviceProvisioningResource.ACTION_TYPE.WIFI_SET, parameters, new GWListener() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONObject step = response.optJSONObject("step");
                int currentStepNumber = getStepNumber(step);
                String action = response.optString("action");
                listener.onCurrentStepUpdate(currentStepNumber);
                if (action.equals("write")) {
                    writeDataToBLEDevice(response);
                }
                setResponse("success");
            }

            @Override
            public void onError(int errorCode, String s) {
                // On failure no list will arrive, so the scan flag is cleared and any parked
                // credentials are sent now.
                android.util.Log.e(getClass().getName(), "requestWifiList() error : " + s);
                setResponse(errorCode + " " + s);
                isWifiListRunning = false;
                if (isWifiSetPending) {
                    doWifiSet(wifiCredentialsparametersJSON);
                }
            }
        });
    }

    /**
     * Merges access points by SSID: a new SSID adds an entry, a known one gets auth and RSSI
     * updated, so duplicates collapse and the last one wins. For example, "A" at -40 then "A" at
     * -70 leaves one entry at -70. Entries are never removed here.
     */
    private void updateWifiAccessPoint(JSONArray wifiAps) {
        try {
            for (int i = 0 ; i < wifiAps.length() ; i++) {
                JSONObject accessPointJSON = wifiAps.getJSONObject(i);
                String ssid = accessPointJSON.optString("ssid");
                String auth = accessPointJSON.optString("auth");
                int rssi = accessPointJSON.optInt("rssi");
                WifiNetwork accessPoint = wifiNetworkMap.get(ssid);
                if (accessPoint == null) {
                    accessPoint = new WifiNetwork(ssid, auth, rssi);
                    wifiNetworkMap.put(ssid, accessPoint);
                } else {
                    accessPoint.setAuth(auth);
                    accessPoint.setRSSI(rssi);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The scan flag is cleared and the listener notified even when an entry failed to parse.
        isWifiListRunning = false;
        if (listener != null) {
            listener.onWifiListUpdated();
        }
    }

    /**
     * Keyed by SSID and handed out as is by getWifiAccessPointMap, so callers see merges as they
     * happen.
     */
    private ConcurrentHashMap<String, WifiNetwork> wifiNetworkMap = new ConcurrentHashMap<>();

    /**
     * Returns at once after a successful set. Otherwise it stores the listener, stops repeated
     * scans and builds the ssid and password JSON from the setters' values.
     */
    @Override
    public void completeWifiProvisioning(WifiProvisioningListener listener) {
        if (isWifiProvisioningComplete) {
            return;
        }
        isWifiProvisioningComplete = false;

        // This listener receives the set's outcome through doWifiSet and completeWifiConnection.
        this.listener = listener;
        doKeepRequestingWifiList = false;
        wifiCredentialsparametersJSON = new JSONObject();
        try {
            wifiCredentialsparametersJSON.put("ssid", selectedWifiNetworkSSID);
            wifiCredentialsparametersJSON.put("password", userEnteredPasswordSSID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A list scan still in progress gets the credentials parked: the wifi_list handler sends
        // them once the list arrives. With no scan running they are sent now. Either way the set
        // is pending until its "done". The SSID and password come from the setters and must be set
        // first.
        isWifiSetPending = true;
        if (!isWifiListRunning) {
            doWifiSet(wifiCredentialsparametersJSON);
        }
    }

    /**
     * Sends the credentials as WIFI_SET: "write" starts the device exchange, and "done" is
     * finished by completeWifiConnection only while the set is pending.
     */
    private void doWifiSet(JSONObject parameters) {
        getCurrentGatewareManager().handleBLEProvisioningAction(DeviceProvisioningResource.ACTION_TYPE.WIFI_SET, parameters, new GWListener() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONObject step = response.optJSONObject("step");
                int currentStepNumber = getStepNumber(step);
                String action = response.optString("action");
                listener.onCurrentStepUpdate(currentStepNumber);
                if (action.equals("write")) {
                    writeDataToBLEDevice(response);
                } else if (action.equals("done")) {
                    if (isWifiSetPending) {
                        completeWifiConnection(response, listener);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String s) {
                Log.e(getClass().getName(), "connectToWifiNetwork() WIFI_SET error : " + s);
                // Clearing the pending flag makes a later "done" read result count as a failure,
                // not a completed set.
                isWifiSetPending = false;
                if (listener != null) {
                    listener.onWifiProvisioningError(s);
                }
            }
        });
    }

    /**
     * Needs "action", "parameters" and a boolean "success" in the reply. Success clears the
     * pending flag, marks provisioning complete and reports the selected SSID; a false success,
     * another action or a missing key disconnects with a reason.
     */
    private void completeWifiConnection(JSONObject response, WifiProvisioningListener listener) {
        try {
            String action = response.getString("action");
            JSONObject successParameter = response.getJSONObject("parameters");
            boolean success = successParameter.getBoolean("success");

            if (action.equals("done")) {
                if (success) {
                    isWifiSetPending = false;
                    isWifiProvisioningComplete = true;
                    listener.onConnectionToWifiNetwork(selectedWifiNetworkSSID, null);
                } else {
                    String reason = successParameter.optString("reason");
                    int reasonVal = successParameter.optInt("reason_val", -1);
                    // A "reason_val" of 0 or more replaces the text reason with the mapped
                    // message; the -1 default keeps the text.
                    if (reasonVal > -1) {
                        reason = ControllerConstants.getInstance(SingletonApplication.INSTANCE.getApplicationContext()).getProvisioningErrorMessage(reasonVal);
                    }
                    Log.e(getClass().getName(), "completeWifiConnection() Connection error : success = false reason : " + reason);
                    disconnectAndNotify(listener, reason);
                }
            } else {
                Log.e(getClass().getName(), "completeWifiConnection() Unexpected action received : " + action);
                disconnectAndNotify(listener, " Unexpected action received " + action);
            }
        } catch (JSONException e) {
            Log.e(getClass().getName(), "completeWifiConnection() Error parsing JSON response: " + e.getMessage());
            e.printStackTrace();
            disconnectAndNotify(listener, "Error parsing JSON response " + e.getMessage());
        }
    }

    /**
     * The listener is told before disconnectInternal clears the queue, the BLE address and the
     * mesh controller's link.
     */
    private void disconnectAndNotify(WifiProvisioningListener listener, String errorMessage) {
        listener.onWifiProvisioningError(errorMessage);
        disconnectInternal();
    }

    /**
     * Needs a gateware device, then asks the GatewareManager to unprovision the product id built
     * the same way as in startBLEProvisioning; both outcomes report the device UUID.
     */
    @Override
    public void unprovision(final L4HUnprovisioningListener listener) {

        GWDevice gwDevice = (GWDevice) gatewareController.getGatewareDevice();
        if (gwDevice == null) {
            listener.onUnprovisioningError("gateware device is null", getDevice().getUUID());
            return;
        }

        final String NAME = getDevice().getDeviceDescriptor() != null && getDevice().getDeviceDescriptor().isSensor ? "L4HSensor" : "L4HActuator";
        String gwProductId = NAME + "_" + getDevice().getUUID();
        GatewareManager gatewareManager = getCurrentGatewareManager();
        gatewareManager.unprovisionDevice(gwProductId, new GWListener() {
            @Override
            public void onSuccess(JSONObject response) {
                listener.onUnprovisioningSuccess(getDevice().getUUID());
            }

            @Override
            public void onError(int errorCode, String s) {
                Log.e(getClass().getName(), "unprovision() error : " + s);
                listener.onUnprovisioningError("unprovision() error : " + s, getDevice().getUUID());
            }
        });
    }

    /**
     * getString turns non-string values into text, e.g. {"data":"QUJD","n":5} becomes
     * {"data":"QUJD","n":"5"}; nested objects become their JSON text.
     */
    public static HashMap<String, String> jsonToMap(JSONObject json) throws JSONException {
        HashMap<String, String> map = new HashMap<>();
        Iterator<String> keysIterator = json.keys();
        while(keysIterator.hasNext()) {
            String key = keysIterator.next();
            String value = json.getString(key);

            map.put(key, value);
        }
        return map;
    }

    /**
     * True while a BLE address is known; onDisconnected sets it to null.
     */
    public boolean isBLEAdvertised() {
        return mDevice.getBleAddress() != null;
    }

    /**
     * Only mesh devices can be BLE reachable, and then it is enough to be linked by scan or by
     * mesh.
     */
    public boolean isBLEReachable() {
        if (!getDevice().getDeviceDescriptor().isMeshDevice) {
            return false;
        }
        boolean bleReachable = getDevice().getLinkedByScan();
        bleReachable = getDevice().getLinkedByMesh() || bleReachable;
        return bleReachable;
    }

    /**
     * Posted to a main-looper Handler; with no BLE address the connection is reported as failed
     * through onDisconnected(-1) instead of being attempted.
     */
    @Override
    public void connect() {
        // Connect from the main thread
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getDevice().getBleAddress() == null) {
                    Log.e(BluefiController.this, "Cannot connect to null bleAddress ");
                    onDisconnected(-1);
                    return;
                }
                // The BluetoothDevice is refreshed only when missing, before the connecting flags
                // are set.
                if (getBluetoothDevice() == null) {
                    updateBluetoothDevice();
                }
                mConnected = false;
                mConnecting = true;
                connectInternal();
            }
        });
    }

    /**
     * After the base disconnect, pending queue callbacks and queued data are dropped and the
     * disconnect is reported, which clears the BLE address.
     */
    @Override
    public void disconnectInternal() {
        super.disconnectInternal();
        mHandler.removeCallbacks(mRemoveElementRunnable);
        mQueue.clear();
        onDisconnected(-1);
        // Also disconnect the telinkBluefiController if exists
        if (telinkBluefiController != null) {
            telinkBluefiController.disconnect();
        }
    }

    /**
     * Returns false whatever the base result. mDevice must be a BluefiDevice here, or the cast
     * throws.
     */
    @Override
    protected boolean onDisconnected(int code) {
        super.onDisconnected(code);
        // Clear the BLE address
        BluefiDevice bluefiDevice = (BluefiDevice) mDevice;
        bluefiDevice.setBleAddress(null);
        return false;
    }

    /**
     * Connected: reads the property if the device lists it, else falls back to "white_brightness"
     * if listed. Not connected: reads via the gateware only when Wi-Fi is connected and the
     * descriptor lists the property; otherwise nothing is read.
     */
    @Override
    public void read(String property, Object... values) {
        if (isConnected()) {
            ArrayList<String> propertyList = mDevice.getProperties();
            if (propertyList.contains(property)) {
                readInternal(property);
            } else if (propertyList.contains("white_brightness")) {
                readInternal("white_brightness");
            }
        } else {
            if (gatewareController != null && isWifiConnected() && mDevice.getDeviceDescriptor().getProperties().contains(property)) {
                gatewareController.readInternal(property);
            }
        }
    }

    /**
     * Drops the head of the queue and moves on to the next entry.
     */
    private Runnable mRemoveElementRunnable = new Runnable() {
        @Override
        public void run() {
            mQueue.poll();
            process();
        }
    };

    /**
     * Main-looper handler that runs connect and the queue callbacks.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private LinkedList<byte[]> mQueue = new LinkedList<>();

    /**
     * Null entries are removed recursively until a non-null head is handed to process(byte[]); an
     * empty queue stops.
     */
    private void process() {
        if (!mQueue.isEmpty()) {
            byte[] data = mQueue.getFirst();
            if (data != null) {
                process(data);
            } else {
                mQueue.remove();
                process();
            }
        }
    }

    private void process(byte[] data) {
    }

    public ConcurrentHashMap<String, WifiNetwork> getWifiAccessPointMap() {
        return wifiNetworkMap;
    }

    public String getSelectedWifiNetworkSSID() {
        return selectedWifiNetworkSSID;
    }

    public void setSelectedWifiNetworkSSID(String selectedWifiNetworkSSID) {
        this.selectedWifiNetworkSSID = selectedWifiNetworkSSID;
    }

    public void setUserEnteredPasswordSSID(String userEnteredPasswordSSID) {
        this.userEnteredPasswordSSID = userEnteredPasswordSSID;
    }

    /**
     * Controls whether the next list reply triggers another requestWifiList.
     */
    public void setDoKeepRequestingWifiList(boolean doKeepRequestingWifiList) {
        this.doKeepRequestingWifiList = doKeepRequestingWifiList;
    }

    @Override
    public void setGatewareDevice(IGWDevice device) {
        gatewareController.setGatewareDevice(device);
    }

    @Override
    public GatewareController getGatewareController() {
        return gatewareController;
    }

    /**
     * The argument is ignored, so the controller created in the constructor stays in use.
     */
    @Override
    public void setGatewareController(GatewareController controller) {

    }

    /**
     * Always null.
     */
    @Override
    public Device getMasterBridgeDevice() {
        return null;
    }

    /**
     * Writes go to the connected mesh-side controller (only for properties the device lists), else
     * to the shared mesh controller when the device is linked by mesh, else to the gateware over
     * Wi-Fi.
     */
    @Override
    public void write(String parentProperty, Object... objs) {
        if (telinkBluefiController != null && telinkBluefiController.isConnected()) {
            if (mDevice.getProperties().contains(parentProperty)) {
                telinkBluefiController.write(parentProperty, objs);
            } else {
                Log.e(getClass().getName(), "write() parentProperty not supported : " + parentProperty);
            }
        } else if (mDevice.getLinkedByMesh()) {
            // DeviceManager supplies the mesh controller for this device; when it has none, the
            // write is only logged.
            DeviceController controller = DeviceManager.getInstance().getMeshController(mDevice);
            if (controller != null) {
                controller.write(parentProperty, objs);
            } else {
                Log.e(getClass().getName(), "write() mesh controller not found for device " + mDevice + " parentProperty = " + parentProperty);
            }
        } else {
            handlePropertyUpdateViaWifi(parentProperty, objs);
        }
    }

    @Override
    public void writeInternal(String parentProperty, Object... objs) {

    }

    @Override
    protected void readInternal(String parentProperty, Object... objs) {
        // Read from the plug's mesh side, or its gateware when the mesh can't reach it.
        getOptimalController().read(parentProperty, objs);
    }

    @Override
    protected void unsubscribeInternal(String parentProperty) {

    }

    @Override
    protected void subscribeInternal(String parentProperty) {

    }

    /**
     * Sends the write through the gateware controller's Wi-Fi path whatever the BLE state.
     */
    public void handlePropertyUpdateViaWifi(String parentProperty, Object... objs) {
        gatewareController.writeInternal(parentProperty, objs);
    }

    /**
     * getOptimalOwnController returns the mesh controller when BLE reachable, otherwise this. If
     * it is this and the gateware has a mesh group, the write goes through the gateware for the
     * mesh id; without a group it goes through write().
     */
    public void handleMeshPropertyUpdateViaBluefiDevice(int meshId, String parentProperty, Object... values) {
        DeviceController controller = getOptimalOwnController();

        if (controller instanceof BluefiController) {
            GatewareManager gatewareManager = getCurrentGatewareManager();
            MeshGroupDevice meshGroupDevice = gatewareManager.getMeshGroupDevice();

            if (meshGroupDevice == null) {
                // No gateware : use standard mesh device controller
                controller.write(parentProperty, values);
            } else {
                ((BluefiController) controller).handlePropertyUpdateViaWifiForMeshId(meshId, parentProperty, values);
            }
        } else {
            controller.write(parentProperty, values);
        }
    }

    /**
     * Uses the current GatewareManager's mesh group; the result is only logged on error.
     */
    public void handlePropertyUpdateViaWifiForMeshId(int meshId, String parentProperty, Object... values) {
        GatewareManager gatewareManager = getCurrentGatewareManager();
        MeshGroupDevice meshGroupDevice = gatewareManager.getMeshGroupDevice();
        GatewareServiceListener listener = new GatewareServiceListener();
        gatewareController.writeInternalForMeshId(meshId, meshGroupDevice, listener, parentProperty, values);
    }

    /**
     * Listener for gateware writes whose result is not needed: success is ignored and errors are
     * logged.
     */
    class GatewareServiceListener implements GWListener {

        @Override
        public void onSuccess(JSONObject jsonObject) {
        }

        @Override
        public void onError(int code, String s) {
            Log.e(getClass().getName(), "onError() " + s);
        }
    }

    /**
     * Only gateware actuator devices are driven: 1 powers on and any other value, e.g. 0 or 2,
     * powers off.
     */
    public void setPowerState(int powerState) {
        IGWDevice gwDevice = gatewareController.getGatewareDevice();
        if (gwDevice instanceof IActuatorDevice) {
            IActuatorDevice actuatorDevice = (IActuatorDevice) gwDevice;
            GatewareServiceListener listener = new GatewareServiceListener();
            if (powerState == 1) {
                actuatorDevice.powerOn(listener);
            } else {
                actuatorDevice.powerOff(listener);
            }
        } else {
            Log.e(getClass().getName(), "setPowerState() GATEWARE DEVICE NOT IDENTIFIED : gatewareDevice = " + gwDevice);
        }
    }

    public int getPowerState() {
        return gatewareController.getPowerState();
    }

    public Boolean getSensorState() {
        return gatewareController.getSensorState();
    }

    public void setListener(WifiProvisioningListener listener) {
        this.listener = listener;
    }

    public void setDevice(Device device) { this.mDevice = device; }

    public boolean isProvisioned() {
        return isProvisioned;
    }

    public void setIsProvisioned(boolean isProvisioned) { this.isProvisioned = isProvisioned; }

    public TelinkMeshController getMeshDeviceController() {
        return telinkBluefiController;
    }

    /**
     * Replaces any earlier mesh controller and copies the device's mesh id into the new one.
     */
    public void updateMeshDeviceController(Device meshDevice) {
        this.telinkBluefiController = new TelinkBluefiController(meshDevice);
        this.telinkBluefiController.setMeshId(meshDevice.meshId);
    }

    /**
     * Picks the mesh controller only when BLE reachable and one exists; otherwise this controller.
     */
    public DeviceController getOptimalOwnController() {
        if (isBLEReachable() && getMeshDeviceController() != null) {
            return getMeshDeviceController();
        }
        return this;
    }

    /**
     * With a mesh controller: when linked by mesh and mesh is active, uses DeviceManager's
     * connected controller if its device is this mesh device, else a clone of it for that device.
     * Otherwise it uses the own mesh controller when BLE reachable. Everything else goes to the
     * gateware controller.
     */
    public DeviceController getOptimalController() {
        DeviceController deviceController;
        if (getMeshDeviceController() != null) {
            if (getDevice().getLinkedByMesh() && DeviceManager.getInstance().isMeshActivated()) {
                Device meshDevice = getMeshDeviceController().getDevice();
                if (DeviceManager.getInstance().getConnectedController().getDevice().equals(meshDevice)) {
                    deviceController = DeviceManager.getInstance().getConnectedController();
                } else {
                    deviceController = DeviceManager.getInstance().getConnectedController().getClonedController(meshDevice);
                }
            } else if (isBLEReachable()) {
                deviceController = getMeshDeviceController();
            } else {
                deviceController = getGatewareController();
            }
        } else {
            deviceController = getGatewareController();
        }
        return deviceController;
    }

    public boolean isIgnoreMeshPacket() {
        return ignoreMeshPacket;
    }

    /**
     * Setting the flag also stops the BLE scan and clearing it starts the scan again; resetState
     * clears the field without touching the scan.
     */
    public void setIgnoreMeshPacket(boolean ignoreMeshPacket) {
        this.ignoreMeshPacket = ignoreMeshPacket;

        if (ignoreMeshPacket) {
            DeviceScanner.getInstance().stopBLEScan();
        } else {
            DeviceScanner.getInstance().startBLEScan();
        }
    }

    public void setMtu(int mtu) {
        if (mBluetoothGattManager == null) {
            Log.e(getClass().getName(), "setMtu() mBluetoothGattManager is null ");
            return;
        }
        BluetoothGatt bluetoothGatt = mBluetoothGattManager.getBluetoothGatt(getBluetoothDevice());
        if (bluetoothGatt != null) {
            // requestMtu exists from API 21, so older devices and missing GATT connections skip
            // the request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                bluetoothGatt.requestMtu(mtu);
            }
        }
    }

    public boolean requestingWifiListDone() {
        return requestingWifiListDone;
    }

    public boolean isWifiProvisioningComplete() {
        return isWifiProvisioningComplete;
    }

    private void setResponse(String success) {

    }

    /**
     * Looked up through the scanner singleton on every call, so each step uses the manager current
     * at that moment.
     */
    private GatewareManager getCurrentGatewareManager() {
        return DeviceScanner.getInstance().getGatewareScanner().getGatewareManager();
    }

    @Override
    public String toString() {
        return getClass().getName() + " of " + getDevice();
    }

    /**
     * The listener is registered with the base controller and, when present, with the Wi-Fi
     * controller too; unregistering mirrors this.
     */
    @Override
    public void registerDeviceListener(DeviceController.DeviceListener deviceListener) {
        super.registerDeviceListener(deviceListener);
        if (gatewareController != null) {
            gatewareController.registerDeviceListener(deviceListener);
        }
    }

    @Override
    public void unregisterDeviceListener(DeviceController.DeviceListener deviceListener) {
        super.unregisterDeviceListener(deviceListener);
        if (gatewareController != null) {
            gatewareController.unregisterDeviceListener(deviceListener);
        }
    }

    /**
     * After this, callbacks that check for null skip their notifications.
     */
    @Override
    public void resetProvisioningListener() {
        this.listener = null;
    }

    @Override
    public boolean isWifiConnected() {
        return gatewareController.isWifiConnected();
    }

    /**
     * Returns -1 when there is no gateware controller.
     */
    public int getEnergyOverload() {
        if (gatewareController != null) {
            return gatewareController.getEnergyOverload();
        }
        return -1;
    }
}
