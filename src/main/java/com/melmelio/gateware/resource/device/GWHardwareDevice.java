package com.melmelio.gateware.resource.device;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.IGWResource;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryResource;

import org.json.JSONObject;

/**
 * Base of hardware devices (actuators, lights, bridges, sensors). Besides the GWDevice state it
 * reads "model", "firmware" and the optional "upgrade": {"automatic": true, "wifi": "UpToDate",
 * "mcu": "Available"} (values of {@link UpgradeStatus}).
 */
public class GWHardwareDevice extends GWDevice implements IGWHardwareDevice {

    /**
     * The device's switch, or null. Set from handleResource, which already runs inside the GWDevice
     * constructor: the field must keep no initializer.
     */
    protected SwitchBinaryResource switchBinaryResource;

    public GWHardwareDevice(JSONObject configuration, IGWDevice parent, GatewareManagerInterface gatewareManager) {
        super(configuration, parent, gatewareManager);
    }

    public GWHardwareDevice(JSONObject configuration, JSONObject routes, IGWDevice parent, GatewareManagerInterface gatewareManager) {
        super(configuration, routes, parent, gatewareManager);
    }

    @Override
    public String getModelName() {
        return mMessage.optString("model");
    }

    @Override
    public String getFirmwareVersion() {
        return mMessage.optString("firmware");
    }

    public boolean isUpgradeAutomatic() {
        return getUpgrade().optBoolean("automatic");
    }

    public UpgradeStatus upgradeWifiStatus() {
        return UpgradeStatus.fromString(getUpgrade().optString("wifi"));
    }

    public UpgradeStatus upgradeMCUStatus() {
        return UpgradeStatus.fromString(getUpgrade().optString("mcu"));
    }

    @Override
    protected void handleResource(IGWResource resource) {
        super.handleResource(resource);
        if (resource instanceof SwitchBinaryResource) {
            switchBinaryResource = (SwitchBinaryResource) resource;
        }
    }

    @Override
    public synchronized void onResourceRemoved(String reference) {
        super.onResourceRemoved(reference);
        if (switchBinaryResource != null && !getResourceList().containsValue(switchBinaryResource)) {
            switchBinaryResource = null;
        }
    }

    private JSONObject getUpgrade() {
        JSONObject upgrade = mMessage.optJSONObject("upgrade");
        return upgrade != null ? upgrade : new JSONObject();
    }
}
