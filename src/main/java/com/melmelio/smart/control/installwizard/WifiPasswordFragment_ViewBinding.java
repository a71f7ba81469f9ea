/*
 * Connects the two ButterKnife-annotated fields of WifiPasswordFragment to views in the inflated
 * layout. The constructor looks up each view by id and casts it to its field type through
 * findRequiredViewAsType. unbind clears both fields and the target reference.
 */
package com.melmelio.smart.control.installwizard;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class WifiPasswordFragment_ViewBinding implements Unbinder {
	private WifiPasswordFragment target;

	public WifiPasswordFragment_ViewBinding(WifiPasswordFragment target, View source) {
		this.target = target;

		target.mWifiPassword = Utils.findRequiredViewAsType(source, R.id.wifi_password, "field 'mWifiPassword'", EditText.class);
		target.selectedWifiNetworkSSIDTextView = Utils.findRequiredViewAsType(source, R.id.selected_wifi_network, "field 'selectedWifiNetworkSSIDTextView'", TextView.class);
	}

	@Override
	public void unbind() {
		WifiPasswordFragment target = this.target;
		// A second unbind finds target already null and throws instead of silently succeeding.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mWifiPassword = null;
		target.selectedWifiNetworkSSIDTextView = null;
	}
}
