package com.melmelio.gateware.resource.provisioning;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONObject;

/**
 * <b>TuyaProvisioningResource</b>: resource of the framework itself ("gw.r.provisioning.tuya")
 * through which Tuya Wi-Fi devices are provisioned and unprovisioned. A change of it asks the app
 * to run the Tuya configuration (the "tuyadelegate" of the manager).
 */
public class TuyaProvisioningResource extends GWResource {

    private static final String TAG = "AGWTuyaProvisioningResource"; //$NON-NLS-1$

    public TuyaProvisioningResource(JSONObject message, IGWDevice device, GatewareManagerInterface gwMng) {
        super(message, device, gwMng);
    }
}
