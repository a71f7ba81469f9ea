/*
 * Runs the Nordic DFU library service and opens the firmware update activity when its notification
 * is tapped.
 */
package com.melmelio.smart.control.ota;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {

	@Override
	protected Class<? extends Activity> getNotificationTarget() {
		return GenericOTAActivityBase.class;
	}
}
