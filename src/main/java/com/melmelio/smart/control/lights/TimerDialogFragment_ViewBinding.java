/*
 * Connects the view fields of TimerDialogFragment to views in its inflated layout and clears them
 * again. The constructor looks up each id in source and casts the view, throwing an exception that
 * names the field when the view is missing or of another type. unbind nulls the same fields and
 * works only once.
 */
package com.melmelio.smart.control.lights;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class TimerDialogFragment_ViewBinding implements Unbinder {
  /**
   * Nulled by unbind, which marks these bindings as already cleared.
   */
  private TimerDialogFragment target;

  public TimerDialogFragment_ViewBinding(TimerDialogFragment target, View source) {
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mEnable = Utils.findRequiredViewAsType(source, R.id.alarm_switch, "field 'mEnable'", SwitchCompat.class);
    target.mPowerState = Utils.findRequiredViewAsType(source, R.id.power_state_switch, "field 'mPowerState'", SwitchCompat.class);
    target.mTimePicker = Utils.findRequiredViewAsType(source, R.id.time_picker, "field 'mTimePicker'", NumberPicker.class);
    target.mPowerStateLayout = Utils.findRequiredViewAsType(source, R.id.power_state_layout, "field 'mPowerStateLayout'", RelativeLayout.class);
    target.mLayoutShutters = Utils.findRequiredViewAsType(source, R.id.shuter_levels, "field 'mLayoutShutters'", LinearLayout.class);
    target.mShutterOpenSeek = Utils.findRequiredViewAsType(source, R.id.level_open_seek, "field 'mShutterOpenSeek'", SeekBar.class);
    target.mShutterOpenLevel = Utils.findRequiredViewAsType(source, R.id.level_open_procent, "field 'mShutterOpenLevel'", TextView.class);
  }

  @Override
  public void unbind() {
    TimerDialogFragment target = this.target;
    // A second unbind call fails here, because target was nulled the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so any later unbind call fails.
    this.target = null;

    target.mToolbar = null;
    target.mEnable = null;
    target.mPowerState = null;
    target.mTimePicker = null;
    target.mPowerStateLayout = null;
    target.mLayoutShutters = null;
    target.mShutterOpenSeek = null;
    target.mShutterOpenLevel = null;
  }
}
