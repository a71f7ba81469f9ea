/*
 * Connects the fragment's annotated fields and click methods to its inflated layout. The
 * constructor looks up each required view by id, casts it into the target's field and attaches
 * debounced listeners for the help link and the confirm button. unbind reverses this by nulling
 * the fields and detaching both listeners, and it may be called only once.
 */
package com.melmelio.smart.control.ota;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class PrepareOTAFragment_ViewBinding implements Unbinder {
  private PrepareOTAFragment target;

  private View seeHelpView;
  private View confirmStateButtonView;

  public PrepareOTAFragment_ViewBinding(final PrepareOTAFragment target, View source) {
    this.target = target;

    target.prepare_ota_msg_intro = Utils.findRequiredViewAsType(source, R.id.prepare_ota_msg_intro, "field 'prepare_ota_msg_intro'", TextView.class);
    // One lookup serves both the field and the click listener, so the description string names
    // both for ButterKnife's missing-view error.
    View seeHelp = Utils.findRequiredView(source, R.id.see_help, "field 'see_help' and method 'seeHelp'");
    target.see_help = Utils.castView(seeHelp, R.id.see_help, "field 'see_help'", TextView.class);
    // Kept so unbind can detach the listener after the target's own field has been cleared.
    seeHelpView = seeHelp;
    seeHelp.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.seeHelp();
      }
    });
    View confirmStateButton = Utils.findRequiredView(source, R.id.prepare_ota_confirm_state_button, "field 'prepare_ota_confirm_state_button' and method 'moveToOTAFragment'");
    target.prepare_ota_confirm_state_button = Utils.castView(confirmStateButton, R.id.prepare_ota_confirm_state_button, "field 'prepare_ota_confirm_state_button'", Button.class);
    confirmStateButtonView = confirmStateButton;
    confirmStateButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.moveToOTAFragment();
      }
    });
    target.prepare_ota_device_image = Utils.findRequiredViewAsType(source, R.id.prepare_ota_device_image, "field 'prepare_ota_device_image'", ImageView.class);
  }

  @Override
  public void unbind() {
    PrepareOTAFragment target = this.target;
    // Clearing target first makes a second unbind throw instead of touching views that were
    // already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.prepare_ota_msg_intro = null;
    target.see_help = null;
    target.prepare_ota_confirm_state_button = null;
    target.prepare_ota_device_image = null;

    // Removing the listeners drops their references to the fragment, which would otherwise stay
    // reachable from the views.
    seeHelpView.setOnClickListener(null);
    seeHelpView = null;
    confirmStateButtonView.setOnClickListener(null);
    confirmStateButtonView = null;
  }
}
