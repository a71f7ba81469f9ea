/*
 * Connects the fragment's toolbar, temperature text, hour text and seek bar to the views with
 * matching IDs in a given root view, throwing if any is absent or of the wrong type. The hour text
 * also gets a click listener, debounced by the library, that calls the fragment's schedule_hour
 * method. unbind reverses this by clearing the four fields and removing that listener, and it may
 * be called only once.
 */
package com.melmelio.smart.control.thermostat;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class ScheduleThermoPeriodDetailsFragment_ViewBinding implements Unbinder {
  private ScheduleThermoPeriodDetailsFragment target;

  /**
   * Holds the hour view so unbind can still remove its click listener after the fragment's field
   * has been cleared.
   */
  private View view2131297064;

  public ScheduleThermoPeriodDetailsFragment_ViewBinding(
      final ScheduleThermoPeriodDetailsFragment target, View source) {
    this.target = target;

    View view;
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.temp_value = Utils.findRequiredViewAsType(source, R.id.temp_value, "field 'temp_value'", TextView.class);
    view = Utils.findRequiredView(source, R.id.schedule_hour, "field 'schedule_hour' and method 'schedule_hour'");
    target.schedule_hour = Utils.castView(view, R.id.schedule_hour, "field 'schedule_hour'", TextView.class);
    view2131297064 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.schedule_hour();
      }
    });
    target.temp_seek = Utils.findRequiredViewAsType(source, R.id.temp_seek, "field 'temp_seek'", SeekBar.class);
  }

  @Override
  public void unbind() {
    ScheduleThermoPeriodDetailsFragment target = this.target;
    // A second unbind throws, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.temp_value = null;
    target.schedule_hour = null;
    target.temp_seek = null;

    view2131297064.setOnClickListener(null);
    view2131297064 = null;
  }
}
