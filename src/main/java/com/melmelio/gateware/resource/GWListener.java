package com.melmelio.gateware.resource;

import org.json.JSONObject;

/**
 * Result of an asynchronous gateware operation. The manager calls it on the main thread, once,
 * with either the JSON answer or an error code and message.
 */
public interface GWListener {

    /**
     * @param result the JSON answer of the request. An answer that is a JSON array comes wrapped
     *               as {"array_response": [...]}; an empty answer is an empty object.
     */
    void onSuccess(JSONObject result);

    /**
     * @param errorCode    code of the failure, e.g. {@link com.melmelio.gateware.Constants#ERROR_RESOURCE_NOT_FOUND}
     * @param errorMessage readable reason
     */
    void onError(int errorCode, String errorMessage);
}
