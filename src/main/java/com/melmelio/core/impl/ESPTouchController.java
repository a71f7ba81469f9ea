/*
 * Drives Wi-Fi provisioning of a device through the gateware manager, and forwards reads, writes,
 * listener registration and connection state to a GatewareController. Credentials must be set with
 * setProvisioningCredentialsJSON before completeWifiProvisioning, which sends a START action built
 * from them and from the device's provisioning info. Each reply from the manager carries an
 * action: "sleep" schedules a one-off timer that answers with SLEEP_RESULT after SLEEP_DURATION,
 * and this repeats until "done" reports success or failure. The WifiProvisioningListener field
 * receives step updates, errors and the final connection, and resetState clears the flags this
 * flow shares.
 */
package com.melmelio.core.impl;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.model.Device;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.device.GWDevice;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.provisioning.DeviceProvisioningResource;
import com.melmelio.gateware.resource.provisioning.L4HLANResource;
import com.melmelio.smart.control.common.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ESPTouchController extends DeviceController implements GatewareControllerInterface, GatewareControllable {

    Device device;
    WifiProvisioningListener listener;
    GatewareController gatewareController;
    /**
     * Read by completeWifiProvisioning for "cloud", "user_info" and optional "csr_info".
     * resetState replaces it with an empty object rather than null, so a later run passes the null
     * check but fails on the missing "cloud" key and reports the credentials error.
     */
    JSONObject provisioningCredentialsJSON;
    /**
     * Taken from the "ssid" field of the credentials' "etouch" object and passed to
     * onConnectionToWifiNetwork on success. It keeps its previous value, initially null, when the
     * credentials have no "etouch" object.
     */
    String SSID;
    boolean isProvisioned = false;
    boolean isWaiting = false;
    boolean isWaitingForWriteResult = false;
    boolean isWifiListRunning = false;
    boolean isWifiSetPending = false;
    boolean isConnectedToWifi  = false;
    boolean doKeepRequestingWifiList = false;
    boolean doCancelWifiSet = false;

    /**
     * Reset to zero by completeWifiProvisioning and incremented once for each successful reply,
     * both the START reply and every SLEEP_RESULT reply.
     */
    int ITERATION_COUNT = 0;
    /**
     * Delay in milliseconds before each SLEEP_RESULT is sent; it is static, so changing it affects
     * every instance.
     */
    public static long SLEEP_DURATION = 1000;

    /**
     * Registers itself as the device's controller and creates the GatewareController that the
     * delegating methods below forward to.
     */
    public ESPTouchController(Device device) {
        super(device);
        this.device = device;
        device.setmController(this);
        gatewareController = new GatewareController(device);
    }

    public void setDevice(Device device) {

    }

    /**
     * Starts wifi provisioning through the gateware manager
     */
    @Override
    public void completeWifiProvisioning(final WifiProvisioningListener listener) {
        // Nothing is sent without credentials; the error goes to the passed listener because the
        // field is not assigned yet.
        if(provisioningCredentialsJSON == null) {
            Log.e(getClass().getName(),"completeWifiProvisioning() Cannot complete provisioning because provisioning credentials JSON is null ");
            listener.onWifiProvisioningError("Missing provisioning credentials infos");
            return;
        }
        // Fetch JSON device info
        L4HLANResource provisioningInfo = getProvisioningInfo();

        // Stored before START is sent so that the asynchronous sleep and done replies reach the
        // same listener; resetProvisioningListener can detach it in the middle of a run.
        this.listener = listener;

        ITERATION_COUNT = 0;
        doKeepRequestingWifiList = true;
        doCancelWifiSet = false;

        JSONObject data = new JSONObject();
        // "cloud" and "user_info" are required: if either is missing, getString or getJSONObject
        // throws, and the error is reported to the listener without sending START.
        try {

            data.put("cloud", provisioningCredentialsJSON.getString("cloud"));

            JSONObject csrInfo = provisioningCredentialsJSON.optJSONObject("csr_info");
            if(csrInfo != null) {
                data.put("csr_info", csrInfo);
            }

            data.put("user_info", provisioningCredentialsJSON.getJSONObject("user_info"));

            // The device blob is nested under a config object only when the gateware device has
            // provisioning info; otherwise START carries credentials alone.
            if(provisioningInfo != null) {
                JSONObject configObj = new JSONObject();
                configObj.put("device_info", provisioningInfo.blob);
                data.put("awoxconfig", configObj );
            }


        } catch (JSONException e) {
            e.printStackTrace();
            listener.onWifiProvisioningError("Missing provisioning credentials infos");
            return;
        }
        // START errors go to the captured parameter, not the field, so they are still reported
        // after resetProvisioningListener.
        GWListener gwListener = new GWListener() {
            @Override
            public void onError(int i, String s) {
                Log.e(getClass().getSimpleName(), "completeWifiProvisioning().handleESPWifiProvisioningAction() error : "+s);
                listener.onWifiProvisioningError(s);
            }

            @Override
            public void onSuccess(JSONObject result) {
                handleOnSuccessProvisioningAction(result);
            }
        };
        DeviceScanner.getInstance().getGatewareScanner().getGatewareManager()
                .handleESPWifiProvisioningAction(DeviceProvisioningResource.ACTION_TYPE.START.getActionCode(), data, gwListener);
    }

    /**
     * Handles the START reply: "sleep" begins the SLEEP_RESULT timer chain, "done" needs no
     * further request, and any other action is only logged. In every case the listener gets the
     * step number from the "current" field of "step", or 0 when "step" is absent.
     */
    private void handleOnSuccessProvisioningAction(JSONObject result) {
        String action = result.optString("action");
        JSONObject step = result.optJSONObject("step");
        int stepNumber = getStepNumber(step);

        ITERATION_COUNT++;

        if( action.equals("sleep")) {
            sendSleepResult();
        } else if(action.equals("done")) {

        } else {
            Log.e(getClass().getSimpleName(), "handleOnSuccessProvisioningAction() UNKNOWN ACTION TO DO: "+action);
        }

        if(listener != null) {
            listener.onCurrentStepUpdate(stepNumber);
        }
    }

    @Override
    public void resetProvisioningListener() {
        this.listener = null;
    }

    public int getPowerState() {
        return gatewareController.getPowerState();
    }

    /**
     * Waits SLEEP_DURATION on a new Timer, then sends SLEEP_RESULT with success=true. Its reply is
     * handled like the START reply, so another "sleep" schedules the next round, and the chain
     * ends on "done" or an error.
     */
    private void sendSleepResult() {
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside the task ends this timer's background thread after its single
                // run; each round creates its own Timer.
                timer.cancel();
                JSONObject jsonToSend = new JSONObject();
                try {
                    jsonToSend.put("success", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                GWListener gwListener = new GWListener() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        String action = result.optString("action");
                        JSONObject step = result.optJSONObject("step");
                        int stepNumber = getStepNumber(step);

                        ITERATION_COUNT++;

                        if( action.equals("sleep")) {
                            sendSleepResult();
                        } else if(action.equals("done")) {

                            JSONObject params = result.optJSONObject("parameters");

                            // When "done" carries no "parameters", neither success nor failure is
                            // reported; only the step update below runs.
                            if(params != null) {

                                // The value is read as a string and parsed, so only "true" in any
                                // letter case, or a boolean true, counts as success; a missing
                                // value counts as failure.
                                boolean isSuccess = Boolean.parseBoolean(params.optString("success"));

                                if(!isSuccess) {

                                    String reason = params.optString("reason");
                                    int reasonValue = params.optInt("reason_val");

                                    // ControllerConstants maps reason_val to the message passed to
                                    // the listener; optInt yields 0 when the field is absent.
                                    String errorMsgKey = ControllerConstants.getInstance(SingletonApplication.INSTANCE.getApplicationContext())
                                            .getProvisioningErrorMessage(reasonValue);

                                    Log.e("ESPTouchController", "sendSleepResult() PROVISIONING FAILED reason : "+reason+" reason_val = "+reasonValue + " errorMsg = "+errorMsgKey);

                                    if(listener != null) {
                                        listener.onWifiProvisioningError(errorMsgKey);
                                    }

                                    // Reset state
                                    resetState();
                                    // Returning here skips the step update below, so for a failed
                                    // run the listener sees only the error.
                                    return;

                                } else {
                                    String macAddress = params.optString("mac");
                                    isProvisioned = true;

                                    if(listener != null) {
                                        listener.onConnectionToWifiNetwork(SSID, macAddress);
                                    }
                                }
                            }

                        } else {
                            Log.e("ESPTouchController", "sendSleepResult() UNKNOWN ACTION TO DO: "+action);
                        }

                        if(listener != null) {
                            listener.onCurrentStepUpdate(stepNumber);
                        }
                    }

                    @Override
                    public void onError(int i, String s) {
                        // SLEEP_RESULT errors go to the field, so they are dropped once
                        // resetProvisioningListener has cleared it.
                        Log.e("ESPTouchController", "sendSleepResult() error : "+s);
                        if(listener != null) {
                            listener.onWifiProvisioningError(s);
                        }
                    }
                };
                DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().handleESPWifiProvisioningAction
                        (DeviceProvisioningResource.ACTION_TYPE.SLEEP_RESULT.getActionCode(), jsonToSend, gwListener);
            }
        };
        timer.schedule(task, SLEEP_DURATION);
    }


    /**
     * Sends READ_RESULT with success=false; the reply is ignored and errors are only logged.
     */
    private void sendSuccessNoToGateware() {
        JSONObject jsonToSend = new JSONObject();
        try {
            jsonToSend.put("success", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        GWListener listener = new GWListener() {
            @Override
            public void onSuccess(JSONObject s) {

            }

            @Override
            public void onError(int i, String s) {
                Log.e(getClass().getSimpleName(), "sendSuccessNoToGateware() onError() s = "+s);
            }
        };

        DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().handleESPWifiProvisioningAction
                (DeviceProvisioningResource.ACTION_TYPE.READ_RESULT.getActionCode(), jsonToSend, listener);
    }


    /**
     * reset provisioning state
     */
    public void resetState() {
        // Leaves the listener, SSID and ITERATION_COUNT as they are.
        isWaiting = false;
        isConnectedToWifi = false;
        isWifiSetPending = false;
        isWaitingForWriteResult = false;
        isWifiListRunning = false;
        doKeepRequestingWifiList = false;
        doCancelWifiSet = false;
        provisioningCredentialsJSON = new JSONObject();
        isProvisioned = false;
    }


    /**
     * Marks the set as cancelled and reports success=false to the gateware.
     */
    public void cancelWifiSet() {
        doCancelWifiSet = true;
        sendSuccessNoToGateware();
    }

    public void setListener(WifiProvisioningListener listener) {
        this.listener = listener;
    }

    @Override
    public GatewareController getGatewareController() {
        return gatewareController;
    }

    public boolean isProvisioned() {
        return isProvisioned;
    }

    public void setIsProvisioned(boolean isProvisioned) {
        this.isProvisioned = isProvisioned;
    }

    public boolean isWifiSetPending() {
        return isWifiSetPending;
    }

    public boolean isWifiListRunning() {
        return isWifiListRunning;
    }

    @Override
    public boolean isWifiConnected() {
        return gatewareController.isConnected();
    }

    @Override
    public void setGatewareController(GatewareController gatewareController) {

    }

    /**
     * Passes the device to the gateware controller first, then notifies the listener only if one
     * is attached and the device reports itself reachable.
     */
    @Override
    public void setGatewareDevice(IGWDevice gwDevice) {
        gatewareController.setGatewareDevice(gwDevice);
        if(listener != null && gwDevice.isReachable()) {
            listener.onDeviceReachable();
        }
    }

    @Override
    public Device getDevice() {
        return device;
    }

    @Override
    protected void subscribeInternal(String destination) {

    }

    @Override
    protected void unsubscribeInternal(String destination) {

    }

    @Override
    protected void writeInternal(String request, Object... args) {
        gatewareController.writeInternal(request, args);
    }

    /**
     * Registers with both this controller and the gateware controller so that events from either
     * reach the listener; unregisterDeviceListener mirrors this.
     */
    @Override
    public void registerDeviceListener(DeviceListener listener) {
        super.registerDeviceListener(listener);
        gatewareController.registerDeviceListener(listener);
    }

    @Override
    public void unregisterDeviceListener(DeviceListener listener) {
        super.unregisterDeviceListener(listener);
        gatewareController.unregisterDeviceListener(listener);
    }

    @Override
    protected void readInternal(String attribute, Object... args) {
        gatewareController.readInternal(attribute);
    }

    @Override
    protected void connectInternal() {
    }

    @Override
    protected void disconnectInternal() {
    }

    @Override
    public Device getMasterBridgeDevice() {
        return null;
    }

    /**
     * Reads "current" as a string and converts it to an int; returns 0 when the step object is
     * null.
     */
    private int getStepNumber(JSONObject json) {
        int stepNumber = 0;

        if(json != null) {
            String strStepNumber = json.optString("current");
            stepNumber = Integer.valueOf(strStepNumber);
        }

        return stepNumber;
    }

    public JSONObject getProvisioningCredentialsJSON() {
        return provisioningCredentialsJSON;
    }

    @Override
    public boolean isConnected() {
        return gatewareController.isConnected();
    }

    /**
     * Takes the SSID from the "etouch" object's "ssid" field, which gives an empty string when
     * that field is missing.
     */
    public void setProvisioningCredentialsJSON(JSONObject provisioningCredentialsJSON) {
        this.provisioningCredentialsJSON = provisioningCredentialsJSON;

        JSONObject etouch = provisioningCredentialsJSON.optJSONObject("etouch");
        if(etouch != null) {
            SSID = etouch.optString("ssid");
        }
    }

    /**
     * True only when the gateware device has both the fixed IP address below and the "local" route
     * path; any other combination, including null values, gives false.
     */
    public boolean shouldIgnoreDevice() {
        String ipAddress = gatewareController.getGatewareDevice().getIpAddress();
        String routePath = gatewareController.getGatewareDevice().getRoutePath();
        final String DEVICE_IP_ADDRESS = "192.168.97.1";
        final String ROUTE_PATH = "local";

        return DEVICE_IP_ADDRESS.equals(ipAddress) && ROUTE_PATH
                .equals(routePath);
    }

    @Override
    public void unprovision(L4HUnprovisioningListener unprovisioningListener) {
        gatewareController.unprovision(unprovisioningListener);
    }

    /**
     * Casts the gateware device to GWDevice to read its LAN provisioning resource;
     * completeWifiProvisioning adds that resource's blob to START when it is non-null.
     */
    public L4HLANResource getProvisioningInfo() {
        GWDevice gwDevice = (GWDevice) gatewareController.getGatewareDevice();
        return gwDevice.getProvisioningInfo();
    }
}
