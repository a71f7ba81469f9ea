/*
 * Callback NewsHandler calls after a news response has been parsed.
 */
package com.melmelio.smart.control;

public interface NewsHandlerListener {

    public void onNewsReceived();

}
