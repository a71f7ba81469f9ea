/*
 * ButterKnife binding for RuleGroupFragment. The constructor finds the list, loading icon and
 * empty-list layout in the inflated view by id and assigns them to the fragment's fields; it fails
 * if any is missing or of the wrong type. unbind nulls those fields and may run only once.
 */
package com.melmelio.smart.control;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class RuleGroupFragment_ViewBinding implements Unbinder {
  private RuleGroupFragment target;

  public RuleGroupFragment_ViewBinding(RuleGroupFragment target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.items_list, "field 'mRecyclerView'", RecyclerView.class);
    target.loadingIcon = Utils.findRequiredViewAsType(source, R.id.loading_icon, "field 'loadingIcon'", ProgressBar.class);
    target.emptyListLayout = Utils.findRequiredViewAsType(source, R.id.empty_list_layout, "field 'emptyListLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    RuleGroupFragment target = this.target;
    // target is cleared on the first call, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.loadingIcon = null;
    target.emptyListLayout = null;
  }
}
