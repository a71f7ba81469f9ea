/*
 * Connects a ConsumptionCurrentFragment to the views of its layout: the constructor looks up each
 * view by id in source and stores it, cast to its type, in a field of the target, and unbind sets
 * those fields back to null. The views cover the consumption labels, the power, shutter and Tuya
 * state layouts, the thermostat readings, controls and progress bars, the power and shutter
 * buttons, and the reset-sequence buttons. unbind may run only once per binding, and a second call
 * throws.
 */
package com.melmelio.smart.control.plugs;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class ConsumptionCurrentFragment_ViewBinding implements Unbinder {
    /**
     * Holds the fragment while bound; unbind sets it to null, which is how a repeated unbind is
     * detected.
     */
    private ConsumptionCurrentFragment target;

    /**
     * Every lookup here is required: it throws if source lacks the id or the view has another
     * type, naming the field from its description string, so the layout must contain all of these
     * views.
     */
    public ConsumptionCurrentFragment_ViewBinding(ConsumptionCurrentFragment target, View source) {
        this.target = target;

        target.mAnnualConsumptionLabel = Utils.findRequiredViewAsType(source, R.id.annual_consumption_label, "field 'mAnnualConsumptionLabel'", TextView.class);
        target.annualConsumptionValue = Utils.findRequiredViewAsType(source, R.id.annual_consumption_value, "field 'annualConsumptionValue'", TextView.class);
        target.averageDailyUsageDurationLabel = Utils.findRequiredViewAsType(source, R.id.average_daily_usage_duration_label, "field 'averageDailyUsageDurationLabel'", TextView.class);
        target.averageKWHCostLabel = Utils.findRequiredViewAsType(source, R.id.average_kwh_cost_label, "field 'averageKWHCostLabel'", TextView.class);
        // current_consumption_layout is bound to consumptionLayout, the one field whose name does
        // not follow its id.
        target.consumptionLayout = Utils.findRequiredViewAsType(source, R.id.current_consumption_layout, "field 'consumptionLayout'", LinearLayout.class);
        target.power_state_layout = Utils.findRequiredViewAsType(source, R.id.power_state_layout, "field 'power_state_layout'", LinearLayout.class);
        target.shutter_state_layout = Utils.findRequiredViewAsType(source, R.id.shutter_state_layout, "field 'shutter_state_layout'", LinearLayout.class);
        target.tuya_state_layout = Utils.findRequiredViewAsType(source, R.id.tuya_state_layout, "field 'tuya_state_layout'", LinearLayout.class);

        target.temperature_desired = Utils.findRequiredViewAsType(source, R.id.temperature_desired, "field 'temperature_desired'", TextView.class);
        target.temperature_desired_value = Utils.findRequiredViewAsType(source, R.id.temperature_desired_value, "field 'temperature_desired_value'", TextView.class);
        target.temperature_measured = Utils.findRequiredViewAsType(source, R.id.temperature_measured, "field 'temperature_measured'", TextView.class);
        target.temperature_measured_value = Utils.findRequiredViewAsType(source, R.id.temperature_measured_value, "field 'temperature_measured_value'", TextView.class);
        // tuya_thermometre is the only SeekBar; the up and down arrows beside it are bound as
        // plain ImageViews, not buttons.
        target.tuya_thermometre = Utils.findRequiredViewAsType(source, R.id.tuya_thermometre, "field 'tuya_thermometre'", SeekBar.class);
        target.temperature_up = Utils.findRequiredViewAsType(source, R.id.temperature_up, "field 'temperature_up'", ImageView.class);
        target.temperature_down = Utils.findRequiredViewAsType(source, R.id.temperature_down, "field 'temperature_down'", ImageView.class);

        // The config, mode and one-hour controls each come as a triple: an icon, its FrameLayout
        // background and a ProgressBar.
        target.thermo_config = Utils.findRequiredViewAsType(source, R.id.thermo_config, "field 'thermo_config'", ImageView.class);
        target.thermo_config_bg = Utils.findRequiredViewAsType(source, R.id.thermo_config_bg, "field 'thermo_config_bg'", FrameLayout.class);
        target.progress_bar_config = Utils.findRequiredViewAsType(source, R.id.progress_bar_config, "field 'progress_bar_config'", ProgressBar.class);

        target.thermo_mode = Utils.findRequiredViewAsType(source, R.id.thermo_mode, "field 'thermo_mode'", ImageView.class);
        target.thermo_mode_bg = Utils.findRequiredViewAsType(source, R.id.thermo_mode_bg, "field 'thermo_mode_bg'", FrameLayout.class);
        target.progress_bar_mode = Utils.findRequiredViewAsType(source, R.id.progress_bar_mode, "field 'progress_bar_mode'", ProgressBar.class);

        target.thermo_one_hour = Utils.findRequiredViewAsType(source, R.id.thermo_one_hour, "field 'thermo_one_hour'", ImageView.class);
        target.thermo_one_hour_bg = Utils.findRequiredViewAsType(source, R.id.thermo_one_hour_bg, "field 'thermo_one_hour_bg'", FrameLayout.class);
        target.progress_bar_one_hour = Utils.findRequiredViewAsType(source, R.id.progress_bar_one_hour, "field 'progress_bar_one_hour'", ProgressBar.class);

        target.thermostat_status = Utils.findRequiredViewAsType(source, R.id.thermostat_status, "field 'thermostat_status'", TextView.class);

        // power_state and power_state_tuya bind to two separate ImageButtons, so the fragment
        // holds a distinct power button for each state layout.
        target.mPowerState = Utils.findRequiredViewAsType(source, R.id.power_state, "field 'mPowerState'", ImageButton.class);
        target.mPowerStateTuya = Utils.findRequiredViewAsType(source, R.id.power_state_tuya, "field 'mPowerStateTuya'", ImageButton.class);

        // The up, down and stop controls are bound as ImageButtons, next to the power state label.
        target.up_button = Utils.findRequiredViewAsType(source, R.id.up_button, "field 'up_button'", ImageButton.class);
        target.down_button = Utils.findRequiredViewAsType(source, R.id.down_button, "field 'down_button'", ImageButton.class);
        target.stop_button = Utils.findRequiredViewAsType(source, R.id.stop_button, "field 'stop_button'", ImageButton.class);
        target.mPowerStateLabel = Utils.findRequiredViewAsType(source, R.id.power_state_label, "field 'mPowerStateLabel'", TextView.class);

        // The reset-sequence container and its mesh and Wi-Fi buttons are required as well, so the
        // layout must declare them.
        target.debug_layout_reset_sequence = Utils.findRequiredViewAsType(source, R.id.debug_layout_reset_sequence, "field 'debug_layout_reset_sequence'", LinearLayout.class);
        target.resetSequenceMesh = Utils.findRequiredViewAsType(source, R.id.reset_sequence_mesh, "field 'resetSequenceMesh'", Button.class);
        target.resetSequenceWifi = Utils.findRequiredViewAsType(source, R.id.reset_sequence_wifi, "field 'resetSequenceWifi'", Button.class);
    }

    @Override
    public void unbind() {
        // The target is read into a local first so its fields can still be cleared after
        // this.target is nulled.
        ConsumptionCurrentFragment target = this.target;
        // A second unbind throws IllegalStateException instead of clearing again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Each field set in the constructor is set back to null here, so the fragment keeps no
        // references to the old views.
        target.mAnnualConsumptionLabel = null;
        target.annualConsumptionValue = null;
        target.averageDailyUsageDurationLabel = null;
        target.averageKWHCostLabel = null;
        target.consumptionLayout = null;
        target.power_state_layout = null;
        target.shutter_state_layout = null;
        target.tuya_state_layout = null;

        target.temperature_desired = null;
        target.temperature_desired_value = null;
        target.temperature_measured = null;
        target.temperature_measured_value = null;
        target.tuya_thermometre = null;
        target.temperature_up = null;
        target.temperature_down = null;

        target.thermo_config = null;
        target.thermo_config_bg = null;
        target.progress_bar_config = null;

        target.thermo_mode = null;
        target.thermo_mode_bg = null;
        target.progress_bar_mode = null;

        target.thermo_one_hour = null;
        target.thermo_one_hour_bg = null;
        target.progress_bar_one_hour = null;

        target.thermostat_status = null;

        target.mPowerState = null;
        target.mPowerStateTuya = null;
        target.up_button = null;
        target.down_button = null;
        target.stop_button = null;
        target.mPowerStateLabel = null;

        // The reset-sequence views are cleared last, in the same order they were bound.
        target.debug_layout_reset_sequence = null;
        target.resetSequenceMesh = null;
        target.resetSequenceWifi = null;
    }
}
