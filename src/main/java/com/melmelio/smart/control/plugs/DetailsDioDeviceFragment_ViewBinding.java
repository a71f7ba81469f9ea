/*
 * Connects a DetailsDioDeviceFragment to its layout: the constructor looks up each view by ID
 * under the source view and stores it in the matching fragment field, and unbind clears those
 * fields again. Butter Knife's findRequiredViewAsType throws an exception naming the field when a
 * view is absent or of the wrong type, so the layout must contain every ID listed here. The
 * binding holds the fragment until unbind, which may be called only once.
 */
package com.melmelio.smart.control.plugs;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class DetailsDioDeviceFragment_ViewBinding implements Unbinder {
  /**
   * Fragment whose fields are filled; unbind sets this to null, which marks the binding as
   * cleared.
   */
  private DetailsDioDeviceFragment target;

  /**
   * All lookups happen here, so the fragment's fields are usable as soon as this returns. Source
   * must be the inflated root that holds every ID below.
   */
  public DetailsDioDeviceFragment_ViewBinding(DetailsDioDeviceFragment target, View source) {
    this.target = target;

    target.mRoot = Utils.findRequiredViewAsType(source, R.id.root_layout, "field 'mRoot'", FrameLayout.class);
    target.mShutterLevel = Utils.findRequiredViewAsType(source, R.id.shutter_level, "field 'mShutterLevel'", ImageView.class);
    target.mShutterUpSign = Utils.findRequiredViewAsType(source, R.id.shutter_up_sign, "field 'mShutterUpSign'", ImageView.class);
    target.mShutterDownSign = Utils.findRequiredViewAsType(source, R.id.shutter_down_sign, "field 'mShutterDownSign'", ImageView.class);
    target.mParentShutter = Utils.findRequiredViewAsType(source, R.id.parent_shutter, "field 'mParentShutter'", FrameLayout.class);
    // One image for each of the six levels 0, 5, 25, 50, 75 and 100, followed by a progress bar
    // and a background frame for each of the same levels.
    target.shutter_open_0 = Utils.findRequiredViewAsType(source, R.id.shutter_open_0, "field 'shutter_open_0'", ImageView.class);
    target.shutter_open_5 = Utils.findRequiredViewAsType(source, R.id.shutter_open_5, "field 'shutter_open_5'", ImageView.class);
    target.shutter_open_25 = Utils.findRequiredViewAsType(source, R.id.shutter_open_25, "field 'shutter_open_25'", ImageView.class);
    target.shutter_open_50 = Utils.findRequiredViewAsType(source, R.id.shutter_open_50, "field 'shutter_open_50'", ImageView.class);
    target.shutter_open_75 = Utils.findRequiredViewAsType(source, R.id.shutter_open_75, "field 'shutter_open_75'", ImageView.class);
    target.shutter_open_100 = Utils.findRequiredViewAsType(source, R.id.shutter_open_100, "field 'shutter_open_100'", ImageView.class);
    target.progress_bar_0 = Utils.findRequiredViewAsType(source, R.id.progress_bar_0, "field 'progress_bar_0'", ProgressBar.class);
    target.progress_bar_5 = Utils.findRequiredViewAsType(source, R.id.progress_bar_5, "field 'progress_bar_5'", ProgressBar.class);
    target.progress_bar_25 = Utils.findRequiredViewAsType(source, R.id.progress_bar_25, "field 'progress_bar_25'", ProgressBar.class);
    target.progress_bar_50 = Utils.findRequiredViewAsType(source, R.id.progress_bar_50, "field 'progress_bar_50'", ProgressBar.class);
    target.progress_bar_75 = Utils.findRequiredViewAsType(source, R.id.progress_bar_75, "field 'progress_bar_75'", ProgressBar.class);
    target.progress_bar_100 = Utils.findRequiredViewAsType(source, R.id.progress_bar_100, "field 'progress_bar_100'", ProgressBar.class);
    target.shutter_open_0_bg = Utils.findRequiredViewAsType(source, R.id.shutter_open_0_bg, "field 'shutter_open_0_bg'", FrameLayout.class);
    target.shutter_open_5_bg = Utils.findRequiredViewAsType(source, R.id.shutter_open_5_bg, "field 'shutter_open_5_bg'", FrameLayout.class);
    target.shutter_open_25_bg = Utils.findRequiredViewAsType(source, R.id.shutter_open_25_bg, "field 'shutter_open_25_bg'", FrameLayout.class);
    target.shutter_open_50_bg = Utils.findRequiredViewAsType(source, R.id.shutter_open_50_bg, "field 'shutter_open_50_bg'", FrameLayout.class);
    target.shutter_open_75_bg = Utils.findRequiredViewAsType(source, R.id.shutter_open_75_bg, "field 'shutter_open_75_bg'", FrameLayout.class);
    target.shutter_open_100_bg = Utils.findRequiredViewAsType(source, R.id.shutter_open_100_bg, "field 'shutter_open_100_bg'", FrameLayout.class);
    // Calibration-related views: the no_calibrated frame and two text views.
    target.no_calibrated = Utils.findRequiredViewAsType(source, R.id.no_calibrated, "field 'no_calibrated'", FrameLayout.class);
    target.do_calibration = Utils.findRequiredViewAsType(source, R.id.do_calibration, "field 'do_calibration'", TextView.class);
    target.calibrated_msg = Utils.findRequiredViewAsType(source, R.id.calibrated_msg, "field 'calibrated_msg'", TextView.class);
  }

  /**
   * Releases the view references so the fragment does not keep the old hierarchy after its view is
   * gone.
   */
  @Override
  public void unbind() {
    DetailsDioDeviceFragment target = this.target;
    // A second unbind throws rather than silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so the check above catches any repeated call.
    this.target = null;

    // Every field set in the constructor is nulled here, so a field added there must be added here
    // too.
    target.mRoot = null;
    target.mShutterLevel = null;
    target.mShutterUpSign = null;
    target.mShutterDownSign = null;
    target.mParentShutter = null;
    target.shutter_open_0 = null;
    target.shutter_open_5 = null;
    target.shutter_open_25 = null;
    target.shutter_open_50 = null;
    target.shutter_open_75 = null;
    target.shutter_open_100 = null;
    target.progress_bar_0 = null;
    target.progress_bar_5 = null;
    target.progress_bar_25 = null;
    target.progress_bar_50 = null;
    target.progress_bar_75 = null;
    target.progress_bar_100 = null;
    target.shutter_open_0_bg = null;
    target.shutter_open_5_bg = null;
    target.shutter_open_25_bg = null;
    target.shutter_open_50_bg = null;
    target.shutter_open_75_bg = null;
    target.shutter_open_100_bg = null;
    target.no_calibrated = null;
    target.do_calibration = null;
    target.calibrated_msg = null;
  }
}
