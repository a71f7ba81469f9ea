/*
 * Inherits every DeviceUtilsBase helper unchanged and declares no members.
 */
package com.melmelio.smart.control.util;

public class DeviceUtils extends DeviceUtilsBase {
}
