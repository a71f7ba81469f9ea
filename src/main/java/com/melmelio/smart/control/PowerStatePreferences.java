/*
 * Holds a preferences name equal to this class's fully qualified name.
 */
package com.melmelio.smart.control;

public class PowerStatePreferences {
    public static final String PREFS_NAME = PowerStatePreferences.class.getName();
}
