/*
 * Callbacks reporting whether an L4H provisioning attempt succeeded or failed.
 */
package com.melmelio.core.impl;

public interface L4HProvisioningListener {

    public void onL4HProvisioned();
    /**
     * Receives a text description of the failure.
     */
    public void onL4HProvisioningError(String error);
}
