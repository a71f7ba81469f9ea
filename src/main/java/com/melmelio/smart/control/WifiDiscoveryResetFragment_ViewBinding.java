/*
 * Binds the reset screen's views into the fragment's fields and wires three clickable views to
 * fragment methods, then undoes all of it in unbind. The constructor looks up each view by
 * resource id in the given root view and stops with an exception naming the quoted field if a view
 * is missing or has the wrong type. unbind clears every field it filled and detaches the listeners
 * it set, and it may run only once per binding.
 */
package com.melmelio.smart.control;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class WifiDiscoveryResetFragment_ViewBinding implements Unbinder {
  /**
   * Kept so that unbind can clear the fragment's fields; setting it to null marks the bindings as
   * cleared.
   */
  private WifiDiscoveryResetFragment target;

  /**
   * The clickable views are kept here as well as in the fragment's fields so that unbind can still
   * remove their listeners after the fragment's fields are nulled.
   */
  private View seeHelpLinkView;
  private View confirmResetStateButtonView;
  private View denyResetStateLinkView;

  public WifiDiscoveryResetFragment_ViewBinding(final WifiDiscoveryResetFragment target,
      View source) {
    this.target = target;

    View view;
    target.wifi_discovery_reset_intro = Utils.findRequiredViewAsType(source, R.id.wifi_discovery_reset_intro, "field 'wifi_discovery_reset_intro'", TextView.class);
    // The view is looked up as a plain View first because the same instance is both cast into the
    // field and given a click listener; the message names both the field and the method that need
    // it.
    view = Utils.findRequiredView(source, R.id.see_help, "field 'see_help' and method 'seeHelp'");
    target.see_help = Utils.castView(view, R.id.see_help, "field 'see_help'", TextView.class);
    seeHelpLinkView = view;
    // DebouncingOnClickListener drops taps that repeat before the first one is handled, so seeHelp
    // is not run twice by a fast double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.seeHelp();
      }
    });
    view = Utils.findRequiredView(source, R.id.confirm_reset_state_button, "field 'confirm_reset_state_button' and method 'moveToBlinkingStateFragment'");
    target.confirm_reset_state_button = Utils.castView(view, R.id.confirm_reset_state_button, "field 'confirm_reset_state_button'", Button.class);
    confirmResetStateButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.moveToBlinkingStateFragment();
      }
    });
    view = Utils.findRequiredView(source, R.id.deny_reset_state_link, "field 'deny_reset_state_link' and method 'denyResetState'");
    target.deny_reset_state_link = Utils.castView(view, R.id.deny_reset_state_link, "field 'deny_reset_state_link'", TextView.class);
    denyResetStateLinkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.denyResetState();
      }
    });
    // The remaining views are display-only, so they are only found and cast, with no listener.
    target.press_device = Utils.findRequiredViewAsType(source, R.id.press_device, "field 'press_device'", ImageView.class);
    target.arrow_next = Utils.findRequiredViewAsType(source, R.id.arrow_next, "field 'arrow_next'", ImageView.class);
    target.reset_device_image = Utils.findRequiredViewAsType(source, R.id.reset_device_image, "field 'reset_device_image'", ImageView.class);
    target.wifi_discovery_reset_note = Utils.findRequiredViewAsType(source, R.id.wifi_discovery_reset_note, "field 'wifi_discovery_reset_note'", TextView.class);
  }

  @Override
  public void unbind() {
    WifiDiscoveryResetFragment target = this.target;
    // A second unbind throws instead of silently doing nothing, because the fields would already
    // be null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.wifi_discovery_reset_intro = null;
    target.see_help = null;
    target.confirm_reset_state_button = null;
    target.deny_reset_state_link = null;
    target.press_device = null;
    target.arrow_next = null;
    target.reset_device_image = null;
    target.wifi_discovery_reset_note = null;

    // Each anonymous listener captures the fragment, so removing it stops the views from calling
    // into, or holding on to, a fragment whose bindings are gone.
    seeHelpLinkView.setOnClickListener(null);
    seeHelpLinkView = null;
    confirmResetStateButtonView.setOnClickListener(null);
    confirmResetStateButtonView = null;
    denyResetStateLinkView.setOnClickListener(null);
    denyResetStateLinkView = null;
  }
}
