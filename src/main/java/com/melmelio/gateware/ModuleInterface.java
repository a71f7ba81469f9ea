package com.melmelio.gateware;

import org.json.JSONObject;

/**
 * Interface that describes incoming events to its own module
 * Each module is handling its own part of events (actuator, sensor, etc.)
 */
public interface ModuleInterface {

    /**
     * Method called by GatewareManager to dispatchResponse the event to its own module.
     * @param response Additional data of the event where external info is transmitted (eg. "href", "message")
     */
    public void dispatchResponse(JSONObject response);

    /**
     * @param manager Manager to set
     */
    public void setManager(GatewareManagerInterface manager);
}
