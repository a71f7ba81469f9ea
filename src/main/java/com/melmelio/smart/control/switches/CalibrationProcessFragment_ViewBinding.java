/*
 * Binds the six views of CalibrationProcessFragment. Two of them, the dial frame and the start
 * button, are wired to chronoFrameClick and buttonStartClick through debouncing listeners that
 * drop rapid repeat clicks. The clickable views are also kept in fields of this class, so unbind
 * can detach their listeners after the fragment's fields are nulled. unbind works only once; a
 * second call finds target null and throws.
 */
package com.melmelio.smart.control.switches;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class CalibrationProcessFragment_ViewBinding implements Unbinder {
  private CalibrationProcessFragment target;

  private View chronoView;

  private View buttonStartView;

  public CalibrationProcessFragment_ViewBinding(final CalibrationProcessFragment target,
      View source) {
    this.target = target;

    View view;
    // One lookup serves both the field and the click handler, so the error description names both
    // uses if the id is missing.
    view = Utils.findRequiredView(source, R.id.chrono, "field 'mChronoFrame' and method 'chronoFrameClick'");
    target.mChronoFrame = Utils.castView(view, R.id.chrono, "field 'mChronoFrame'", FrameLayout.class);
    chronoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.chronoFrameClick();
      }
    });
    target.mProcessMsg = Utils.findRequiredViewAsType(source, R.id.process_msg, "field 'mProcessMsg'", TextView.class);
    target.mChronoImageTick = Utils.findRequiredViewAsType(source, R.id.chrono_image_tick, "field 'mChronoImageTick'", ImageView.class);
    target.mChronoImage = Utils.findRequiredViewAsType(source, R.id.chrono_image, "field 'mChronoImage'", ImageView.class);
    target.mSecondsTextView = Utils.findRequiredViewAsType(source, R.id.seconds, "field 'mSecondsTextView'", TextView.class);
    // The local view variable is reused for the second clickable view once the first one's
    // reference is stored in chronoView.
    view = Utils.findRequiredView(source, R.id.button_start, "field 'mButtonStart' and method 'buttonStartClick'");
    target.mButtonStart = Utils.castView(view, R.id.button_start, "field 'mButtonStart'", Button.class);
    buttonStartView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.buttonStartClick();
      }
    });
  }

  @Override
  public void unbind() {
    CalibrationProcessFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mChronoFrame = null;
    target.mProcessMsg = null;
    target.mChronoImageTick = null;
    target.mChronoImage = null;
    target.mSecondsTextView = null;
    target.mButtonStart = null;

    chronoView.setOnClickListener(null);
    chronoView = null;
    buttonStartView.setOnClickListener(null);
    buttonStartView = null;
  }
}
