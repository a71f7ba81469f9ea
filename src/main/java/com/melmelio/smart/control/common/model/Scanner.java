package com.melmelio.smart.control.common.model;

/**
 * Implementations both drive the scan and receive its results. T is the type of device reported.
 */
public interface Scanner<T> {

    /**
     * Starts a scan process.
     * 
     * @return true if a scan process is started successfully.
     */
    boolean startScan();

    /**
     * Stops a scan process.
     * 
     * @return true if a scan process is stopped successfully.
     */
    boolean stopScan();

    /**
     * Notifies that a device has been discovered.
     * 
     * @param device the device just found.
     */
    void onScan(T device);

    /**
     * Notifies that a device has been discovered, forcing the notification.
     * 
     * @param device the device just found.
     */
    void onScanForce(T device);
}
