/*
 * Callbacks reporting whether pairing succeeded, or failed with a message.
 */
package com.melmelio.core.impl;

public interface DIOPairingListener {

    void onPairingSuccess();

    void onPairingError(final String message);
}
