package com.melmelio.gateware.resource.rswitch;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONObject;

/**
 * <b>EnergyOverloadResource</b> tells whether a plug cut its power because too much was drawn
 * ("oic.r.energy.overload"). The resource has one attribute, "overload": 0 when there was none,
 * otherwise the code the plug gives.
 */
public class EnergyOverloadResource extends GWResource {

    private static final String TAG = "AGWEnergyOverloadResource"; //$NON-NLS-1$
    static final String OVERLOAD = "overload"; //$NON-NLS-1$

    public EnergyOverloadResource(JSONObject message, IGWDevice device, GatewareManagerInterface gwMng) {
        super(message, device, gwMng);
    }

    /**
     * Blockable method. Get the overload.
     *
     * @return the overload at the last update, 0 when the resource gave none
     */
    public int getEnergyOverload() {
        return mMessage.optInt(OVERLOAD);
    }
}
