package com.tuya.smart.android.hardware.bean;

/**
 * Stand-in for the Tuya hardware SDK's HgwBean (a LAN hardware device). The SDK is not in this
 * build; the tree uses it as a type only.
 */
public class HgwBean {
}
