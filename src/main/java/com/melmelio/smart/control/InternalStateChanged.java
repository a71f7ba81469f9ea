/*
 * Callback reporting which internal state field changed and its old value.
 */
package com.melmelio.smart.control;

public interface InternalStateChanged {

	enum STATE_FIELD {
		NOTIF_TIMESTAMP_FIELD
	}

	void onInternalStateChanged(STATE_FIELD field, String oldValue);
}
