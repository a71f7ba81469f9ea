/*
 * Stand-in for the request object of the native gateware engine (the JNI library behind
 * com.melmelio.jawGateware), which cannot be had. See CGWHandler.
 */
package com.melmelio.jawGateware;

/**
 * One request sent through a CGWHandler; the engine calls RequestCallback with the answer.
 */
public abstract class CGWRequest {

    /** The handler the request is sent through. */
    private final CGWHandler mOwner;

    public CGWRequest(CGWHandler handler) {
        mOwner = handler;
    }

    public abstract void RequestCallback(GWRequestResponse response);
}
