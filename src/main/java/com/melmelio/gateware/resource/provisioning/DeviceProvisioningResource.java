package com.melmelio.gateware.resource.provisioning;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONObject;

/**
 * <b>DeviceProvisioningResource</b>: resource of the framework itself
 * ("gw.r.provisioning.device") that provisions devices over BLE (BluFi) or Wi-Fi (ESP touch, soft
 * AP), scans, and unprovisions. A provisioning runs step by step: the app POSTs an action
 * ({@link ACTION_TYPE}) with its parameters, and the answer names the next action to take:
 * {"action": "wait"|"write"|"sleep"|"done", "step": {...}, "parameters": {...}}.
 */
public class DeviceProvisioningResource extends GWResource {

    private static final String TAG = "AGWDeviceProvisioningResource"; //$NON-NLS-1$

    /**
     * Steps of a provisioning: those the app sends, and SLEEP, which the framework answers when the
     * app must wait before sending a sleep result.
     */
    public enum ACTION_TYPE {
        /** opens the provisioning with the cloud and user information */
        START("start"), //$NON-NLS-1$
        /** what the app read from the device (BLE) */
        READ_RESULT("read_result"), //$NON-NLS-1$
        /** the outcome of a write to the device (BLE) */
        WRITE_RESULT("write_result"), //$NON-NLS-1$
        /** the Wi-Fi network the device joins */
        WIFI_SET("wifi_set"), //$NON-NLS-1$
        /** the outcome of the wait asked by SLEEP (Wi-Fi) */
        SLEEP_RESULT("sleep_result"), //$NON-NLS-1$
        /** answered by the framework: wait, then send a SLEEP_RESULT */
        SLEEP("sleep"); //$NON-NLS-1$

        private final String mActionCode;

        ACTION_TYPE(String actionCode) {
            mActionCode = actionCode;
        }

        /**
         * @return the name of the action in the requests and answers, e.g. "read_result"
         */
        public String getActionCode() {
            return mActionCode;
        }
    }

    public DeviceProvisioningResource(JSONObject message, IGWDevice device, GatewareManagerInterface gwMng) {
        super(message, device, gwMng);
    }
}
