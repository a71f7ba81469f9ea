/*
 * Connects HistoryFragment's five view fields to views in its inflated layout, and clears them
 * again. The constructor finds each view by id with Utils.findRequiredViewAsType, which fails with
 * the named field if a view is missing or of the wrong type. unbind sets the same fields to null.
 */
package com.melmelio.smart.control;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class HistoryFragment_ViewBinding implements Unbinder {
  private HistoryFragment target;

  public HistoryFragment_ViewBinding(HistoryFragment target, View source) {
    this.target = target;

    target.currentStateTextView = Utils.findRequiredViewAsType(source, R.id.current_state, "field 'currentStateTextView'", TextView.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.items_list, "field 'mRecyclerView'", RecyclerView.class);
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'refreshLayout'", SwipeRefreshLayout.class);
    target.loadingIcon = Utils.findRequiredViewAsType(source, R.id.loading_icon, "field 'loadingIcon'", ProgressBar.class);
    target.emptyListLayout = Utils.findRequiredViewAsType(source, R.id.empty_list_layout, "field 'emptyListLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    HistoryFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields, so any later call to unbind fails the check above with
    // IllegalStateException.
    this.target = null;

    target.currentStateTextView = null;
    target.mRecyclerView = null;
    target.refreshLayout = null;
    target.loadingIcon = null;
    target.emptyListLayout = null;
  }
}
