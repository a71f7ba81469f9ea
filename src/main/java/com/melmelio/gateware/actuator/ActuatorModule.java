package com.melmelio.gateware.actuator;

import com.melmelio.gateware.GatewareManager;
import com.melmelio.gateware.Log;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.device.MeshGroupDevice;

import org.json.JSONObject;

/**
 * Module which handles all the events of actuator type devices.
 * Responsible for adding devices in the GatewareManager 's list of devices.
 */
public class ActuatorModule extends com.melmelio.gateware.Module {

    /**
     * oic.d.switch is the main type. The listed extra types are also accepted, and all but
     * gw.g.tlmesh become ActuatorDevice.
     */
    public ActuatorModule() {
        mResourceType = "oic.d.switch";
        TAG = "AGWModuleActuator";
        resourceTypeList.add("gw.g.tlmesh");
        resourceTypeList.add("oic.d.blind");
        resourceTypeList.add("oic.d.thermostat");
        resourceTypeList.add("gw.d.camera");
    }

    /**
     * Method for adding devices.
     * Override this method only if specific routes treatment isn't needed
     *
     * @param data Device data
     * @see com.melmelio.gateware.Module#addDevice(JSONObject)
     */
    @Override
    protected void addDevice(JSONObject data) {
        String rt = getResourceType(data);
        // A mesh group goes to the manager through setMeshGroupDevice and is never put in devices.
        // A remove event for its href therefore finds nothing in this module.
        if ("gw.g.tlmesh".equals(rt)) {
            Log.i(TAG, "Mesh group device found : " + rt);
            MeshGroupDevice meshGroupDevice = new MeshGroupDevice(data, null, mGatewareManager);
            ((GatewareManager) mGatewareManager).setMeshGroupDevice(meshGroupDevice);
        } else {
            IGWDevice device = new ActuatorDevice(data, null, mGatewareManager);
            // The map is keyed by getReference(), so a later add with the same reference replaces
            // the earlier entry here.
            devices.put(device.getReference(), device);
            ((GatewareManager) mGatewareManager).addDevice(device);
        }
    }

    /**
     * Method for adding devices.
     *
     * @param data   Device data
     * @param routes Device routes
     * @see com.melmelio.gateware.Module#addDevice(JSONObject, JSONObject)
     */
    @Override
    protected void addDevice(JSONObject data, JSONObject routes) {
        // This is the same split as above, but the routes reach ActuatorDevice. A mesh group
        // ignores them.
        String rt = getResourceType(data);
        if ("gw.g.tlmesh".equals(rt)) {
            MeshGroupDevice meshGroupDevice = new MeshGroupDevice(data, null, mGatewareManager);
            ((GatewareManager) mGatewareManager).setMeshGroupDevice(meshGroupDevice);
        } else {
            IGWDevice device = new ActuatorDevice(data, null, mGatewareManager, routes);
            devices.put(device.getReference(), device);
            ((GatewareManager) mGatewareManager).addDevice(device);
        }
    }
}
