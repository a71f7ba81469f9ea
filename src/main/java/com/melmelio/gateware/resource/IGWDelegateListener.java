package com.melmelio.gateware.resource;

import org.json.JSONObject;

/**
 * Receives the work a provider hands to the app (see GatewareManager#startProviderDelegate).
 */
public interface IGWDelegateListener {

    /**
     * @param delegate name of the delegate: "tuyadelegate" or "qvdpdelegate"
     * @param data     what the provider asks for
     */
    void onSuccess(String delegate, JSONObject data);

    void onError(int errorCode, String errorMessage);
}
