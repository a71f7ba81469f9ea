/*
 * Fills WifiDiscoveryActivity's root_layout and fragment_container fields from its layout, and
 * unbind clears them again. A second call to unbind throws.
 */
package com.melmelio.smart.control;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class WifiDiscoveryActivity_ViewBinding implements Unbinder {
  private WifiDiscoveryActivity target;

  @UiThread
  public WifiDiscoveryActivity_ViewBinding(WifiDiscoveryActivity target) {
    // With no explicit source, the whole window's decor view is searched, so the content view must
    // already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public WifiDiscoveryActivity_ViewBinding(WifiDiscoveryActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view is not of the requested type.
    target.root_layout = Utils.findRequiredViewAsType(source, R.id.root_layout, "field 'root_layout'", FrameLayout.class);
    target.fragment_container = Utils.findRequiredViewAsType(source, R.id.fragment_container, "field 'fragment_container'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    WifiDiscoveryActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.root_layout = null;
    target.fragment_container = null;
  }
}
