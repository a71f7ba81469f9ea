/*
 * Connects the PIRItemFragment dialog's views to its fields and later releases them. The views
 * fall into three sections, each under its own LinearLayout. The luminosity threshold section has
 * a text view and a vertical seek bar. The nightlight and motion-sensor sections each have a mode
 * text, a switch, colour and sequence image views, and a brightness text with a seek bar. The
 * motion-sensor section adds sensitivity and timeout text and seek bar pairs. The constructor
 * fills every field from source, and unbind sets each of those same fields back to null.
 */
package com.melmelio.smart.control.pir;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;
import com.melmelio.smart.control.widget.CardImageView;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;

public class PIRItemFragment_ViewBinding implements Unbinder {
  private PIRItemFragment target;

  public PIRItemFragment_ViewBinding(PIRItemFragment target, View source) {
    // The target is kept only so that unbind can reach its fields.
    this.target = target;

    // Every lookup is required. A missing id, or a view of another type, fails with an exception
    // naming the quoted field, so the dialog's layout must hold all of these ids.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.layoutLuminosityThreshold = Utils.findRequiredViewAsType(source, R.id.layout_thresold, "field 'layoutLuminosityThreshold'", LinearLayout.class);
    target.luminosityThresoldWillOrWillNotTextView = Utils.findRequiredViewAsType(source, R.id.text_will_switch_on, "field 'luminosityThresoldWillOrWillNotTextView'", TextView.class);
    // VerticalSeekBar comes from the com.h6ah4i verticalseekbar package, not the platform SeekBar,
    // so the layout must declare that class for this id.
    target.luminosityThresholdSeekBar = Utils.findRequiredViewAsType(source, R.id.seekbar_luminosity_threshold, "field 'luminosityThresholdSeekBar'", VerticalSeekBar.class);
    target.layoutNightlightMode = Utils.findRequiredViewAsType(source, R.id.layout_nightlight_mode, "field 'layoutNightlightMode'", LinearLayout.class);
    target.mTextNightLightMode = Utils.findRequiredViewAsType(source, R.id.nightlight_mode_text, "field 'mTextNightLightMode'", TextView.class);
    // PIRControlFragment binds this same id as a SwitchCompat. The lookup here searches only this
    // dialog's own view, so in this layout the id must resolve to a platform Switch.
    target.mSwitchNightLightMode = Utils.findRequiredViewAsType(source, R.id.nightlight_mode_switch, "field 'mSwitchNightLightMode'", Switch.class);
    // CardImageView is the app's own widget type, and only that type is checked here.
    target.colorNightlightScene = Utils.findRequiredViewAsType(source, R.id.nightlight_scene_color, "field 'colorNightlightScene'", CardImageView.class);
    target.sequenceNightlightScene = Utils.findRequiredViewAsType(source, R.id.nightlight_scene_sequence, "field 'sequenceNightlightScene'", ImageView.class);
    target.nightlightBrightnessTextView = Utils.findRequiredViewAsType(source, R.id.nightlight_brightness_value_textview, "field 'nightlightBrightnessTextView'", TextView.class);
    target.nightlightBrightnessSeekBar = Utils.findRequiredViewAsType(source, R.id.nightlight_brightness_seekbar, "field 'nightlightBrightnessSeekBar'", SeekBar.class);
    // The motion-sensor switch id follows the motionsensor_scene_ pattern, while the nightlight
    // switch uses nightlight_mode_switch, so renaming ids in the layout must keep these exact
    // names.
    target.layoutMotionSensorLayout = Utils.findRequiredViewAsType(source, R.id.layout_motion_sensor_mode, "field 'layoutMotionSensorLayout'", LinearLayout.class);
    target.mTextMotionSensorMode = Utils.findRequiredViewAsType(source, R.id.motionsensor_mode_text, "field 'mTextMotionSensorMode'", TextView.class);
    target.mSwitchMotionSensorMode = Utils.findRequiredViewAsType(source, R.id.motionsensor_scene_switch, "field 'mSwitchMotionSensorMode'", Switch.class);
    target.colorMotionSensorScene = Utils.findRequiredViewAsType(source, R.id.motionsensor_scene_color, "field 'colorMotionSensorScene'", CardImageView.class);
    target.sequenceMotionSensorScene = Utils.findRequiredViewAsType(source, R.id.motionsensor_scene_sequence, "field 'sequenceMotionSensorScene'", ImageView.class);
    target.motionsensorBrightnessTextView = Utils.findRequiredViewAsType(source, R.id.motionsensor_brightness_value_textview, "field 'motionsensorBrightnessTextView'", TextView.class);
    target.motionSensorBrightnessSeekBar = Utils.findRequiredViewAsType(source, R.id.motionsensor_brightness_seekbar, "field 'motionSensorBrightnessSeekBar'", SeekBar.class);
    target.motionSensorSensitivityTextView = Utils.findRequiredViewAsType(source, R.id.motionsensor_sensitivity_value_textview, "field 'motionSensorSensitivityTextView'", TextView.class);
    target.motionSensorSensitivitySeekBar = Utils.findRequiredViewAsType(source, R.id.motionsensor_sensitivity_seekbar, "field 'motionSensorSensitivitySeekBar'", SeekBar.class);
    target.motionSensorTimeoutTextView = Utils.findRequiredViewAsType(source, R.id.motionsensor_timeout_value_textview, "field 'motionSensorTimeoutTextView'", TextView.class);
    target.motionSensorTimeoutSeekBar = Utils.findRequiredViewAsType(source, R.id.motionsensor_timeout_seekbar, "field 'motionSensorTimeoutSeekBar'", SeekBar.class);
  }

  @Override
  public void unbind() {
    PIRItemFragment target = this.target;
    // A second unbind throws, because target is cleared first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling drops the fragment's references to the dialog's views, so the fields are unusable
    // until a new binding runs.
    target.mToolbar = null;
    target.layoutLuminosityThreshold = null;
    target.luminosityThresoldWillOrWillNotTextView = null;
    target.luminosityThresholdSeekBar = null;
    target.layoutNightlightMode = null;
    target.mTextNightLightMode = null;
    target.mSwitchNightLightMode = null;
    target.colorNightlightScene = null;
    target.sequenceNightlightScene = null;
    target.nightlightBrightnessTextView = null;
    target.nightlightBrightnessSeekBar = null;
    target.layoutMotionSensorLayout = null;
    target.mTextMotionSensorMode = null;
    target.mSwitchMotionSensorMode = null;
    target.colorMotionSensorScene = null;
    target.sequenceMotionSensorScene = null;
    target.motionsensorBrightnessTextView = null;
    target.motionSensorBrightnessSeekBar = null;
    target.motionSensorSensitivityTextView = null;
    target.motionSensorSensitivitySeekBar = null;
    target.motionSensorTimeoutTextView = null;
    target.motionSensorTimeoutSeekBar = null;
  }
}
