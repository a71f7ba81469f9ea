/*
 * Binds CalibrationPrepareFragment's next button to its field and routes clicks to nextBtnClick
 * through a debouncing listener, which drops rapid repeat clicks. unbind clears the field,
 * detaches the listener and throws if called twice.
 */
package com.melmelio.smart.control.switches;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class CalibrationPrepareFragment_ViewBinding implements Unbinder {
  private CalibrationPrepareFragment target;

  private View nextBtnView;

  public CalibrationPrepareFragment_ViewBinding(final CalibrationPrepareFragment target,
      View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.next_btn, "field 'next_btn' and method 'nextBtnClick'");
    target.next_btn = Utils.castView(view, R.id.next_btn, "field 'next_btn'", Button.class);
    // The view is kept separately so unbind can remove its listener after the fragment's field is
    // nulled.
    nextBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.nextBtnClick();
      }
    });
  }

  @Override
  public void unbind() {
    CalibrationPrepareFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.next_btn = null;

    nextBtnView.setOnClickListener(null);
    nextBtnView = null;
  }
}
