/*
 * Holds mutable process-wide configuration values; isAwoX returns true whatever they hold.
 */
package com.melmelio.core;

public class ConfigHelper {

    public static boolean DEMO_MODE = false;

    public static String FLAVOR = null;
    public static String ACCOUNT_TYPE = null;
    public static String AUTORITY = null;


    public static boolean isAwoX() {
        return true;
    }

}
