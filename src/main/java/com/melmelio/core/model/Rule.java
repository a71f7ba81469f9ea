package com.melmelio.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One rule loaded from the gateway ("array_response" entries of loadRules). The constructor takes
 * the entry's "id", the text of its "name", its "group", the device type part of
 * "deviceIdTrigger", "isActive", what "editCapabilities" allow, and the "isExecDelayCancelable" and
 * "execDelayMn" values of its "params".
 */
public class Rule {

    private String id;
    private String name;
    private String group;
    private String type;
    private boolean active;
    private boolean editable;
    private boolean delayEditable;
    private boolean cancelEditable;
    private boolean cancelable;
    /**
     * Execution delay in minutes.
     */
    private int delay;
    private String deviceUUID;
    private String imageUri;
    private List<String> triggers = new ArrayList<>();

    public Rule(String id, String name, String group, String type, boolean active, boolean editable,
                boolean delayEditable, boolean cancelEditable, boolean cancelable, int delay) {
        this.id = id;
        this.name = name;
        this.group = group;
        this.type = type;
        this.active = active;
        this.editable = editable;
        this.delayEditable = delayEditable;
        this.cancelEditable = cancelEditable;
        this.cancelable = cancelable;
        this.delay = delay;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getGroup() {
        return group;
    }

    /**
     * The device type of the trigger, e.g. "T" for the trigger "T_abc".
     */
    public String getType() {
        return type;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isDelayEditable() {
        return delayEditable;
    }

    public boolean isCancelEditable() {
        return cancelEditable;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public int delay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public String getDeviceUUID() {
        return deviceUUID;
    }

    public void setDeviceUUID(String deviceUUID) {
        this.deviceUUID = deviceUUID;
    }

    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }

    /**
     * Adds the uuid of a device that triggers this rule; a uuid already present is not added again.
     */
    public void addTrigger(String deviceUUID) {
        if (!triggers.contains(deviceUUID)) {
            triggers.add(deviceUUID);
        }
    }
}
