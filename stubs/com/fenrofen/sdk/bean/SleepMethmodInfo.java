package com.fenrofen.sdk.bean;

/**
 * Stand-in for the camera SDK's sleep mode entry: shown name, type (see
 * com.fenrofen.sdk.common.CameraSleepType) and description.
 */
public class SleepMethmodInfo {

    private String name;
    private String type;
    private String desc;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDesc() {
        return desc;
    }
}
