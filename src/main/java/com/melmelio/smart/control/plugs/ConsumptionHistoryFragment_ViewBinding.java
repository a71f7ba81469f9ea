/*
 * Connects a ConsumptionHistoryFragment to four TextViews of its layout, the cost label, the
 * energy and cost buttons and the total consumption label, looking each up by id in the
 * constructor and clearing them in unbind.
 */
package com.melmelio.smart.control.plugs;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class ConsumptionHistoryFragment_ViewBinding implements Unbinder {
  private ConsumptionHistoryFragment target;

  public ConsumptionHistoryFragment_ViewBinding(ConsumptionHistoryFragment target, View source) {
    this.target = target;

    target.averageKWHCostLabel = Utils.findRequiredViewAsType(source, R.id.average_kwh_cost_label, "field 'averageKWHCostLabel'", TextView.class);
    // Both buttons are bound as TextView, so a Button in the layout also fits, since Button
    // extends TextView.
    target.buttonEnergy = Utils.findRequiredViewAsType(source, R.id.button_energy, "field 'buttonEnergy'", TextView.class);
    target.buttonCost = Utils.findRequiredViewAsType(source, R.id.button_cost, "field 'buttonCost'", TextView.class);
    target.mTotalConsumptionLabel = Utils.findRequiredViewAsType(source, R.id.total_consumption_label, "field 'mTotalConsumptionLabel'", TextView.class);
  }

  @Override
  public void unbind() {
    ConsumptionHistoryFragment target = this.target;
    // unbind works once; a second call throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.averageKWHCostLabel = null;
    target.buttonEnergy = null;
    target.buttonCost = null;
    target.mTotalConsumptionLabel = null;
  }
}
