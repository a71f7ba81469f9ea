/*
 * Connects the four ButterKnife-annotated views of WifiProvisioningFragment: the wait text, the
 * progress bar, the connected indicator and the step label. The constructor fetches each by id and
 * casts it to its field type with findRequiredViewAsType. unbind nulls all four fields and drops
 * the target, so the fragment no longer references the destroyed layout. The Next and Previous
 * buttons are not handled here, because the fragment fetches them from its activity.
 */
package com.melmelio.smart.control.installwizard;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class WifiProvisioningFragment_ViewBinding implements Unbinder {
	private WifiProvisioningFragment target;

	public WifiProvisioningFragment_ViewBinding(WifiProvisioningFragment target, View source) {
		this.target = target;

		target.pleaseWaitTextView = Utils.findRequiredViewAsType(source, R.id.please_wait_for_connexion, "field 'pleaseWaitTextView'", TextView.class);
		target.progressBar = Utils.findRequiredViewAsType(source, R.id.connecting_progress_bar, "field 'progressBar'", ProgressBar.class);
		target.connectedToWifiIndicator = Utils.findRequiredViewAsType(source, R.id.connected_to_wifi, "field 'connectedToWifiIndicator'", FloatingActionButton.class);
		target.stepLabelTextView = Utils.findRequiredViewAsType(source, R.id.step_label_text_view, "field 'stepLabelTextView'", TextView.class);
	}

	@Override
	public void unbind() {
		WifiProvisioningFragment target = this.target;
		// Clearing target first makes a repeated unbind throw instead of nulling fields twice.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.pleaseWaitTextView = null;
		target.progressBar = null;
		target.connectedToWifiIndicator = null;
		target.stepLabelTextView = null;
	}
}
