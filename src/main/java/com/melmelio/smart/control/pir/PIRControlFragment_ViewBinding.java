/*
 * Connects PIRControlFragment's three setting rows and two switches to the views of its layout,
 * and later releases them. The constructor looks up each view by id inside source and stores it in
 * the fragment's matching field, and unbind clears the same five fields.
 */
package com.melmelio.smart.control.pir;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class PIRControlFragment_ViewBinding implements Unbinder {
  private PIRControlFragment target;

  public PIRControlFragment_ViewBinding(PIRControlFragment target, View source) {
    this.target = target;

    // Each lookup fails with an exception naming the quoted field if the id is absent from source
    // or the view has another type, so the layout must contain all five ids.
    target.luminosityTresholdLayout = Utils.findRequiredViewAsType(source, R.id.luminosity_treshold_layout, "field 'luminosityTresholdLayout'", RelativeLayout.class);
    target.nightlightModeLayout = Utils.findRequiredViewAsType(source, R.id.nightlight_mode_layout, "field 'nightlightModeLayout'", RelativeLayout.class);
    target.nightlightModeActiveSwitch = Utils.findRequiredViewAsType(source, R.id.nightlight_mode_switch, "field 'nightlightModeActiveSwitch'", SwitchCompat.class);
    target.motionSensorModeLayout = Utils.findRequiredViewAsType(source, R.id.motion_sensor_mode_layout, "field 'motionSensorModeLayout'", RelativeLayout.class);
    target.motionSensorModeActiveSwitch = Utils.findRequiredViewAsType(source, R.id.motion_sensor_mode_switch, "field 'motionSensorModeActiveSwitch'", SwitchCompat.class);
  }

  @Override
  public void unbind() {
    PIRControlFragment target = this.target;
    // unbind works only once. The target is cleared before the fields, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.luminosityTresholdLayout = null;
    target.nightlightModeLayout = null;
    target.nightlightModeActiveSwitch = null;
    target.motionSensorModeLayout = null;
    target.motionSensorModeActiveSwitch = null;
  }
}
