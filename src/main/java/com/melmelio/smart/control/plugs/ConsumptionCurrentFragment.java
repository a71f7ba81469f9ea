/*
 * Shows one controlled item as a power gauge with a yearly cost estimate, as shutter up, down and
 * stop buttons, or as a thermostat panel, picking the layout in onViewCreated from the first
 * controller and the activity's properties. onActivityCreated then wires the listeners, shows
 * cached values and asks connected controllers for fresh ones. Answers come back through onRead
 * and through a local broadcast receiver, and both update the same widgets. updatePowerMeter sums
 * the consumption readings and reschedules a read every 3 s until onDestroyView cancels it. After
 * a user write, mIgnoreNotifs holds off incoming thermostat and power updates for 3 s.
 */
package com.melmelio.smart.control.plugs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.ESPTouchController;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.util.AccountUtils;
import com.melmelio.core.util.MathUtils;
import com.melmelio.core.util.SeekBarCustom;
import com.melmelio.smart.control.Constants;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlApplication;
import com.melmelio.smart.control.adapters.ItemSelectorDialog;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.graph.PowerConsumptionMeter;
import com.melmelio.smart.control.util.DeviceUtils;
import com.melmelio.smart.control.util.GraphUtils;
import com.melmelio.smart.control.widget.CustomViewPager;
import com.github.anastr.speedviewlib.util.OnPrintTickLabel;
import com.google.android.material.tabs.TabLayout;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves every button and tells them apart by view id. Selector dialogs report back
 * through onDialogItemSelected, with the id of the view that opened them as the anchor.
 */
public class ConsumptionCurrentFragment extends DeviceControlFragment implements ActionBar.OnNavigationListener, TabLayout.OnTabSelectedListener, View.OnClickListener, View.OnTouchListener, ItemSelectorDialog.OnDialogSelectItemListener {

    /**
     * Length in milliseconds of the quiet period after a user write. mIgnoreNotifTimeout is posted
     * on temperature_up with this delay, and every press first removes the pending copy, so each
     * new press starts the full period again.
     */
    static final int IGNORE_NOTIF_DELAY = 3000;
    /**
     * The activity's pager, found in onViewCreated, where swiping is turned off; onTouch lets the
     * pager and its parents intercept touches again.
     */
    CustomViewPager viewPager;
    public static int LAYOUT_ID = R.layout.fragment_consumption_current;

    /**
     * Both keys hold floats in the PREF_NAME_SMARTCONTROL preferences and feed the yearly cost
     * estimate.
     */
    public static String PREF_KEY_DEFAULT_AVERAGE_KWH_COST = "DEFAULT_AVERAGE_KWH_COST";
    public static String PREF_KEY_DEFAULT_AVERAGE_DAILY_USAGE_DURATION = "DEFAULT_AVERAGE_DAILY_USAGE_DURATION";

    /**
     * Delay in milliseconds between power_consumption_mesh reads issued by mRunnable.
     */
    private static final int INSTANT_CONSUMPTION_POLLING_FREQUENCY = 3000;
    /**
     * Reading in watts at the top of the gauge, used by both the tick labels and
     * updateConsumptionValue. It is static, so onViewCreated resets it to 4000 before it may lower
     * it to 2500.
     */
    private static int maxGaugeValue = 4000;
    /**
     * Device values are compared with these using equalsIgnoreCase, so the case of what the device
     * reports does not matter.
     */
    private static final String THERMO_STATUS_OPENWINDOW = "openwindow";
    private static final String THERMO_STATUS_HEATING = "heating";
    private static final String THERMO_MODE_MANUAL = "manual";
    private static final String THERMO_MODE_AUTO = "auto";
    private static final String THERMO_CONFIG_HEAT = "heat";
    private static final String THERMO_CONFIG_COLD = "cold";

    /**
     * Index order must match the dialog items built in onClick (manual then auto, cold then heat),
     * because onDialogItemSelected turns the chosen row index straight into an entry of these
     * arrays.
     */
    private static final String[] mThermoModes = {THERMO_MODE_MANUAL, THERMO_MODE_AUTO};
    private static final String[] mThermoConfigs = {THERMO_CONFIG_COLD, THERMO_CONFIG_HEAT};

    /**
     * Both flags are set once in onViewCreated and decide the layout, the listeners attached in
     * onActivityCreated and which properties onConnected reads.
     */
    boolean mIsShutter;
    boolean mIsTuya;
    @BindView(R.id.power_state)
    ImageButton mPowerState;
    @BindView(R.id.power_state_tuya)
    ImageButton mPowerStateTuya;
    @BindView(R.id.up_button)
    ImageButton up_button;
    @BindView(R.id.down_button)
    ImageButton down_button;
    @BindView(R.id.stop_button)
    ImageButton stop_button;
    /**
     * Button backgrounds: on for a set state, off for an unset one, shine only for the pressed
     * stop button.
     */
    Drawable drawable_circle_shape_on;
    Drawable drawable_circle_shape_off;
    Drawable drawable_circle_shape_shine;
    @BindView(R.id.debug_layout_reset_sequence)
    LinearLayout debug_layout_reset_sequence;
    @BindView(R.id.power_state_label)
    TextView mPowerStateLabel;
    @BindView(R.id.annual_consumption_label)
    TextView mAnnualConsumptionLabel;
    @BindView(R.id.current_consumption_layout)
    LinearLayout consumptionLayout;
    /**
     * Maps temperatures to seek bar progress. It stays null until the first
     * thermostat_info_desired_temperature answer, so every handler that uses it checks for null
     * first.
     */
    SeekBarCustom mSeekBarCustom;
    @BindView(R.id.temperature_measured_value)
    TextView temperature_measured_value;
    @BindView(R.id.temperature_desired_value)
    TextView temperature_desired_value;
    @BindView(R.id.temperature_up)
    ImageView temperature_up;
    @BindView(R.id.temperature_down)
    ImageView temperature_down;
    @BindView(R.id.tuya_thermometre)
    SeekBar tuya_thermometre;
    @BindView(R.id.thermo_config)
    ImageView thermo_config;
    @BindView(R.id.thermo_mode)
    ImageView thermo_mode;
    @BindView(R.id.thermo_one_hour)
    ImageView thermo_one_hour;
    @BindView(R.id.thermo_config_bg)
    FrameLayout thermo_config_bg;
    @BindView(R.id.thermo_mode_bg)
    FrameLayout thermo_mode_bg;
    @BindView(R.id.thermo_one_hour_bg)
    FrameLayout thermo_one_hour_bg;
    @BindView(R.id.temperature_desired)
    TextView temperature_desired;
    @BindView(R.id.temperature_measured)
    TextView temperature_measured;
    @BindView(R.id.power_state_layout)
    LinearLayout power_state_layout;
    @BindView(R.id.tuya_state_layout)
    LinearLayout tuya_state_layout;
    @BindView(R.id.shutter_state_layout)
    LinearLayout shutter_state_layout;

    /**
     * Blinks the thermostat status text; created only when the thermostat layout is chosen in
     * onViewCreated.
     */
    private AlphaAnimation mThermoStatusAnimation;
    @BindView(R.id.thermostat_status)
    TextView thermostat_status;
    @BindView(R.id.progress_bar_config)
    ProgressBar progress_bar_config;
    @BindView(R.id.progress_bar_mode)
    ProgressBar progress_bar_mode;
    @BindView(R.id.progress_bar_one_hour)
    ProgressBar progress_bar_one_hour;

    @BindView(R.id.reset_sequence_mesh)
    Button resetSequenceMesh;
    @BindView(R.id.reset_sequence_wifi)
    Button resetSequenceWifi;

    /**
     * Summed readings divided by 1000. The gauge bands and the cost formula, which divides by 1000
     * again before multiplying by a price per kWh, treat it as watts.
     */
    float instantConsumption = 0;
    String mThermostatMode = "";
    String mThermostatOneHourMode = "";
    String mThermostatStatus = "";
    String mThermostatConfig = "";
    /**
     * Change per arrow press; the same step is passed to SeekBarCustom so the bar and the buttons
     * agree.
     */
    double mTemperatureStep = .5;
    /**
     * Kept to one decimal by truncation after every change, e.g. 20.56 becomes 20.5.
     */
    double mDesiredTemperature = 0;
    /**
     * Lower limit from the device JSON, default 5. The down button clamps to it, while the up
     * button clamps to a fixed 5 to 35.
     */
    double mMinTemperature = 5;
    /**
     * True during the quiet period after a user write. While it is set, the receiver skips
     * thermostat reads and ignores thermostat power broadcasts.
     */
    boolean mIgnoreNotifs = false;

    @BindView(R.id.average_daily_usage_duration_label)
    TextView averageDailyUsageDurationLabel;
    @BindView(R.id.average_kwh_cost_label)
    TextView averageKWHCostLabel;
    @BindView(R.id.annual_consumption_value)
    TextView annualConsumptionValue;

    /**
     * Hours of use per day, default 24, and the price per kWh with its language-based fallback;
     * both are reloaded from preferences after each dialog edit.
     */
    float averageDailyUsageDuration;
    float averageKWHCost;
    float defaultKWHCost;

    /**
     * Gauge view drawn on a 0 to 4000 scale, with each band of 1000 units covering one decade of
     * watts.
     */
    PowerConsumptionMeter speedometer;

    /**
     * Highlights the button that matches the shutter's reported movement: drawable level 1 with an
     * on or shine background. The other two buttons go back to level 0 with the off background.
     */
    private void updateShutterButtons(ImageButton button) {
        button.getDrawable().setLevel(1);
        // Stop gets the shine background, while up and down get the plain on background.
        if (button == stop_button) {
            button.setBackground(drawable_circle_shape_shine);
        } else {
            button.setBackground(drawable_circle_shape_on);
        }

        // Compared by id so the pressed button keeps the level 1 set above and only the other two
        // are reset.
        if (up_button.getId() != button.getId()) {
            up_button.getDrawable().setLevel(0);
            up_button.setBackground(drawable_circle_shape_off);
        }

        if (down_button.getId() != button.getId()) {
            down_button.getDrawable().setLevel(0);
            down_button.setBackground(drawable_circle_shape_off);
        }

        if (stop_button.getId() != button.getId()) {
            stop_button.getDrawable().setLevel(0);
            stop_button.setBackground(drawable_circle_shape_off);
        }
    }

    /**
     * Alpha goes from 1.0 to 0.2 over one second and reverses without end. onRead starts it for a
     * non-empty thermostat status and clears it otherwise.
     */
    private void initThermoStatusAnimation() {
        mThermoStatusAnimation = new AlphaAnimation(1.0f, 0.2f);
        mThermoStatusAnimation.setDuration(1000);
        mThermoStatusAnimation.setRepeatCount(Animation.INFINITE);
        mThermoStatusAnimation.setRepeatMode(Animation.REVERSE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LAYOUT_ID, container, false);
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Only the first controller is examined; consumptionFound starts true, so the gauge layout
        // is also used when there are no controllers.
        super.onViewCreated(view, savedInstanceState);

        boolean energyOverloadDetected = false;
        String overloadDeviceName = "";
        boolean consumptionFound = true;
        // Reset here because the static value may still hold 2500 from an earlier view.
        maxGaugeValue = 4000;
        Iterator<DeviceController> iterator = getControllers().iterator();
        if (iterator.hasNext()) {
            DeviceController deviceController = iterator.next();
            // Mesh and Bluefi plugs use a 2500 top band. maxGaugeValue is static and is reset to
            // 4000 above for every new view, so each plug type gets its own range.
            if (DeviceUtils.isMeshDevice(deviceController.getDevice())) {
                maxGaugeValue = 2500;
            }
            else if (deviceController.getDevice().isBluefiDevice()) {
                maxGaugeValue = 2500;
            }

            mIsTuya = deviceController.getDevice().isTuyaDevice();

            if(deviceController.getDevice().isBluefiDevice()) {
                // A Bluefi device always keeps the gauge layout; its controller is fetched again
                // from DeviceManager and cast to BluefiController to read the overload flag.
                DeviceController bluefiDeviceController = DeviceManager.getInstance().getController(deviceController.getDevice(), false);
                int energyOverload = ((BluefiController)bluefiDeviceController).getEnergyOverload();
                if(energyOverload == 1) {
                    // 1 means we received an overload warning
                    energyOverloadDetected = true;
                    // The name is taken now, and the warning is shown only at the end of this
                    // method, after the layout is set up.
                    overloadDeviceName = ((DeviceControlActivity)getActivity()).getItemDisplayName();
                }
            }
            else if (!deviceController.getDevice().getProperties().contains("power_consumption_mesh")
                    && !deviceController.getDevice().isBLEValid()) {
                consumptionFound = false;
            }
        }

        // The shutter flag comes from the activity's properties, not from the controller, and it
        // is also read when the gauge layout wins.
        mIsShutter = ((DeviceControlActivity) getActivity()).getProperties().contains("movement_linear");

        preferences = getContext().getSharedPreferences(Constants.PREF_NAME_SMARTCONTROL, Context.MODE_PRIVATE);

        viewPager = (CustomViewPager) getActivity().findViewById(R.id.view_pager);
        // Set each time the view is created and not set back to true anywhere in this class.
        viewPager.setSwipeEnabled(false);

        drawable_circle_shape_on = getResources().getDrawable(R.drawable.circle_shape_on);
        drawable_circle_shape_off = getResources().getDrawable(R.drawable.circle_shape_off);
        drawable_circle_shape_shine = getResources().getDrawable(R.drawable.circle_shape_shine);
        // The same layout params of the power button are changed in both branches below: a small
        // bottom-centred button under the gauge, or a large centred one.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mPowerState.getLayoutParams();

        Resources resources = getResources();

        // Gauge layout: the text label is hidden and only the power button, with a fab_size_half
        // margin, sits below the gauge.
        if(consumptionFound) {
            int margin = getResources().getDimensionPixelSize(R.dimen.fab_size_half);
            params.setMargins(margin, margin, margin, margin);
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

            mPowerState.setLayoutParams(params);
            mPowerState.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            mPowerStateLabel.setVisibility(View.GONE);
            consumptionLayout.setVisibility(View.VISIBLE);
            power_state_layout.setVisibility(View.VISIBLE);
            shutter_state_layout.setVisibility(View.GONE);
            tuya_state_layout.setVisibility(View.GONE);
        }
        else {
            consumptionLayout.setVisibility(View.GONE);
            // Without consumption, the shutter takes priority over the thermostat, and a plain
            // plug gets a single large centred power button.
            if (mIsShutter) {
                shutter_state_layout.setVisibility(View.VISIBLE);
                tuya_state_layout.setVisibility(View.GONE);
                power_state_layout.setVisibility(View.GONE);
            } else if (mIsTuya) {
                tuya_state_layout.setVisibility(View.VISIBLE);
                shutter_state_layout.setVisibility(View.GONE);
                power_state_layout.setVisibility(View.GONE);
                // The blink animation exists only for this branch, so the thermostat status can
                // animate only in this layout.
                initThermoStatusAnimation();
            } else {
                power_state_layout.setVisibility(View.VISIBLE);
                shutter_state_layout.setVisibility(View.GONE);
                tuya_state_layout.setVisibility(View.GONE);
                // The whole power layout is centred in its FrameLayout parent, and the button is
                // sized from large_power_button_width with fab_size side margins.
                FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params2.gravity = Gravity.CENTER;
                power_state_layout.setLayoutParams(params2);
                mPowerState.setImageDrawable(getResources().getDrawable(R.drawable.ic_power_state_large));
                int margin = getResources().getDimensionPixelSize(R.dimen.list_item_height);
                params.setMargins(margin, margin, margin, margin);
                params.width = params.height = getResources().getDimensionPixelSize(R.dimen.large_power_button_width);
                params.leftMargin = resources.getDimensionPixelSize(R.dimen.fab_size);
                params.rightMargin = resources.getDimensionPixelSize(R.dimen.fab_size);
                params.gravity = Gravity.CENTER;
                mPowerState.setLayoutParams(params);
            }
        }

        // Get speedometer object
        speedometer = (PowerConsumptionMeter)view.findViewById(R.id.speedometer);
        // assign views
        speedometer.setTickRotation(false); // Tick numbers same orientation

        //text tick padding
        speedometer.setTickPadding((int) speedometer.dpTOpx(42F));

        //speedometer width
        speedometer.setSpeedometerWidth( speedometer.dpTOpx(10f) );

        // Labels follow the piecewise scale of updateConsumptionValue, judged by the tickCount
        // value passed in. For example, 2500 falls in the 2300 band and shows "1000", while 3500
        // or more shows the current maxGaugeValue.
        speedometer.setOnPrintTickLabel(new OnPrintTickLabel() {
            @Override
            public String getTickLabel(int tickPosition, int tickCount) {
                    if(tickCount>= 3500) {
                        return String.valueOf(maxGaugeValue);
                    }
                    else if (tickCount>= 2300){
                        return "1000";
                    }
                    else if (tickCount>= 1700){
                        return "100";
                    }
                    else if (tickCount>= 1000){
                        return "10";
                    }
                    return "0";
            }
        });

        // 24 hours per day is used when nothing is stored.
        averageDailyUsageDuration = preferences.getFloat(PREF_KEY_DEFAULT_AVERAGE_DAILY_USAGE_DURATION, 24F);
        averageDailyUsageDurationLabel.setOnClickListener(averageDailyUsageListener);

        // Display average daily usage
        averageDailyUsageDurationLabel.setText(
                MathUtils.getFloatAsString(this.averageDailyUsageDuration, MathUtils.twoDecimalsFormat) + " " + getString(R.string.unit_average_use)
        );

        // Fallback price depends only on the device language, and is used whenever no price has
        // been saved.
        defaultKWHCost = GraphUtils.getDefaultKWHPrice(Locale.getDefault().getLanguage());
        averageKWHCost = preferences.getFloat(PREF_KEY_DEFAULT_AVERAGE_KWH_COST, defaultKWHCost);
        averageKWHCostLabel.setOnClickListener(averageKWHCostListener);

        // Display average kWh cost
        String costCurrency = AccountUtils.getCurrency().getSymbol();

        // Currency symbol first, then the raw float and the kWh unit, e.g. a symbol followed by
        // 0.2 / kWh.
        averageKWHCostLabel.setText(String.valueOf(costCurrency + this.averageKWHCost + " / " + getString(R.string.unit_kwh)));

        // instantConsumption is still 0 here, so the estimate shows 0.0 until the first meter
        // update.
        updateAnnualizedCostEstimate();

        if (energyOverloadDetected) {
            ((DeviceControlActivity)getActivity()).displayEnergyOverloadWarning(overloadDeviceName);
        }
    }

    /**
     * For a given array of wanted colors in RGB hex and a range of position you get the
     * color that match the given fraction between these color in a linear color gradient.
     * <p/>
     * ie. you have the colors : white, black at the position : 0.25, 0.75 (you can add as many
     * color/position as you wish as long as there are the same amount of colors and positions, and
     * that the positions are given in the good order
     * You wan't the color for the position : 0.5
     * You take the color at the colorCursor 0.5 from the two color that enclose the color
     * you want.
     * Therefor you find out that you want the color that is in the middle of white and black.
     * The color you want is then : 0x7F7F7F
     *
     * @param colors
     *            an array of color in RGB hex
     * @param positions
     *            an array of positions between 0 and 1, each position
     *            corresponds to a color.
     * @param fraction
     *            the colorCursor of the gradient you want, a float between 0 and 1
     */
    public static int getColorFromGradient(int[] colors, float[] positions, float fraction) {
        // An empty array or a length mismatch is rejected before any index is used.
        if (colors.length == 0 || colors.length != positions.length)
            throw new IllegalArgumentException();

        if (colors.length == 1)
            return colors[0];

        // Fractions outside the first and last positions are clamped to the end colours, so the
        // loop below only sees inner values.
        if (fraction <= positions[0])
            return colors[0];

        if (fraction >= positions[positions.length - 1])
            return colors[positions.length - 1];

        // Finds the first position at or above the fraction and mixes that segment's two colours.
        // With positions 0, 0.55, 0.8 and fraction 0.7, the segment is 0.55 to 0.8 and the cursor
        // is 0.15 / 0.25 = 0.6.
        for (int i = 1; i < positions.length; i++) {
            if (fraction <= positions[i]) {
                float diffFromLastPos = fraction - positions[i - 1];
                float positionsDelta = positions[i] - positions[i - 1];
                int newColor = lerpColor(colors[i - 1], colors[i], diffFromLastPos
                        / positionsDelta);
                return newColor;
            }
        }

        // Reached only when no position bounds the fraction, e.g. a NaN fraction or positions out
        // of order.
        throw new RuntimeException();
    }
    /**
     * linearply interpolate between two colors.
     *
     * @param startColor
     *            the color to start from (included)
     * @param endColor
     *            the color to end to (included)
     * @param colorCursor
     *            a float between 0 and 1
     * @return the interpolated color
     */
    public static int lerpColor(int startColor, int endColor, float colorCursor) {
        // Each ARGB channel is mixed on its own as start times (1 - cursor) plus end times cursor,
        // then floored. For one channel, 50 to 140 at cursor 0.5 gives 95.
        float a = Color.alpha(startColor);
        float r = Color.red(startColor);
        float g = Color.green(startColor);
        float b = Color.blue(startColor);
        float a1 = Color.alpha(endColor);
        float r1 = Color.red(endColor);
        float g1 = Color.green(endColor);
        float b1 = Color.blue(endColor);
        float th = 1f - colorCursor;
        a = (a * th + a1 * colorCursor);
        r = (r * th + r1 * colorCursor);
        g = (g * th + g1 * colorCursor);
        b = (b * th + b1 * colorCursor);
        return Color.argb((int) Math.floor(a), (int) Math.floor(r), (int) Math.floor(g),
                (int) Math.floor(b));
    }

    /**
     * Maps watts onto the gauge's 4000 units, one band per decade. 55 W gives 1000 + 45 * 1000 /
     * 90 = 1500, and 2500 W with a 4000 top gives 3000 + 1500 * 1000 / 3000 = 3500. Anything above
     * maxGaugeValue pins at 4000.
     */
    public void updateConsumptionValue() {
        // The raw watts go to the meter separately from the band position set below.
        speedometer.setActualConsumption(instantConsumption);
        float actualValue;

        if(instantConsumption <= 10)
            actualValue = instantConsumption * 1000/10;
        else if(instantConsumption <= 100)
            actualValue = 1000 + (instantConsumption-10) * 1000/90;
        else if(instantConsumption <= 1000)
            actualValue = 2000 + (instantConsumption-100) * 1000/900;
        else if(instantConsumption <= maxGaugeValue)
            actualValue = 3000 + (instantConsumption-1000) * 1000/(maxGaugeValue-1000);
        else
            actualValue = 4000;

        speedometer.setSpeedAt(actualValue);

        // The text format byte switches at 1000 W: 0 from 1000 up, 1 below.
        speedometer.setSpeedTextFormat(instantConsumption >= 1000 ? (byte)0 : (byte)1);

        // The cost estimate is refreshed on every reading, so it always follows the latest
        // consumption.
        updateAnnualizedCostEstimate();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        viewPager.requestDisallowInterceptTouchEvent(false);
        return false;
    }

    private void updateAnnualizedCostEstimate() {
        // Watts are turned into kW, times 365 days, the price per kWh and the daily hours. 100 W
        // at 0.2 per kWh for 24 h gives 0.1 * 365 * 0.2 * 24 = 175.2.
        double annualizedCost = this.instantConsumption / 1000 * 365 * this.averageKWHCost * this.averageDailyUsageDuration;
        String costCurrency = AccountUtils.getCurrency().getSymbol();
        double round = MathUtils.round(annualizedCost, 1);
        // Rounded to one decimal, with the currency symbol after the number, unlike the price
        // label.
        annualConsumptionValue.setText(round + " " + costCurrency);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Configuration config = getResources().getConfiguration();
        setMargins(config);

        updateAnnualizedCostEstimate();

        if (mIsShutter) {
            up_button.setOnClickListener(this);
            down_button.setOnClickListener(this);
            stop_button.setOnClickListener(this);
        }
        else {
            mPowerState.setOnClickListener(this);
            if(mIsTuya) {
                mPowerStateTuya.setOnClickListener(this);
            }
            resetSequenceMesh.setOnClickListener(this);
            resetSequenceWifi.setOnClickListener(this);

            if(mIsTuya) {
                temperature_up.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Starts or extends the quiet period so that notifications arriving for
                        // the next 3 s do not trigger re-reads that overwrite the value being
                        // stepped.
                        mIgnoreNotifs = true;
                        temperature_up.removeCallbacks(mIgnoreNotifTimeout);
                        temperature_up.postDelayed(mIgnoreNotifTimeout, IGNORE_NOTIF_DELAY);

                        // The step is added in tenths: 20.0 * 10 + 0.5 * 10 = 205, divided by 10
                        // gives 20.5.
                        mDesiredTemperature = (mDesiredTemperature * 10 + mTemperatureStep * 10) / 10;
                        // Upward changes are held within a fixed 5 to 35, whatever min the device
                        // reported.
                        if(mDesiredTemperature > 35) {
                            mDesiredTemperature = 35;
                        }
                        if(mDesiredTemperature < 5) {
                            mDesiredTemperature = 5;
                        }
                        mDesiredTemperature = (int)(mDesiredTemperature*10) / 10d;
                        for(DeviceController controller: getControllers()) {
                            controller.write("thermostat_temperature", mDesiredTemperature);
                        }
                        // Progress falls back to 0 and the bar is left untouched until the first
                        // temperature answer has built mSeekBarCustom.
                        int progress = mSeekBarCustom != null ? mSeekBarCustom.getProgressValue(mDesiredTemperature) : 0;
                        String text = mDesiredTemperature + " \u2103";
                        Log.d("aaaa", "text = " + text);
                        temperature_desired_value.setText(mDesiredTemperature + " \u2103");
                        if (mSeekBarCustom != null) {
                            mSeekBarCustom.setValue(progress);
                        }
                    }
                });
                temperature_down.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mIgnoreNotifs = true;
                        // Uses the same timer view as the up button, so both arrows share one
                        // quiet period.
                        temperature_up.removeCallbacks(mIgnoreNotifTimeout);
                        temperature_up.postDelayed(mIgnoreNotifTimeout, IGNORE_NOTIF_DELAY);
                        mDesiredTemperature = (mDesiredTemperature * 10 - mTemperatureStep * 10) / 10;
                        // Only the device minimum is enforced when stepping down.
                        if(mDesiredTemperature < mMinTemperature) {
                            mDesiredTemperature = mMinTemperature;
                        }
                        mDesiredTemperature = (int)(mDesiredTemperature*10) / 10d;
                        for(DeviceController controller: getControllers()) {
                            controller.write("thermostat_temperature", mDesiredTemperature);
                        }
                        int progress = mSeekBarCustom != null ? mSeekBarCustom.getProgressValue(mDesiredTemperature) : 0;
                        temperature_desired_value.setText(mDesiredTemperature + " \u2103");
                        if (mSeekBarCustom != null) {
                            mSeekBarCustom.setValue(progress);
                        }
                    }
                });

                tuya_thermometre.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Colours the thumb live as the bar moves. The cursor runs opposite to
                        // progress: progress 100 gives cursor 0 and the first colour, and progress
                        // 30 gives 0.7, which is 60 % of the way from the second colour to the
                        // third.
                        int[] colors = new int[] { 0xffff3200, 0xffff8c00, 0xff00a0ff };
                        float[] positions = new float[] { 0.0f, 0.55f, 0.8f };
                        float colorCursor = (100f - progress)/100f;

                        int newColor = getColorFromGradient(colors, positions, colorCursor);
                        seekBar.getThumb().setColorFilter(newColor, PorterDuff.Mode.SRC_ATOP);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Writes happen only when the user releases the thumb, and only after
                        // mSeekBarCustom exists. The quiet flag is cleared here rather than set.
                        if(mSeekBarCustom != null) {
                            mIgnoreNotifs = false;
                            mDesiredTemperature = mSeekBarCustom.getValueFromProgress(seekBar.getProgress());
                            // Converted back from progress and truncated to one decimal, like the
                            // button steps.
                            mDesiredTemperature = (int)(mDesiredTemperature*10) / 10d;
                            temperature_desired_value.setText(mDesiredTemperature + " \u2103");
                            for(DeviceController controller: getControllers()) {
                                controller.write("thermostat_temperature", mDesiredTemperature);
                            }
                        }
                    }
                });

                // These three go through this.onClick, where config and mode open selector
                // dialogs.
                thermo_config.setOnClickListener(this);
                thermo_mode.setOnClickListener(this);
                thermo_one_hour.setOnClickListener(this);
            }

            for (DeviceController controller : getControllers()) {
                // Shows the cached state first, cast to Integer from the first result, before any
                // fresh read answers.
                Object[] result = controller.getValues("power_state");
                if (result != null) {
                    int state = (Integer) result[0];
                    setPowerState(state);
                }

                // Connected controllers get fresh reads; their answers arrive in onRead.
                if (controller.isConnected()) {
                    controller.read("power_state");
                    controller.read("power_consumption_mesh");
                    if(mIsTuya) {
                        controller.read("thermostat_info_desired_temperature");
                        controller.read("thermostat_measured_temperature");
                        controller.read("thermostat_mode");
                        controller.read("thermostat_config");
                        controller.read("thermostat_status");
                    }
                }
                else if (controller instanceof GatewareController) {
                    // A Gateware controller that is not connected but has Wi-Fi supplies its state
                    // directly, and its meter update starts the polling chain.
                    if (((GatewareController)controller).isWifiConnected()) {
                        setPowerState(((GatewareController)controller).getPowerState());
                        updatePowerMeter();
                    }
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        temperature_up.removeCallbacks(mIgnoreNotifTimeout);
        mHandler.removeCallbacks(mRunnable);
    }

    @Override
    public void onConnected(DeviceController deviceController) {
        super.onConnected(deviceController);
        // Reads depend on the layout mode. The history and hourly properties for plain plugs are
        // not handled by this class's onRead and reach only super.onRead.
        if (mIsShutter) {
            deviceController.read("movement_linear");
        }
        else if (mIsTuya) {
            deviceController.read("thermostat_info_desired_temperature");
            deviceController.read("thermostat_measured_temperature");
            deviceController.read("thermostat_mode");
            deviceController.read("thermostat_config");
            deviceController.read("thermostat_status");
        }
        else {
            deviceController.read("power_state");
            deviceController.read("power_consumption_mesh");
            deviceController.read("power_consumption_history_mesh");
            deviceController.read("power_consumption_hourly");
        }
    }
    /**
     * Applies the same side margins in both orientations. The consumption layout's parent must be
     * a FrameLayout for the params cast to work.
     */
    private void setMargins(Configuration config){
        if (consumptionLayout instanceof LinearLayout) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) consumptionLayout.getLayoutParams();
            int marginShutter = (int) getResources().getDimension(R.dimen.margins_landscape_shutter);
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                params.setMargins(marginShutter, 0, marginShutter, 0);
            } else {
                params.setMargins(marginShutter, 0, marginShutter, 0);
            }
        }

        /* IMPORTANT this is to center the Speedometer linear chart in landscape and in portrait. */
        LinearLayout.LayoutParams speedometerLayoutParam;

        // Landscape wraps the gauge width and portrait stretches it to the parent; the margins
        // below are raw pixels, with a negative bottom margin.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            speedometerLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            speedometerLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        speedometerLayoutParam.setMargins(25,25,25,-15);
        speedometer.setLayoutParams(speedometerLayoutParam);



    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setMargins(newConfig);
    }

    @Override
    public void onRead(DeviceController deviceController, String property, java.lang.Object... result)
    {
        super.onRead(deviceController, property, result);
        if ("power_state".equals(property)) {
            int state = (Integer) result[0];
            setPowerState(state);
        }
        else if ("power_consumption_mesh".equals(property)) {
            // The answer itself is not used; updatePowerMeter recomputes from every controller's
            // cached values and reschedules polling.
            updatePowerMeter();
        }
        else if ("movement_linear".equals(property)) {
            // Any value other than up, down or stop leaves the shutter buttons as they are.
            String state = (String) result[0];
            ImageButton buttonShutter = null;
            if(state.equalsIgnoreCase("up")) {
                buttonShutter = up_button;
            }
            else if(state.equalsIgnoreCase("down")) {
                buttonShutter = down_button;
            }
            else if(state.equalsIgnoreCase("stop")) {
                buttonShutter = stop_button;
            }

            if(buttonShutter != null) {
                updateShutterButtons(buttonShutter);
            }

        }
        else if ("thermostat_info_desired_temperature".equals(property)) {
            // Missing fields default to min 5, max 35 and temperature 20. The temperature is
            // clamped to 5 to 35, then raised to min: temperature 3 with min 8 becomes 5, then 8.
            // A string that is not valid JSON changes nothing.
            String jobj = (String) result[0];
            try {
                JSONObject jsonObject = new JSONObject(jobj);
                mMinTemperature = jsonObject.optDouble("min", 5);
                double max = jsonObject.optDouble("max", 35);

                mDesiredTemperature = jsonObject.optDouble("temperature", 20);
                if(mDesiredTemperature > 35) {
                    mDesiredTemperature = 35;
                }
                if(mDesiredTemperature < 5) {
                    mDesiredTemperature = 5;
                }
                if(mDesiredTemperature < mMinTemperature) {
                    mDesiredTemperature = mMinTemperature;
                }
                mDesiredTemperature = (int)(mDesiredTemperature*10) / 10d;

                // A new mapper is built on every answer, so changes to min or max from the device
                // reach the bar.
                mSeekBarCustom = new SeekBarCustom(mMinTemperature, max, mTemperatureStep, tuya_thermometre);
                int progress = mSeekBarCustom.getProgressValue(mDesiredTemperature);
                temperature_desired_value.setText(mDesiredTemperature + " \u2103");
                mSeekBarCustom.setValue(progress);
            } catch (JSONException e) {
            }

        }
        else if ("thermostat_measured_temperature".equals(property)) {
            double measuredTemperature = (Double) result[0];
            temperature_measured_value.setText(measuredTemperature + " \u2103");
        }
        else if ("thermostat_mode".equals(property)) {
            mThermostatMode = (String) result[0];
            // Any mode other than manual shows the auto icon. Hiding the progress bar ends the
            // wait started in onDialogItemSelected.
            thermo_mode.setImageResource(mThermostatMode.equalsIgnoreCase(THERMO_MODE_MANUAL) ? R.drawable.ic_preset_manual : R.drawable.ic_preset_auto);
            progress_bar_mode.setVisibility(View.GONE);
        }
        else if ("thermostat_config".equals(property)) {
            mThermostatConfig = (String) result[0];
            // Only heat shows the sun icon; every other value shows snow.
            thermo_config.setImageResource(mThermostatConfig.equalsIgnoreCase(THERMO_CONFIG_HEAT) ? R.drawable.ic_sun : R.drawable.ic_snow);
            progress_bar_config.setVisibility(View.GONE);
        }
        else if ("thermostat_status".equals(property)) {
            mThermostatStatus = (String) result[0];

            if(mThermostatStatus.equalsIgnoreCase(THERMO_STATUS_HEATING)) {
                // The heating label depends on mThermostatConfig, so config needs to be read
                // before status for the right heating or cooling text.
                thermostat_status.setText(mThermostatConfig.equalsIgnoreCase(THERMO_CONFIG_HEAT)? R.string.thermostat_heating : R.string.thermostat_cooling);
            }
            else if (mThermostatStatus.equalsIgnoreCase(THERMO_STATUS_OPENWINDOW)) {
                thermostat_status.setText(R.string.thermostat_open_window);
            }
            else {
                // An unknown status is cleared so the empty check below stops the blink.
                mThermostatStatus = "";
                thermostat_status.setText("");
            }

            if(!mThermostatStatus.isEmpty()) {
                // Starts the blink only when none is running, so repeated updates do not restart
                // it.
                if (thermostat_status.getAnimation() == null) {
                    thermostat_status.startAnimation(mThermoStatusAnimation);
                }
            }
            else {
                thermostat_status.clearAnimation();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver listens only while resumed, for the action named after the application
        // class; onPause unregisters it before the superclass call.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiverLocal, new IntentFilter(SmartControlApplication.class.getName()));
    }

    @Override
    public void onPause()
    {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiverLocal);
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        // Toggles from the drawable level of mPowerState for either power button: level above 0
        // sends 0, otherwise 1. The UI changes at once, the quiet period starts, and the state is
        // written to every controller.
        if(view.getId() == mPowerState.getId() || view.getId() == mPowerStateTuya.getId()) {
            int level = mPowerState.getDrawable().getLevel();
            int state = level > 0 ? 0 : 1;
            mIgnoreNotifs = true;
            temperature_up.removeCallbacks(mIgnoreNotifTimeout);
            temperature_up.postDelayed(mIgnoreNotifTimeout, IGNORE_NOTIF_DELAY);
            setPowerState(state);
            for (DeviceController controller : getControllers()) {
                controller.write("power_state", state);
            }
        }
        else if(view.getId() == thermo_config.getId()) {
            // Items follow mThermoConfigs order. indexOf is case-sensitive, so a current value
            // that differs in case or is still empty gives -1. The choice returns through
            // onDialogItemSelected with this view's id.
            String[] items = {getString(R.string.thermostat_config_cold), getString(R.string.thermostat_config_heat)};
            List<String> itemsList = Arrays.asList(mThermoConfigs);
            int index = itemsList.indexOf(mThermostatConfig);

            ItemSelectorDialog popUp = ItemSelectorDialog.instantiate(getString(R.string.thermostat_configuration), items, index, "", view.getId(), false, -1);
            popUp.show(getChildFragmentManager(), null, getActivity());
        }
        else if(view.getId() == thermo_mode.getId()) {
            String[] items = {getString(R.string.thermostat_mode_manual), getString(R.string.thermostat_mode_auto)};
            List<String> itemsList = Arrays.asList(mThermoModes);
            int index = itemsList.indexOf(mThermostatMode);

            ItemSelectorDialog popUp = ItemSelectorDialog.instantiate(getString(R.string.thermostat_mode), items, index, "", view.getId(), false, -1);
            popUp.show(getChildFragmentManager(), null, getActivity());
        }
        else if(view.getId() == thermo_one_hour.getId()) {
            // No action for the one hour button
        }
        else if(view.getId() == up_button.getId()) {

            for (DeviceController controller : getControllers()) {
                controller.write("movement_linear", "up");
            }
        }
        else if(view.getId() == down_button.getId()) {
            for (DeviceController controller : getControllers()) {
                controller.write("movement_linear", "down");
            }
        }
        else if(view.getId() == stop_button.getId()) {
            for (DeviceController controller : getControllers()) {
                controller.write("movement_linear", "stop");
            }
        }
        else if(view.getId() == resetSequenceMesh.getId()) {
            // Mesh reset writes 1 and Wi-Fi reset writes 2 to the same property.
            Toast.makeText(getContext(), "RESET SEQUENCE MESH started ...", Toast.LENGTH_LONG).show();
            for (DeviceController controller : getControllers()) {
                controller.write("plug_reset_sequence", 1);
            }
        }
        else if(view.getId() == resetSequenceWifi.getId()) {
            Toast.makeText(getContext(), "RESET SEQUENCE WIFI started ...", Toast.LENGTH_LONG).show();
            for (DeviceController controller : getControllers()) {
                controller.write("plug_reset_sequence", 2);
            }
        }
    }

    /**
     * Acts only on broadcasts for the shown item: the same device, or a group holding exactly that
     * one device. A match whose device is not flagged as linked by Gateware scan closes the
     * activity with a toast while it is still running. The rest of the handling still goes on
     * afterwards.
     */
    private final BroadcastReceiver mReceiverLocal = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent receivedIntent){
            Device device = (Device) receivedIntent.getParcelableExtra("DEVICE");
            boolean isItemDevice = getItem() instanceof DeviceItem && ((DeviceItem) getItem()).device.equals(device);
            boolean isItemGroup = getItem().isGroup() && ((GroupItem) getItem()).deviceItems.size() == 1 && ((GroupItem) getItem()).deviceItems.contains(new DeviceItem(device));

            if(isItemDevice || isItemGroup){
                Log.d(ConsumptionCurrentFragment.class.getSimpleName(), "mReceiverLocal device:" + device);
                if(!device.getIsLinkedByGatewareScan() && getActivity() != null && !getActivity().isFinishing()) {
                    Toast toast = Toast.makeText(getContext(), R.string.popup_connection_interrupted, Toast.LENGTH_LONG);
                    toast.show();
                    getActivity().finish();
                }
                // Thermostat state is re-read on each matching broadcast, except during the quiet
                // period after a user write.
                if(device.isTuyaDevice()) {
                    DeviceController controller = DeviceManager.getInstance().getController(device, false);
                    if (controller != null && !mIgnoreNotifs) {
                        controller.read("thermostat_info_desired_temperature");
                        controller.read("thermostat_measured_temperature");
                        controller.read("thermostat_mode");
                        controller.read("thermostat_config");
                        controller.read("thermostat_status");
                    }
                }

                if(receivedIntent.hasExtra("POWER_STATE")) {
                    // A broadcast power state is applied to every non-thermostat device; for
                    // thermostats it is dropped during the quiet period so it cannot undo the
                    // optimistic toggle.
                    int state = receivedIntent.getIntExtra("POWER_STATE", 1);
                    if(!device.isTuyaDevice() || !mIgnoreNotifs) {
                        setPowerState(state);
                    }
                }
                else if (receivedIntent.hasExtra("SHUTTER_STATE")) {
                    DeviceController deviceController = DeviceManager.getInstance().getController(device, false);

                    // For an ESPTouch controller, its Gateware controller is asked for the shutter
                    // open level; the returned value is not kept here.
                    if (deviceController != null && deviceController instanceof ESPTouchController) {
                        GatewareController gatewareController = ((ESPTouchController) deviceController).getGatewareController();
                        if (gatewareController != null) {
                            gatewareController.getShutterOpenLevel();
                        }
                    }

                    if (!getActivity().isFinishing()) {
                        ImageButton buttonShutter = null;
                        String state = receivedIntent.getStringExtra("SHUTTER_STATE");
                        if(state.equalsIgnoreCase("up")) {
                            buttonShutter = up_button;
                        }
                        else if(state.equalsIgnoreCase("down")) {
                            buttonShutter = down_button;
                        }
                        else if(state.equalsIgnoreCase("stop")) {
                            buttonShutter = stop_button;
                        }

                        if(buttonShutter != null) {
                            updateShutterButtons(buttonShutter);
                        }
                    }
                }
            }
        }
    };

    /**
     * Ends the quiet period and re-reads all thermostat properties so the panel shows the device's
     * real state again. It skips the reads when mActivity is null.
     */
    private final Runnable mIgnoreNotifTimeout = new Runnable() {
        @Override
        public void run() {
            mIgnoreNotifs = false;
            if(mActivity != null) {
                for (DeviceController controller : getControllers()) {
                    controller.read("thermostat_measured_temperature");
                    controller.read("thermostat_info_desired_temperature");
                    controller.read("thermostat_mode");
                    controller.read("thermostat_status");
                    controller.read("thermostat_config");
                }
            }
        }
    };

    /**
     * Only 1 means on; every other value is shown as off. The drawable level set here is what
     * onClick reads back to decide the next toggle.
     */
    private void setPowerState(int state) {
        if (state == 1) {
            mPowerState.getDrawable().setLevel(1);
            mPowerState.setBackground(drawable_circle_shape_on);
            mPowerStateLabel.setText(getResources().getString(R.string.power_on_label));
            if(mIsTuya) {
                mPowerStateTuya.getDrawable().setLevel(1);
                mPowerStateTuya.setBackground(drawable_circle_shape_on);
            }

        }
        else {
            mPowerState.getDrawable().setLevel(0);
            mPowerState.setBackground(drawable_circle_shape_off);
            mPowerStateLabel.setText(getResources().getText(R.string.power_off_label));
            if(mIsTuya) {
                mPowerStateTuya.getDrawable().setLevel(0);
                mPowerStateTuya.setBackground(drawable_circle_shape_off);
            }
        }

        // Thermostat controls are usable only while the device is on.
        if(mIsTuya) {
            enableUI(state == 1);
        }
    }

    /**
     * Sends the same read to every controller; used by the polling runnable.
     */
    private void read(String prop) {
        for (DeviceController controller : getControllers()) {
            controller.read(prop);
        }
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the fragment.
     */
    private final Handler mHandler = new Handler();

    /**
     * Each run requests a consumption read and reposts itself. The answer reaches
     * updatePowerMeter, which removes and reposts this runnable, so at most one run stays pending.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            read("power_consumption_mesh");
            mHandler.postDelayed(this, INSTANT_CONSUMPTION_POLLING_FREQUENCY);
        }
    };

    private void updatePowerMeter() {
        // Removing first keeps the calls from onRead and the runnable from stacking into several
        // polling chains.
        mHandler.removeCallbacks(mRunnable);
        Object[] result;
        float value = 0;
        for (DeviceController controller : getControllers()) {
            if (controller instanceof GatewareController) {
                // A Gateware controller's usage replaces whatever was summed so far, while other
                // controllers' cached readings are added.
                value = ((GatewareController)controller).getPowerUsage();
                if (((GatewareController)controller).getActiveMonitoringDuration() == 0) {
                    // Restore the default monitoring duration when it is 0.
                    ((GatewareController)controller).setActiveMonitoringDuration(GatewareController.DEFAULT_ACTIVE_MONITORING_DURATION);
                }
            }
            else {
                // Mesh readings are added up. Two plugs reporting 12000 and 8000 give 20000, which
                // becomes 20 W below and 1000 + 10 * 1000 / 90, about 1111, on the gauge.
                result = controller.getValues("power_consumption_mesh");
                if (result != null) {
                    int consumption = (Integer) result[0];
                    value += consumption;
                }
            }
        }

        instantConsumption = value / 1000;
        updateConsumptionValue();
        mHandler.postDelayed(mRunnable, INSTANT_CONSUMPTION_POLLING_FREQUENCY);
    }

    /**
     * Always prints exactly one fraction digit in the default locale, e.g. 1234.56 as 1,234.6 with
     * English separators.
     */
    private static String format(double num) {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(1);
        nf.setMaximumFractionDigits(1);
        return nf.format(num);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    /**
     * Returning true marks every navigation selection as handled, with no other effect.
     */
    @Override
    public boolean onNavigationItemSelected(int i, long l) {
        return true;
    }

    /**
     * Assigned in onViewCreated; both dialog listeners and the preference-updated methods rely on
     * it being set.
     */
    SharedPreferences preferences;

    /**
     * Opens a numeric dialog seeded with the current hours. On OK a comma becomes a dot, so "7,5"
     * parses as 7.5. The value is saved and reloaded through
     * averageDailyUsageDurationPreferenceUpdated, and input that does not parse is only logged.
     */
    View.OnClickListener averageDailyUsageListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            final EditText edittext = new EditText(getActivity());
            edittext.setText(String.valueOf(averageDailyUsageDuration));
            edittext.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
            alert.setTitle(getString(R.string.pop_up_average_usage_duration));
            alert.setView(edittext);
            edittext.setRawInputType(Configuration.KEYBOARD_12KEY);

            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String newValueString = edittext.getText().toString().replace(',', '.');
                    try {
                        float value = Float.parseFloat(newValueString);

                        preferences.edit().putFloat(PREF_KEY_DEFAULT_AVERAGE_DAILY_USAGE_DURATION, value).apply();
                        averageDailyUsageDurationPreferenceUpdated();
                    } catch (NumberFormatException ex) {
                        Log.e(this.getClass().getName(), "onClick() NumberFormatException : newValueString = " + newValueString);
                    }
                }
            });

            alert.setNegativeButton(android.R.string.cancel, null);
            AlertDialog dialog = alert.show();

            final Button okButton = dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
            edittext.addTextChangedListener(new FloatTextWatcher(okButton));

            // Clearing these window flags lets the dialog take keyboard input; together with the
            // always-visible input mode and the focus request, the soft keyboard opens at once.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            // Show keyboard
            edittext.requestFocus();
        }
    };
    /**
     * Same dialog pattern for the price per kWh, with the currency symbol put into the title. On
     * OK the value is saved and reloaded through averageKWHCostPreferenceUpdated.
     */
    View.OnClickListener averageKWHCostListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            final EditText edittext = new EditText(getActivity());
            edittext.setText(String.valueOf(averageKWHCost));
            edittext.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
            edittext.setRawInputType(Configuration.KEYBOARD_12KEY);

            String currency = AccountUtils.getCurrency().getSymbol();

            alert.setTitle(ConsumptionCurrentFragment.this.getResources().getString(R.string.pop_up_average_kwh_cost, currency));
            alert.setView(edittext);

            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String newValueString = edittext.getText().toString().replace(',', '.');
                    float value = Float.parseFloat(newValueString);
                    preferences.edit().putFloat(PREF_KEY_DEFAULT_AVERAGE_KWH_COST, value).apply();
                    averageKWHCostPreferenceUpdated();
                }
            });

            alert.setNegativeButton(android.R.string.cancel, null);
            AlertDialog dialog = alert.show();

            final Button okButton = dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
            edittext.addTextChangedListener(new FloatTextWatcher(okButton));

            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            // Show keyboard
            edittext.requestFocus();
        }
    };

    /**
     * Updates relevant UI state on proper change of the user electricity price preference.
     *
     */
    public void averageKWHCostPreferenceUpdated() {
        String costCurrency = AccountUtils.getCurrency().getSymbol();

        // Reloads from preferences rather than taking the typed value, and falls back to the
        // language default when nothing is stored.
        averageKWHCost = preferences.getFloat(PREF_KEY_DEFAULT_AVERAGE_KWH_COST, defaultKWHCost);
        averageKWHCostLabel.setText(costCurrency + averageKWHCost + " / " + getString(R.string.unit_kwh));

        updateAnnualizedCostEstimate();
    }

    /**
     * Updates relevant UI state on proper change of the user average daily usage preference.
     *
     */
    public void averageDailyUsageDurationPreferenceUpdated() {
        // Reloads the hours with the 24-hour fallback, then redraws the label and the estimate.
        averageDailyUsageDuration = preferences.getFloat(PREF_KEY_DEFAULT_AVERAGE_DAILY_USAGE_DURATION, 24F);

        averageDailyUsageDurationLabel.setText(MathUtils.getFloatAsString(averageDailyUsageDuration, MathUtils.twoDecimalsFormat) + " " + getString(R.string.unit_average_use));

        updateAnnualizedCostEstimate();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Our current fragment is now visible
        if (isVisible() && isVisibleToUser) {
            averageKWHCostPreferenceUpdated();
        }
    }

    /**
     * Thermostat texts and icons turn white when enabled and grey when disabled. The arrows, seek
     * bar and three mode buttons are switched with them, and each button background switches
     * between the shutter_round and thermo_round_disabled drawables.
     */
    private void enableUI(boolean enabled) {
        temperature_desired.setTextColor(enabled ? ContextCompat.getColor(getContext(), R.color.white) : ContextCompat.getColor(getContext(), R.color.grey));
        temperature_desired_value.setTextColor(enabled ? ContextCompat.getColor(getContext(), R.color.white) : ContextCompat.getColor(getContext(), R.color.grey));
        temperature_measured.setTextColor(enabled ? ContextCompat.getColor(getContext(), R.color.white) : ContextCompat.getColor(getContext(), R.color.grey));
        temperature_measured_value.setTextColor(enabled ? ContextCompat.getColor(getContext(), R.color.white) : ContextCompat.getColor(getContext(), R.color.grey));

        temperature_up.setEnabled(enabled);
        temperature_down.setEnabled(enabled);
        tuya_thermometre.setEnabled(enabled);

        temperature_up.setColorFilter(enabled ? ContextCompat.getColor(getContext(), R.color.white) : ContextCompat.getColor(getContext(), R.color.grey), PorterDuff.Mode.SRC_IN);
        temperature_down.setColorFilter(enabled ? ContextCompat.getColor(getContext(), R.color.white) : ContextCompat.getColor(getContext(), R.color.grey), PorterDuff.Mode.SRC_IN);

        thermo_config.setEnabled(enabled);
        thermo_mode.setEnabled(enabled);
        thermo_one_hour.setEnabled(enabled);
        thermo_config.setColorFilter(enabled ? ContextCompat.getColor(getContext(), R.color.white) : ContextCompat.getColor(getContext(), R.color.grey), PorterDuff.Mode.SRC_IN);
        thermo_config_bg.setBackgroundResource(enabled ? R.drawable.shutter_round : R.drawable.thermo_round_disabled);
        thermo_mode.setColorFilter(enabled ? ContextCompat.getColor(getContext(), R.color.white) : ContextCompat.getColor(getContext(), R.color.grey), PorterDuff.Mode.SRC_IN);
        thermo_mode_bg.setBackgroundResource(enabled ? R.drawable.shutter_round : R.drawable.thermo_round_disabled);
        thermo_one_hour.setColorFilter(enabled ? ContextCompat.getColor(getContext(), R.color.white) : ContextCompat.getColor(getContext(), R.color.grey), PorterDuff.Mode.SRC_IN);
        thermo_one_hour_bg.setBackgroundResource(enabled ? R.drawable.shutter_round : R.drawable.thermo_round_disabled);
    }

    @Override
    public void onDialogItemSelected(int anchorViewId, String tag) {
        if(!TextUtils.isEmpty(tag)) {
            String[] values = tag.split(",");
            if (values != null && values.length > 0) {
                if (anchorViewId == R.id.thermo_config) {
                    int index = Integer.parseInt(values[0]);
                    String mode = mThermoConfigs[index];
                    if (!mThermostatConfig.equalsIgnoreCase(mode)) {
                        for (DeviceController controller : getControllers()) {
                            controller.write("thermostat_config", mThermoConfigs[index]);
                        }
                        progress_bar_config.setVisibility(View.VISIBLE);
                    }
                } else if (anchorViewId == R.id.thermo_mode) {
                    int index = Integer.parseInt(values[0]);
                    String mode = mThermoModes[index];
                    if (!mThermostatMode.equalsIgnoreCase(mode)) {
                        for (DeviceController controller : getControllers()) {
                            controller.write("thermostat_mode", mThermoModes[index]);
                        }
                        progress_bar_mode.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    @Override
    public void onMtuChanged(int mtu, int status) {

    }

}
