/*
 * Binds the access-point results screen's views into the fragment's fields and connects its two
 * buttons to fragment methods, then undoes all of it in unbind. The constructor finds each view by
 * resource id in the given root view and throws, naming the quoted field, if a view is missing or
 * of the wrong type. unbind clears every field it set and removes both listeners, and it may run
 * only once.
 */
package com.melmelio.smart.control;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class WifiDiscoveryResultsAccessPointFragment_ViewBinding implements Unbinder {
  /**
   * Cleared in unbind; a null value means the bindings are already gone.
   */
  private WifiDiscoveryResultsAccessPointFragment target;

  /**
   * The two clickable views are kept so that their listeners can be removed after the fragment's
   * fields are nulled.
   */
  private View helpButtonView;
  private View wifiStartAgainView;

  public WifiDiscoveryResultsAccessPointFragment_ViewBinding(
      final WifiDiscoveryResultsAccessPointFragment target, View source) {
    this.target = target;

    View view;
    // Each display-only view is found and cast in one step; a mismatch with the layout stops
    // binding at that field.
    target.progress_bar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progress_bar'", ProgressBar.class);
    target.results_list = Utils.findRequiredViewAsType(source, R.id.results_list, "field 'results_list'", RecyclerView.class);
    target.progress_spinner = Utils.findRequiredViewAsType(source, R.id.progress_spinner, "field 'progress_spinner'", ProgressBar.class);
    target.discovery_step_layout = Utils.findRequiredViewAsType(source, R.id.discovery_step_layout, "field 'discovery_step_layout'", LinearLayout.class);
    target.info_message = Utils.findRequiredViewAsType(source, R.id.info_message, "field 'info_message'", TextView.class);
    target.current_step = Utils.findRequiredViewAsType(source, R.id.current_step, "field 'current_step'", TextView.class);
    target.keep_device_near_router_text = Utils.findRequiredViewAsType(source, R.id.keep_device_near_router_text, "field 'keep_device_near_router_text'", TextView.class);
    target.layout_nok = Utils.findRequiredViewAsType(source, R.id.layout_nok, "field 'layout_nok'", LinearLayout.class);
    // Found as a plain View first, because the same instance is cast into the field and also given
    // a listener.
    view = Utils.findRequiredView(source, R.id.help_button, "field 'help_button' and method 'displayHelpFAQ'");
    target.help_button = Utils.castView(view, R.id.help_button, "field 'help_button'", ImageButton.class);
    helpButtonView = view;
    // The debouncing listener ignores repeat taps that arrive before the first is handled, so the
    // help dialog does not open twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.displayHelpFAQ();
      }
    });
    view = Utils.findRequiredView(source, R.id.wifi_start_again, "field 'wifi_start_again' and method 'startWifiAccessPointMode'");
    target.wifi_start_again = Utils.castView(view, R.id.wifi_start_again, "field 'wifi_start_again'", Button.class);
    wifiStartAgainView = view;
    // Repeated taps are filtered here as well, so the fragment's startWifiAccessPointMode is not
    // run twice by one quick double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startWifiAccessPointMode();
      }
    });
  }

  @Override
  public void unbind() {
    WifiDiscoveryResultsAccessPointFragment target = this.target;
    // A second call throws, because the fields it would clear are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progress_bar = null;
    target.results_list = null;
    target.progress_spinner = null;
    target.discovery_step_layout = null;
    target.info_message = null;
    target.current_step = null;
    target.keep_device_near_router_text = null;
    target.layout_nok = null;
    target.help_button = null;
    target.wifi_start_again = null;

    // Removing the listeners drops the views' references to the fragment, which each anonymous
    // listener captures.
    helpButtonView.setOnClickListener(null);
    helpButtonView = null;
    wifiStartAgainView.setOnClickListener(null);
    wifiStartAgainView = null;
  }
}
