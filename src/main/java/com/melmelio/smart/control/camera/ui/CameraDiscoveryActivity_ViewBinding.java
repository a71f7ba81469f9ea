/*
 * Binds CameraDiscoveryActivity's root_layout and fragment_container fields to their layout views,
 * and clears them again on unbind.
 */
package com.melmelio.smart.control.camera.ui;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class CameraDiscoveryActivity_ViewBinding implements Unbinder {
  private CameraDiscoveryActivity target;

  public CameraDiscoveryActivity_ViewBinding(CameraDiscoveryActivity target) {
    // Looks the views up under the window's decor view, so the activity's content view must
    // already be set, or the required lookup throws.
    this(target, target.getWindow().getDecorView());
  }

  public CameraDiscoveryActivity_ViewBinding(CameraDiscoveryActivity target, View source) {
    this.target = target;

    target.root_layout = Utils.findRequiredViewAsType(source, R.id.root_layout, "field 'root_layout'", FrameLayout.class);
    target.fragment_container = Utils.findRequiredViewAsType(source, R.id.fragment_container, "field 'fragment_container'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    CameraDiscoveryActivity target = this.target;
    // Target is nulled on the first unbind, so a second call throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.root_layout = null;
    target.fragment_container = null;
  }
}
