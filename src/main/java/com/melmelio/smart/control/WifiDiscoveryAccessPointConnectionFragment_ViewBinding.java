/*
 * Connects the fragment's @BindView fields and @OnClick methods to the inflated view tree. The
 * constructor finds each required view by id and stores it in the fragment's package-private
 * field. It also attaches click listeners to the change-Wi-Fi text and the continue button, which
 * call openWifiSettings and continueProvisioning. unbind reverses all of this and may run only
 * once.
 */
package com.melmelio.smart.control;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class WifiDiscoveryAccessPointConnectionFragment_ViewBinding implements Unbinder {
  private WifiDiscoveryAccessPointConnectionFragment target;

  /**
   * Kept so unbind can detach the listener, because the listener captures target and would
   * otherwise keep the fragment reachable from the view.
   */
  private View changeWifiApsClickView;

  private View continueClickView;

  /**
   * findRequiredView throws an exception quoting the description string when an id is absent from
   * source, so the layout must contain all seven ids.
   */
  @UiThread
  public WifiDiscoveryAccessPointConnectionFragment_ViewBinding(final WifiDiscoveryAccessPointConnectionFragment target,
      View source) {
    this.target = target;

    View view;
    target.alternative_mode_desc = Utils.findRequiredViewAsType(source, R.id.alternative_mode_desc, "field 'alternative_mode_desc'", TextView.class);
    // A single lookup serves both the field and the click handler, which is why the description
    // names both.
    view = Utils.findRequiredView(source, R.id.change_wifi_aps, "field 'change_wifi_aps' and method 'openWifiSettings'");
    target.change_wifi_aps = Utils.castView(view, R.id.change_wifi_aps, "field 'change_wifi_aps'", TextView.class);
    changeWifiApsClickView = view;
    // The debouncing listener drops clicks that arrive in quick succession, so a double tap
    // reaches openWifiSettings once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openWifiSettings();
      }
    });
    target.select_awox_access_point_image_view = Utils.findRequiredViewAsType(source, R.id.select_awox_access_point_image_view, "field 'select_awox_access_point_image_view'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.wifi_access_point_continue, "field 'wifi_discovery_continue' and method 'continueProvisioning'");
    target.wifi_discovery_continue = Utils.castView(view, R.id.wifi_access_point_continue, "field 'wifi_discovery_continue'", Button.class);
    continueClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.continueProvisioning();
      }
    });
    target.discovering_access_point_layout = Utils.findRequiredViewAsType(source, R.id.discovering_access_point_layout, "field 'discovering_access_point_layout'", LinearLayout.class);
    target.access_point_progress_bar = Utils.findRequiredViewAsType(source, R.id.access_point_progress_bar, "field 'access_point_progress_bar'", ProgressBar.class);
    target.alternative_mode_wait_msg = Utils.findRequiredViewAsType(source, R.id.alternative_mode_wait_msg, "field 'alternative_mode_wait_msg'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    WifiDiscoveryAccessPointConnectionFragment target = this.target;
    // Clearing target first makes a second call fail here instead of nulling already-cleared
    // fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.alternative_mode_desc = null;
    target.change_wifi_aps = null;
    target.select_awox_access_point_image_view = null;
    target.wifi_discovery_continue = null;
    target.discovering_access_point_layout = null;
    target.access_point_progress_bar = null;
    target.alternative_mode_wait_msg = null;

    // Removing the listeners drops their hold on the fragment.
    changeWifiApsClickView.setOnClickListener(null);
    changeWifiApsClickView = null;
    continueClickView.setOnClickListener(null);
    continueClickView = null;
  }
}
