/*
 * Attaches SuccessBridgeAddedFragment's congratulations_text field to its view through ButterKnife
 * and clears it again on unbind.
 */
package com.melmelio.smart.control.gateware.bridgewizard;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class SuccessBridgeAddedFragment_ViewBinding implements Unbinder {
  private SuccessBridgeAddedFragment target;

  public SuccessBridgeAddedFragment_ViewBinding(SuccessBridgeAddedFragment target, View source) {
    this.target = target;

    // Throws if the source hierarchy lacks the view or it is not a TextView; the quoted string
    // names the field in that error.
    target.congratulations_text = Utils.findRequiredViewAsType(source, R.id.congratulations_text, "field 'congratulations_text'", TextView.class);
  }

  @Override
  public void unbind() {
    SuccessBridgeAddedFragment target = this.target;
    // A second unbind fails here because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.congratulations_text = null;
  }
}
