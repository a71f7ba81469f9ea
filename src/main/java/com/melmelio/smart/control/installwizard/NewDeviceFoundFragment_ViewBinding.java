/*
 * Attaches the fragment's four annotated view fields to views found by id in the inflated layout,
 * and clears them on unbind. Each required lookup throws if its id is missing or the view is not
 * of the expected type.
 */
package com.melmelio.smart.control.installwizard;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class NewDeviceFoundFragment_ViewBinding implements Unbinder {
  private NewDeviceFoundFragment target;

  public NewDeviceFoundFragment_ViewBinding(NewDeviceFoundFragment target, View source) {
    this.target = target;

    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.user_info_message = Utils.findRequiredViewAsType(source, R.id.user_info_message, "field 'user_info_message'", TextView.class);
    target.check_box_never_ask_again = Utils.findRequiredViewAsType(source, R.id.check_box_never_ask_again, "field 'check_box_never_ask_again'", CheckBox.class);
    target.debugDeviceIdTextView = Utils.findRequiredViewAsType(source, R.id.debug_device_id, "field 'debugDeviceIdTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    NewDeviceFoundFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target before clearing the fields makes a repeated unbind throw
    // IllegalStateException.
    this.target = null;

    target.mTitle = null;
    target.user_info_message = null;
    target.check_box_never_ask_again = null;
    target.debugDeviceIdTextView = null;
  }
}
