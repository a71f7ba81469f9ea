/*
 * A lazily built singleton that maps provisioning error codes 0 to 14 to localized strings, which
 * are loaded once from resources. getInstance must be called with a Context before
 * getProvisioningErrorMessage, which reads the map of that single instance.
 */
package com.melmelio.core.impl;

import android.content.Context;

import com.melmelio.core.R;

import java.util.HashMap;

public class ControllerConstants {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile ControllerConstants instance;
    HashMap<Integer, String> errorCodeToLabelMap = new HashMap<>();

    private ControllerConstants(Context context) {
        errorCodeToLabelMap.put(PROVISIONING_ERROR_CODE_INTERRUPTED, context.getString(R.string.prov_error_cancel));
        errorCodeToLabelMap.put(1, context.getString(R.string.prov_error_unspecified));
        errorCodeToLabelMap.put(2, context.getString(R.string.prov_error_connection_lost));
        errorCodeToLabelMap.put(3, context.getString(R.string.prov_error_secure_negociation));
        errorCodeToLabelMap.put(4, context.getString(R.string.prov_error_already_prov));
        errorCodeToLabelMap.put(5, context.getString(R.string.prov_error_not_prov));
        errorCodeToLabelMap.put(6, context.getString(R.string.prov_error_wrong_user));
        errorCodeToLabelMap.put(7, context.getString(R.string.prov_error_extended));
        errorCodeToLabelMap.put(8, context.getString(R.string.prov_error_wifi_not_found));
        errorCodeToLabelMap.put(9, context.getString(R.string.prov_error_wifi_not_responding));
        errorCodeToLabelMap.put(10, context.getString(R.string.prov_error_wifi_auth));
        errorCodeToLabelMap.put(11, context.getString(R.string.prov_error_wifi_not_compat));
        errorCodeToLabelMap.put(12, context.getString(R.string.prov_error_no_ip));
        errorCodeToLabelMap.put(13, context.getString(R.string.prov_error_cloud_certificat));
        errorCodeToLabelMap.put(14, context.getString(R.string.prov_error_cloud_connect));
    }

    public static ControllerConstants getInstance(Context context) {
        if (instance == null) {
            synchronized (ControllerConstants.class) {
                if (instance == null) {
                    // Only the first call's context is used to load the strings. Contexts passed
                    // later are ignored, so the labels stay in the language in effect when the
                    // instance was created.
                    instance = new ControllerConstants(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public static final int PROVISIONING_ERROR_CODE_INTERRUPTED = 0;

    public String getProvisioningErrorMessage(int provisioningErrorCode) {
        // Codes with no entry, such as 15 or -1, return null.
        return instance.errorCodeToLabelMap.get(provisioningErrorCode);
    }
}
