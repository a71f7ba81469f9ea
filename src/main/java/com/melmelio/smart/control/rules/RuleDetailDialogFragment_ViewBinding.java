/*
 * Looks up the seven views of a RuleDetailDialogFragment in an inflated view tree and assigns them
 * to its fields, then sets those fields back to null on unbind. The constructor does all the
 * binding at once. unbind works only once per binding: it drops its own reference to the fragment
 * first, so a second call hits the null check and throws.
 */
package com.melmelio.smart.control.rules;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class RuleDetailDialogFragment_ViewBinding implements Unbinder {
  private RuleDetailDialogFragment target;

  public RuleDetailDialogFragment_ViewBinding(RuleDetailDialogFragment target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent or the view has another class, so the layout must
    // contain all seven ids with matching widget types.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mEnable = Utils.findRequiredViewAsType(source, R.id.rule_switch, "field 'mEnable'", SwitchCompat.class);
    target.mCancelExec = Utils.findRequiredViewAsType(source, R.id.cancel_exec, "field 'mCancelExec'", SwitchCompat.class);
    target.mLayoutCancelExec = Utils.findRequiredViewAsType(source, R.id.layout_cancel_exec, "field 'mLayoutCancelExec'", RelativeLayout.class);
    target.mLayoutDelay = Utils.findRequiredViewAsType(source, R.id.layout_delay, "field 'mLayoutDelay'", LinearLayout.class);
    target.mDelayTimeHourPicker = Utils.findRequiredViewAsType(source, R.id.delay_exec_hour, "field 'mDelayTimeHourPicker'", NumberPicker.class);
    target.mDelayTimeMinutePicker = Utils.findRequiredViewAsType(source, R.id.delay_exec_min, "field 'mDelayTimeMinutePicker'", NumberPicker.class);
  }

  @Override
  public void unbind() {
    RuleDetailDialogFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mEnable = null;
    target.mCancelExec = null;
    target.mLayoutCancelExec = null;
    target.mLayoutDelay = null;
    target.mDelayTimeHourPicker = null;
    target.mDelayTimeMinutePicker = null;
  }
}
