/*
 * Binds three views of DeviceSettingsActivity (cover image, power button, connecting spinner) into
 * its fields by id and clears them again. The one-argument constructor searches the activity
 * window's decor view. Each lookup is a required one, reported with the field name. unbind can run
 * only once per binding because it nulls the stored target before clearing the fields.
 */
package com.melmelio.smart.control;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class DeviceSettingsActivity_ViewBinding implements Unbinder {
  private DeviceSettingsActivity target;

  public DeviceSettingsActivity_ViewBinding(DeviceSettingsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public DeviceSettingsActivity_ViewBinding(DeviceSettingsActivity target, View source) {
    this.target = target;

    target.mCover = Utils.findRequiredViewAsType(source, R.id.cover, "field 'mCover'", ImageView.class);
    target.fab_power_state = Utils.findRequiredViewAsType(source, R.id.fab_power_state, "field 'fab_power_state'", FloatingActionButton.class);
    target.connecting_spinner = Utils.findRequiredViewAsType(source, R.id.connecting_spinner, "field 'connecting_spinner'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    DeviceSettingsActivity target = this.target;
    // A second unbind finds the target already null and throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCover = null;
    target.fab_power_state = null;
    target.connecting_spinner = null;
  }
}
