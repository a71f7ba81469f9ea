/*
 * Stand-in for the observer interface of the native gateware engine (the JNI library behind
 * com.melmelio.jawGateware), which cannot be had. See CGWHandler.
 */
package com.melmelio.jawGateware;

/**
 * Told by the engine of every change: a device or resource added, updated or removed.
 */
public abstract class CGWObserver {

    /**
     * @param event   "add", "update" or "remove"
     * @param href    the device or resource that changed
     * @param message JSON text {"state": {...}} (for a device also "routes": {...})
     */
    public abstract void ObserveCallback(String event, String href, String message);
}
