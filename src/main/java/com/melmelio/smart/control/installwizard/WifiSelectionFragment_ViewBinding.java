/*
 * Fills the fragment's list, progress bar and step label fields by view id from the inflated
 * layout; the lookup fails if any view is missing or of another type. unbind sets those fields
 * back to null, and because the target is cleared first, a second unbind throws
 * IllegalStateException.
 */
package com.melmelio.smart.control.installwizard;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class WifiSelectionFragment_ViewBinding implements Unbinder {
  private WifiSelectionFragment target;

  public WifiSelectionFragment_ViewBinding(WifiSelectionFragment target, View source) {
    this.target = target;

    target.mRecyclerViewWifis = Utils.findRequiredViewAsType(source, R.id.wifis, "field 'mRecyclerViewWifis'", RecyclerView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.loading_wifis_progress_bar, "field 'mProgressBar'", ProgressBar.class);
    target.stepLabelTextView = Utils.findRequiredViewAsType(source, R.id.step_label_text_view, "field 'stepLabelTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    WifiSelectionFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerViewWifis = null;
    target.mProgressBar = null;
    target.stepLabelTextView = null;
  }
}
