/*
 * Callbacks reporting that something started, is stopping, or stopped.
 */
package com.melmelio.smart.control.common.model;

public interface GatewareListener {

    void onStarted();

    void onStopping();

    void onStopped();
}
