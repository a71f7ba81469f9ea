/*
 * Gives a preferences name equal to this class's fully qualified name.
 */
package com.melmelio.smart.control;

public class ShutterStatePreferences {
    public static final String PREFS_NAME = ShutterStatePreferences.class.getName();
}
