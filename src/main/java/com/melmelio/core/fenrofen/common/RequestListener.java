/*
 * Callback for a request: a result string, an error, or an integer status for each key.
 */
package com.melmelio.core.fenrofen.common;

public interface RequestListener {
	public void onSuccess(String resultInfo);
	public void onError(int errorcode, String msg);
	public void onItem(String key, int status);
}
