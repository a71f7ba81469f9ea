/*
 * Connects CongratulationsFragment's four view fields and its two click handlers to the inflated
 * hierarchy, and undoes this on unbind. The two clickable views are kept in their own fields so
 * that unbind can detach their listeners after the target's fields are cleared. Clicks reach
 * seeHelp and testDioBell through DebouncingOnClickListener, which suppresses near-simultaneous
 * repeat clicks.
 */
package com.melmelio.smart.control.installwizard;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class CongratulationsFragment_ViewBinding implements Unbinder {
  private CongratulationsFragment target;

  private View seeHelpClickView;

  private View diobellTestButtonClickView;

  public CongratulationsFragment_ViewBinding(final CongratulationsFragment target, View source) {
    this.target = target;

    // Reused holder for the two views that need both a field and a click listener.
    View view;
    target.congratulations_text = Utils.findRequiredViewAsType(source, R.id.congratulations_text, "field 'congratulations_text'", TextView.class);
    target.smart_rcu_dio_layout = Utils.findRequiredViewAsType(source, R.id.smart_rcu_dio_layout, "field 'smart_rcu_dio_layout'", RelativeLayout.class);
    // The lookup message names both the field and the method, so a missing view reports every
    // binding that depends on it.
    view = Utils.findRequiredView(source, R.id.see_help_text, "field 'see_help_text' and method 'seeHelp'");
    // castView throws if the view found is not a TextView.
    target.see_help_text = Utils.castView(view, R.id.see_help_text, "field 'see_help_text'", TextView.class);
    seeHelpClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.seeHelp();
      }
    });
    view = Utils.findRequiredView(source, R.id.diobell_test_button, "field 'diobell_test_button' and method 'testDioBell'");
    target.diobell_test_button = Utils.castView(view, R.id.diobell_test_button, "field 'diobell_test_button'", Button.class);
    diobellTestButtonClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.testDioBell();
      }
    });
  }

  @Override
  public void unbind() {
    CongratulationsFragment target = this.target;
    // Blocks a second unbind, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.congratulations_text = null;
    target.smart_rcu_dio_layout = null;
    target.see_help_text = null;
    target.diobell_test_button = null;

    // Listeners are removed so the views stop referring to the fragment once unbound.
    seeHelpClickView.setOnClickListener(null);
    seeHelpClickView = null;
    diobellTestButtonClickView.setOnClickListener(null);
    diobellTestButtonClickView = null;
  }
}
