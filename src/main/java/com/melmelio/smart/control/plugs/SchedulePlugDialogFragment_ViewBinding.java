/*
 * Connects the schedule dialog fragment to the views in its inflated layout. The constructor looks
 * up each view by its ID in the given source hierarchy and stores it in a matching field of the
 * fragment, and unbind later sets all those fields back to null. The binding object keeps the
 * fragment as its only state, so it must be constructed before the fragment touches any of these
 * fields, and unbind can run successfully only once.
 */
package com.melmelio.smart.control.plugs;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class SchedulePlugDialogFragment_ViewBinding implements Unbinder {
  /**
   * Kept so that unbind can reach the fragment's fields, and set to null by unbind so that it also
   * records that unbinding has already happened.
   */
  private SchedulePlugDialogFragment target;

  /**
   * Every lookup is required: if an ID is absent from the source hierarchy, or its view is not of
   * the requested class, the library throws, using the quoted field description in its message.
   * The fragment's fields are therefore never left half-filled with nulls after a successful
   * construction.
   */
  public SchedulePlugDialogFragment_ViewBinding(SchedulePlugDialogFragment target, View source) {
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mEnable = Utils.findRequiredViewAsType(source, R.id.alarm_switch, "field 'mEnable'", SwitchCompat.class);
    target.mTextStartTime = Utils.findRequiredViewAsType(source, R.id.text_start_time, "field 'mTextStartTime'", TextView.class);
    target.mStartTime = Utils.findRequiredViewAsType(source, R.id.start_time, "field 'mStartTime'", TextView.class);
    target.mTextEndTime = Utils.findRequiredViewAsType(source, R.id.text_end_time, "field 'mTextEndTime'", TextView.class);
    target.mEndTime = Utils.findRequiredViewAsType(source, R.id.end_time, "field 'mEndTime'", TextView.class);
    // The seven day views are bound in order from day_1 to day_7, so the fragment can treat mDay1
    // to mDay7 as one sequence of toggles.
    target.mDay1 = Utils.findRequiredViewAsType(source, R.id.day_1, "field 'mDay1'", TextView.class);
    target.mDay2 = Utils.findRequiredViewAsType(source, R.id.day_2, "field 'mDay2'", TextView.class);
    target.mDay3 = Utils.findRequiredViewAsType(source, R.id.day_3, "field 'mDay3'", TextView.class);
    target.mDay4 = Utils.findRequiredViewAsType(source, R.id.day_4, "field 'mDay4'", TextView.class);
    target.mDay5 = Utils.findRequiredViewAsType(source, R.id.day_5, "field 'mDay5'", TextView.class);
    target.mDay6 = Utils.findRequiredViewAsType(source, R.id.day_6, "field 'mDay6'", TextView.class);
    target.mDay7 = Utils.findRequiredViewAsType(source, R.id.day_7, "field 'mDay7'", TextView.class);
    target.mLayoutShutters = Utils.findRequiredViewAsType(source, R.id.shuter_levels, "field 'mLayoutShutters'", LinearLayout.class);
    target.mLayoutOpenClose = Utils.findRequiredViewAsType(source, R.id.open_close_layout, "field 'mLayoutOpenClose'", LinearLayout.class);
    target.mShutterOpenSeek = Utils.findRequiredViewAsType(source, R.id.level_open_seek, "field 'mShutterOpenSeek'", SeekBar.class);
    target.mShutterOpenLevel = Utils.findRequiredViewAsType(source, R.id.level_open_procent, "field 'mShutterOpenLevel'", TextView.class);
    target.mShutterOpenTime = Utils.findRequiredViewAsType(source, R.id.level_open_start_time, "field 'mShutterOpenTime'", TextView.class);
    target.mShutterCloseSeek = Utils.findRequiredViewAsType(source, R.id.level_close_seek, "field 'mShutterCloseSeek'", SeekBar.class);
    target.mShutterCloseLevel = Utils.findRequiredViewAsType(source, R.id.level_close_procent, "field 'mShutterCloseLevel'", TextView.class);
    target.mShutterCloseTime = Utils.findRequiredViewAsType(source, R.id.level_close_start_time, "field 'mShutterCloseTime'", TextView.class);
    target.mCloseHourLayout = Utils.findRequiredViewAsType(source, R.id.close_hour_layout, "field 'mCloseHourLayout'", LinearLayout.class);
    target.mOpenHourLayout = Utils.findRequiredViewAsType(source, R.id.open_hour_layout, "field 'mOpenHourLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    // The target is copied to a local before the null check, so the field can be cleared first and
    // the views can still be released afterward.
    SchedulePlugDialogFragment target = this.target;
    // A second call to unbind finds the target already null and fails here instead of quietly
    // doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every bound field is set to null so the fragment holds no references to a view hierarchy
    // that has been torn down; any code that reads these fields after unbind gets null.
    target.mToolbar = null;
    target.mEnable = null;
    target.mTextStartTime = null;
    target.mStartTime = null;
    target.mTextEndTime = null;
    target.mEndTime = null;
    target.mDay1 = null;
    target.mDay2 = null;
    target.mDay3 = null;
    target.mDay4 = null;
    target.mDay5 = null;
    target.mDay6 = null;
    target.mDay7 = null;
    target.mLayoutShutters = null;
    target.mLayoutOpenClose = null;
    target.mShutterOpenSeek = null;
    target.mShutterOpenLevel = null;
    target.mShutterOpenTime = null;
    target.mShutterCloseSeek = null;
    target.mShutterCloseLevel = null;
    target.mShutterCloseTime = null;
    target.mCloseHourLayout = null;
    target.mOpenHourLayout = null;
  }
}
