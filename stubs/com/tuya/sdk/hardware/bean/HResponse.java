package com.tuya.sdk.hardware.bean;

/**
 * Stand-in for the Tuya hardware SDK's HResponse (a device message passed to
 * IDevResponseListener.onDevResponse). The SDK is not in this build; the tree uses it as a type only.
 */
public class HResponse {
}
