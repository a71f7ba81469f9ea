package com.melmelio.core.impl;

/**
 * This interface aims to notify when the unprovisioning process ended.
 */
public interface L4HUnprovisioningListener {

    /**
     * Called when unprovisioning is a success.
     *
     * @param address controller address
     */
    void onUnprovisioningSuccess(String address);

    /**
     * Called when unprovisioning fails.
     *
     * @param address controller address
     * @param error error description
     */
    void onUnprovisioningError(String address, String error);
}
