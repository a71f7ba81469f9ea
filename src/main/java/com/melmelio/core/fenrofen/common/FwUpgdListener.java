/*
 * Callback with three no-argument outcomes: available, unknown and up to date.
 */
package com.melmelio.core.fenrofen.common;

public interface FwUpgdListener {

    void onFwUpgdAvail();

    void onFwUpgdUnknown();

    void onFwUpgdUpToDate();
}
