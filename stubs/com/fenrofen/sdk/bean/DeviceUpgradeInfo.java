package com.fenrofen.sdk.bean;

/**
 * Stand-in for the camera SDK's firmware offer: download address, offered version and its notes.
 * All three are empty when there is nothing newer.
 */
public class DeviceUpgradeInfo {

    private final String devUrl;
    private final String serVersion;
    private final String versionDesc;

    public DeviceUpgradeInfo(String devUrl, String serVersion, String versionDesc) {
        this.devUrl = devUrl;
        this.serVersion = serVersion;
        this.versionDesc = versionDesc;
    }

    public String getDevUrl() {
        return devUrl;
    }

    public String getSerVersion() {
        return serVersion;
    }

    public String getVersionDesc() {
        return versionDesc;
    }
}
