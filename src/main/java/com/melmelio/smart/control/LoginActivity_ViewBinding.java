/*
 * Looks up four required views in the login screen and stores them in the activity's fields, then
 * sets those fields back to null on unbind so the activity stops holding the views.
 */
package com.melmelio.smart.control;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  /**
   * Searches from the window's decor view, so the activity's layout must already be set when this
   * runs.
   */
  public LoginActivity_ViewBinding(LoginActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public LoginActivity_ViewBinding(LoginActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent or the view is not of the given type; the quoted
    // field name goes into that error message.
    target.passwordEditText = Utils.findRequiredViewAsType(source, R.id.password_edittext, "field 'passwordEditText'", EditText.class);
    target.showPasswordButton = Utils.findRequiredViewAsType(source, R.id.show_password_button, "field 'showPasswordButton'", ImageButton.class);
    target.why_account_link = Utils.findRequiredViewAsType(source, R.id.why_account_link, "field 'why_account_link'", TextView.class);
    target.debug_app_version = Utils.findRequiredViewAsType(source, R.id.debug_app_version, "field 'debug_app_version'", TextView.class);
  }

  @Override
  public void unbind() {
    LoginActivity target = this.target;
    // Unbinding twice throws, since the first call drops the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.passwordEditText = null;
    target.showPasswordButton = null;
    target.why_account_link = null;
    target.debug_app_version = null;
  }
}
