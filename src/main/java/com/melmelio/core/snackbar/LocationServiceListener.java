package com.melmelio.core.snackbar;

import android.content.BroadcastReceiver;

/** Callback used to hand over a location receiver and report location service state changes */
public interface LocationServiceListener {
    /**
     * Receives true when location services turn on and false when they turn off.
     */
    void onLocationServiceStateUpdated(boolean isEnabled);

    /**
     * The receiver passed in is the one asking for location state updates.
     */
    void setLocationReceiver(BroadcastReceiver requestingReceiver);
}
