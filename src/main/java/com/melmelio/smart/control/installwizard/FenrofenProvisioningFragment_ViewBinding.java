/*
 * Attaches the fragment's four annotated view fields to views found by id in the inflated layout,
 * and clears them again on unbind. Each lookup throws if the id is missing or the view has another
 * type, naming the field in the message.
 */
package com.melmelio.smart.control.installwizard;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class FenrofenProvisioningFragment_ViewBinding implements Unbinder {
  private FenrofenProvisioningFragment target;

  public FenrofenProvisioningFragment_ViewBinding(FenrofenProvisioningFragment target, View source) {
    this.target = target;

    target.pleaseWaitTextView = Utils.findRequiredViewAsType(source, R.id.please_wait_for_connexion, "field 'pleaseWaitTextView'", TextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.connecting_progress_bar, "field 'progressBar'", ProgressBar.class);
    target.connectedToWifiIndicator = Utils.findRequiredViewAsType(source, R.id.connected_to_wifi, "field 'connectedToWifiIndicator'", FloatingActionButton.class);
    target.stepLabelTextView = Utils.findRequiredViewAsType(source, R.id.step_label_text_view, "field 'stepLabelTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    FenrofenProvisioningFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a second unbind call throw IllegalStateException instead of
    // nulling the fields twice.
    this.target = null;

    target.pleaseWaitTextView = null;
    target.progressBar = null;
    target.connectedToWifiIndicator = null;
    target.stepLabelTextView = null;
  }
}
