/*
 * Connects ScheduleThermostatFragment to its layout. The constructor looks up each required view
 * in source and stores it in the fragment's field, cast to TextView where the field needs it. It
 * then attaches a debounced click listener that calls the matching fragment method. Each clicked
 * view is also kept in a private field so unbind can later detach its listener. unbind sets the
 * fragment's fields and those listeners to null and may be called only once.
 */
package com.melmelio.smart.control.thermostat;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class ScheduleThermostatFragment_ViewBinding implements Unbinder {
  /**
   * The fragment being bound; unbind sets it to null, which is how a second unbind is detected.
   */
  private ScheduleThermostatFragment target;

  /**
   * Views that received click listeners, held only so unbind can remove those listeners.
   */
  private View view2131296541;

  private View view2131296542;

  private View view2131296543;

  private View view2131296544;

  private View view2131296545;

  private View view2131296546;

  private View view2131296547;

  private View view2131296948;

  private View view2131296949;

  private View view2131296950;

  private View view2131296951;

  private View view2131296397;

  private View view2131296396;

  /**
   * Every lookup goes through findRequiredView, which throws when the id is absent from source;
   * the message names the field and method so the missing view can be traced.
   */
  public ScheduleThermostatFragment_ViewBinding(final ScheduleThermostatFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.period_1, "field 'period_1' and method 'period_1'");
    target.period_1 = view;
    view2131296948 = view;
    // DebouncingOnClickListener ignores further clicks until the current one has been handled, so
    // a quick double tap calls period_1 once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.period_1();
      }
    });
    view = Utils.findRequiredView(source, R.id.period_2, "field 'period_2' and method 'period_2'");
    target.period_2 = view;
    view2131296949 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.period_2();
      }
    });
    view = Utils.findRequiredView(source, R.id.period_3, "field 'period_3' and method 'period_3'");
    target.period_3 = view;
    view2131296950 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.period_3();
      }
    });
    view = Utils.findRequiredView(source, R.id.period_4, "field 'period_4' and method 'period_4'");
    target.period_4 = view;
    view2131296951 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.period_4();
      }
    });
    view = Utils.findRequiredView(source, R.id.apply_to, "field 'apply_to' and method 'applyTo'");
    // castView checks that the found view is a TextView, because the fragment declares apply_to,
    // apply_from and the day buttons with that type.
    target.apply_to = Utils.castView(view, R.id.apply_to, "field 'apply_to'", TextView.class);
    view2131296397 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.applyTo();
      }
    });
    view = Utils.findRequiredView(source, R.id.apply_from, "field 'apply_from' and method 'applyFrom'");
    target.apply_from = Utils.castView(view, R.id.apply_from, "field 'apply_from'", TextView.class);
    view2131296396 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.applyFrom();
      }
    });
    // Day buttons follow the same pattern; their handlers change mCurrentDayIndex and repaint the
    // periods.
    view = Utils.findRequiredView(source, R.id.day_1, "field 'day_1' and method 'day_1'");
    target.day_1 = Utils.castView(view, R.id.day_1, "field 'day_1'", TextView.class);
    view2131296541 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.day_1();
      }
    });
    view = Utils.findRequiredView(source, R.id.day_2, "field 'day_2' and method 'day_2'");
    target.day_2 = Utils.castView(view, R.id.day_2, "field 'day_2'", TextView.class);
    view2131296542 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.day_2();
      }
    });
    view = Utils.findRequiredView(source, R.id.day_3, "field 'day_3' and method 'day_3'");
    target.day_3 = Utils.castView(view, R.id.day_3, "field 'day_3'", TextView.class);
    view2131296543 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.day_3();
      }
    });
    view = Utils.findRequiredView(source, R.id.day_4, "field 'day_4' and method 'day_4'");
    target.day_4 = Utils.castView(view, R.id.day_4, "field 'day_4'", TextView.class);
    view2131296544 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.day_4();
      }
    });
    view = Utils.findRequiredView(source, R.id.day_5, "field 'day_5' and method 'day_5'");
    target.day_5 = Utils.castView(view, R.id.day_5, "field 'day_5'", TextView.class);
    view2131296545 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.day_5();
      }
    });
    view = Utils.findRequiredView(source, R.id.day_6, "field 'day_6' and method 'day_6'");
    target.day_6 = Utils.castView(view, R.id.day_6, "field 'day_6'", TextView.class);
    view2131296546 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.day_6();
      }
    });
    view = Utils.findRequiredView(source, R.id.day_7, "field 'day_7' and method 'day_7'");
    target.day_7 = Utils.castView(view, R.id.day_7, "field 'day_7'", TextView.class);
    view2131296547 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.day_7();
      }
    });
  }

  @Override
  public void unbind() {
    ScheduleThermostatFragment target = this.target;
    // A second unbind throws IllegalStateException instead of clearing fields that are already
    // null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields lets the fragment let go of its views; the program holders were bound
    // through their own bind calls and are not cleared here.
    target.period_1 = null;
    target.period_2 = null;
    target.period_3 = null;
    target.period_4 = null;
    target.apply_to = null;
    target.apply_from = null;
    target.day_1 = null;
    target.day_2 = null;
    target.day_3 = null;
    target.day_4 = null;
    target.day_5 = null;
    target.day_6 = null;
    target.day_7 = null;

    // Listeners are removed so the views no longer reach the fragment through the anonymous click
    // handlers.
    view2131296948.setOnClickListener(null);
    view2131296948 = null;
    view2131296949.setOnClickListener(null);
    view2131296949 = null;
    view2131296950.setOnClickListener(null);
    view2131296950 = null;
    view2131296951.setOnClickListener(null);
    view2131296951 = null;
    view2131296397.setOnClickListener(null);
    view2131296397 = null;
    view2131296396.setOnClickListener(null);
    view2131296396 = null;
    view2131296541.setOnClickListener(null);
    view2131296541 = null;
    view2131296542.setOnClickListener(null);
    view2131296542 = null;
    view2131296543.setOnClickListener(null);
    view2131296543 = null;
    view2131296544.setOnClickListener(null);
    view2131296544 = null;
    view2131296545.setOnClickListener(null);
    view2131296545 = null;
    view2131296546.setOnClickListener(null);
    view2131296546 = null;
    view2131296547.setOnClickListener(null);
    view2131296547 = null;
  }
}
