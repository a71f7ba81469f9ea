/*
 * Fills the three TextView fields of a ProgramLayout holder from one period panel, throwing if any
 * view is missing or is not a TextView, and sets those fields back to null in unbind.
 */
package com.melmelio.smart.control.thermostat;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class ScheduleThermostatFragment$ProgramLayout_ViewBinding implements Unbinder {
  private ScheduleThermostatFragment.ProgramLayout target;

  public ScheduleThermostatFragment$ProgramLayout_ViewBinding(ScheduleThermostatFragment.ProgramLayout target,
      View source) {
    this.target = target;

    target.period_title = Utils.findRequiredViewAsType(source, R.id.period_title, "field 'period_title'", TextView.class);
    target.period_temp_value = Utils.findRequiredViewAsType(source, R.id.period_temp_value, "field 'period_temp_value'", TextView.class);
    target.period_hour = Utils.findRequiredViewAsType(source, R.id.period_hour, "field 'period_hour'", TextView.class);
  }

  @Override
  public void unbind() {
    ScheduleThermostatFragment.ProgramLayout target = this.target;
    // target doubles as the bound flag: once it is cleared, a second unbind throws instead of
    // clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.period_title = null;
    target.period_temp_value = null;
    target.period_hour = null;
  }
}
