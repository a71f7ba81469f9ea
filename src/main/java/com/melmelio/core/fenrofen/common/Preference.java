package com.melmelio.core.fenrofen.common;

import com.melmelio.core.fenrofen.utils.UtilSearchDevice;

/**
 * Keeps the camera search in use. There is one for the whole process, made on first use, so the
 * pairing token fetched after a login is kept before any search starts, and every later search
 * (UtilSearchDevice.getInstance) reuses it with its token.
 */
public class Preference {

    private static UtilSearchDevice sSearchDevice;

    public static UtilSearchDevice getPreference() {
        if (sSearchDevice == null) {
            sSearchDevice = new UtilSearchDevice();
        }
        return sSearchDevice;
    }
}
