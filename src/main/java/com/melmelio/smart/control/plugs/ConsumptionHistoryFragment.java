/*
 * Shows a plug's energy history as bar charts for the last 24 hours, last week and last month, and
 * can show each value as a cost using a per-kWh price kept in shared preferences. Device reads are
 * requested at setup, on connect and on tab change. onRead writes the results into three backing
 * float lists: hourly, week and month. The update*Serie methods turn those lists into plotted
 * values, totals and maxima, and updatePlot then rebuilds the chart for the selected tab. For
 * bucketed reads, a self-reposting runnable asks for the read again every 5 seconds until onRead
 * or onDestroyView removes it.
 */
package com.melmelio.smart.control.plugs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.androidplot.ui.Anchor;
import com.androidplot.ui.HorizontalPositioning;
import com.androidplot.ui.VerticalPositioning;
import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PanZoom;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.PointLabeler;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.melmelio.core.DeviceController;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.util.AccountUtils;
import com.melmelio.core.util.DateUtils;
import com.melmelio.core.util.MathUtils;
import com.melmelio.smart.control.Constants;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.util.GraphUtils;
import com.melmelio.smart.control.widget.CustomViewPager;
import com.google.android.material.tabs.TabLayout;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Registers itself as the tab listener, as the plot's touch listener and as the click listener of
 * the energy and cost toggles. The navigation callback only returns true.
 */
public class ConsumptionHistoryFragment extends DeviceControlFragment implements
        ActionBar.OnNavigationListener, TabLayout.OnTabSelectedListener,
        View.OnTouchListener,
        View.OnClickListener {

    /**
     * Runs the delayed bucket checks. onDestroyView removes its pending callbacks.
     */
    private final Handler mHandler = new Handler();

    public static int LAYOUT_ID = R.layout.fragment_consumption_history;
    /**
     * Headroom above the tallest bar. A maximum of 200 gives a Y limit of 220.
     */
    private static final float MARGIN_ABOVE_MAX = 1.1f;

    private TabLayout mTabs;
    private LinearLayout mRoot;
    private XYPlot mPlot;

    @BindView(R.id.total_consumption_label)
    TextView mTotalConsumptionLabel;

    @BindView(R.id.average_kwh_cost_label)
    TextView averageKWHCostLabel;

    private LineAndPointFormatter mSeriesFormat;

    CustomViewPager viewPager;
    PanZoom panZoom;

    /**
     * Hourly points, index 23 being the most recent hour.
     */
    public static int HOURLY_DATA_SERIE_POINT_COUNT = 24;
    /**
     * The week list holds 10 days, and updatePlot shows only indexes 3 to 9.
     */
    public static int DAILY_DATA_SERIE_POINT_COUNT_WEEK_VIEW = 10;
    public static int DAILY_DATA_SERIE_POINT_COUNT_MONTH_VIEW = 30;
    /**
     * Each bucket carries an index followed by BUCKET_SIZE values, so value i of bucket b lands at
     * size - (4*b + i).
     */
    public static int BUCKET_SIZE = 4;
    /**
     * 6 buckets of 4 values cover the 24 hourly points; onRead compares this with the number of
     * distinct bucket indexes received.
     */
    public static int BUCKET_COUNT_FOR_HOURLY_DATA = 6;
    // number of buckets expected for daily data
    public static int BUCKET_COUNT_FOR_DAILY_DATA = 8;

    /**
     * Delay before a bucket check re-requests a read, and the interval between later re-requests.
     */
    private static final int MAX_DURATION_TO_RECEIVE_ALL_BUCKETS = 5000; // milliseconds
    /**
     * Reposts itself after each read, so the hourly read repeats every 5 s. It stops only when
     * removed: by a legacy hourly read, by the sixth distinct mesh bucket, or by onDestroyView.
     */
    private final Runnable runnableCheckHourlyHistory = new Runnable() {
        @Override
        public void run() {
            read("power_consumption_hourly");
            mHandler.postDelayed(this, MAX_DURATION_TO_RECEIVE_ALL_BUCKETS);
        }
    };
    // maps to detect if an hourly history bucket is not received
    HashMap hourlyDataBucketByIndex = new HashMap();
    /**
     * Same repeating pattern for daily data. It is removed by a legacy daily read, by the eighth
     * distinct daily bucket, or by onDestroyView.
     */
    private final Runnable runnableCheckDailyHistory = new Runnable() {
        @Override
        public void run() {
            read("power_consumption_daily");
            mHandler.postDelayed(this, MAX_DURATION_TO_RECEIVE_ALL_BUCKETS);
        }
    };
    /**
     * Keyed by bucket index, so a repeated bucket overwrites its entry and the size counts only
     * distinct buckets.
     */
    HashMap dailyDataBucketByIndex = new HashMap();

    /**
     * Backing values for the day view. updateHourlyData reads them and writes the shown (possibly
     * cost-converted) values into hourlySerie with setY.
     */
    LinkedList<Float> consumptionHourlyData = GraphUtils.getSizedList(HOURLY_DATA_SERIE_POINT_COUNT);
    /**
     * The series title is the legend text, switched between "Wh" and the currency symbol in
     * onClick.
     */
    SimpleXYSeries hourlySerie = new SimpleXYSeries(consumptionHourlyData, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "Wh");

    LinkedList<Float> dailyDataWeekView = GraphUtils.getSizedList(DAILY_DATA_SERIE_POINT_COUNT_WEEK_VIEW);
    /**
     * Week series with 10 slots, fed from dailyDataWeekView by updateWeekViewDataSerie.
     */
    SimpleXYSeries dailySerie = new SimpleXYSeries(dailyDataWeekView, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "Wh");
    LinkedList<Float> dailyDataMonthView = GraphUtils.getSizedList(DAILY_DATA_SERIE_POINT_COUNT_MONTH_VIEW);
    /**
     * Month series with 30 slots, index 29 being today.
     */
    SimpleXYSeries dailySerieMonthView = new SimpleXYSeries(dailyDataMonthView, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "Wh");

    /**
     * Y-axis maxima per tab. The update methods only ever raise them, and updateCurrentTab resets
     * the selected tab's maximum to 0.
     */
    private float currentDayViewDataMax;
    private float currentWeekViewDataMax;
    private float currentMonthViewDataMax;

    /**
     * Fallback price used when no price has been stored in preferences.
     */
    float defaultKWHCost;
    /**
     * Price per kWh. Values in Wh are converted to cost as v * price / 1000.
     */
    float averageKWHCost;


    /**
     * Set by any week-series update, including the mesh history path. onTabSelected checks it for
     * both the week and month tabs before asking for daily data.
     */
    boolean dailyDataLoaded;
    boolean monthViewDataLoaded;

    /**
     * Totals shown in the label. Each is in Wh or in currency, following isCostMode at the time it
     * was last computed.
     */
    float totalConsumption24h = 0;
    float totalConsumptionLastWeek = 0;
    float totalConsumptionLastMonth = 0;

    /**
     * When true, the update methods multiply each value by averageKWHCost / 1000, and the labels
     * show the currency symbol instead of Wh or kWh.
     */
    boolean isCostMode = false;

    private enum GraphType {
        LAST_24H,
        WEEK_VIEW,
        MONTH_VIEW
    }

    /**
     * Chooses which series, domain window and label updatePlot uses.
     */
    GraphType currentTabSelected = GraphType.LAST_24H;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LAYOUT_ID, container, false);
        // Binding must happen here, because onViewCreated uses the bound buttons and labels right
        // away.
        ButterKnife.bind(this, v);
        return v;
    }

    @BindView(R.id.button_energy)
    TextView buttonEnergy;

    @BindView(R.id.button_cost)
    TextView buttonCost;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRoot = (LinearLayout) view.findViewById(R.id.root_layout);

        mTabs = (TabLayout) view.findViewById(android.R.id.tabs);
        // The pager is looked up in the activity, not in this fragment's view.
        viewPager = (CustomViewPager) getActivity().findViewById(R.id.view_pager);
        viewPager.setSwipeEnabled(false);
        mPlot = (XYPlot) view.findViewById(R.id.plot);
        // Bars always start at zero. The upper limit is set per tab in updatePlot through the
        // inner limits.
        mPlot.setRangeLowerBoundary(0, BoundaryMode.FIXED);

        mPlot.getLegend().setVisible(true);
        // Pins the legend, which shows the series title, to the top-left corner.
        mPlot.getLegend().position(0, HorizontalPositioning.ABSOLUTE_FROM_LEFT,
                0, VerticalPositioning.ABSOLUTE_FROM_TOP, Anchor.LEFT_TOP);
        // Null paints hide the grid lines on both axes.
        mPlot.getGraph().setRangeGridLinePaint(null);


        mPlot.getGraph().setDomainGridLinePaint(null);

        // Touch events on the plot are handled in onTouch.
        mPlot.setOnTouchListener(this);

        XYGraphWidget.LineLabelStyle lineLabelStyle = mPlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM);

        // Bottom labels are centred under each bar and not rotated.
        lineLabelStyle.getPaint().setTextAlign(Paint.Align.CENTER);
        lineLabelStyle.setRotation(0);


        // The screen starts in energy mode, so the energy toggle starts underlined.
        buttonEnergy.setPaintFlags(buttonEnergy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        buttonEnergy.setOnClickListener(this);
        buttonCost.setOnClickListener(this);

        // preferences must be assigned before averageKWHCostPreferenceUpdated reads the price from
        // it.
        preferences = getContext().getSharedPreferences(Constants.PREF_NAME_SMARTCONTROL, Context.MODE_PRIVATE);

        // The default price depends on the device's language code.
        defaultKWHCost = GraphUtils.getDefaultKWHPrice(Locale.getDefault().getLanguage());

        // Loads the price and calls updateCurrentTab, so mPlot must already be assigned above.
        // This draws the chart once before any device data arrives.
        averageKWHCostPreferenceUpdated();

        // Tapping the price label opens a dialog to edit the price.
        averageKWHCostLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                final EditText editText = new EditText(getActivity());
                // Prefilled with the current price.
                editText.setText(String.valueOf(averageKWHCost));
                editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);


                String symbol = AccountUtils.getCurrency().getSymbol();

                builder.setTitle(getString(R.string.pop_up_average_kwh_cost, symbol));
                builder.setView(editText);

                // setRawInputType changes the keyboard type without replacing the text handling
                // set up by setInputType.
                editText.setRawInputType(InputType.TYPE_CLASS_PHONE);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newCost = editText.getText().toString();

                        // Turns a decimal comma into a dot, because Float.parseFloat reads only
                        // dots. "0,25" becomes 0.25.
                        newCost = newCost.replace(',','.');
                        float newAverageKWHCost = Float.parseFloat(newCost);

                        // Stored under ConsumptionCurrentFragment's key, so both screens read the
                        // same price.
                        preferences.edit().putFloat(ConsumptionCurrentFragment.PREF_KEY_DEFAULT_AVERAGE_KWH_COST, newAverageKWHCost).apply();

                        // Rereads the stored price, updates the label and redraws the current tab.
                        averageKWHCostPreferenceUpdated();

                    }
                });

                builder.setNegativeButton(android.R.string.cancel, null);

                // AlertDialog.getButton only returns the button after the dialog is shown, so
                // show() must come first.
                final AlertDialog dialog = builder.show();
                final Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // The watcher receives the OK button and is attached after show(), for the reason
                // above.
                editText.addTextChangedListener(new FloatTextWatcher(okButton));
                // Clearing these flags lets the dialog window take focus and input. With
                // SOFT_INPUT_STATE_ALWAYS_VISIBLE, the keyboard opens together with the dialog.
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                editText.requestFocus();

            }
        });

    }

        /**
         * Returning false leaves the touch unconsumed, so other handling of the event still runs.
         */
        @Override public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        viewPager.requestDisallowInterceptTouchEvent(false);
            return false;
    }

    /**
     * Switches between energy and cost mode. The underline and colour mark the active toggle, and
     * the series titles change the legend text.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button_energy) {
                isCostMode = false;
                buttonEnergy.setPaintFlags(buttonEnergy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                buttonEnergy.setTextColor(getResources().getColor(R.color.header));

                buttonCost.setPaintFlags(buttonEnergy.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                buttonCost.setTextColor(getResources().getColor(R.color.light_grey));




                hourlySerie.setTitle("Wh");
                dailySerie.setTitle("Wh");
                dailySerieMonthView.setTitle("Wh");

        } else if (id == R.id.button_cost) {
                isCostMode = true;
                buttonEnergy.setPaintFlags(buttonEnergy.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                buttonEnergy.setTextColor(getResources().getColor(R.color.light_grey));

                buttonCost.setPaintFlags(buttonEnergy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                buttonCost.setTextColor(getResources().getColor(R.color.header));




                String currency = AccountUtils.getCurrency().getSymbol();

                hourlySerie.setTitle(currency);
                dailySerie.setTitle(currency);
                dailySerieMonthView.setTitle(currency);

        }
        // The values shown depend on the mode, so the selected tab's totals, maxima and series are
        // recomputed from the backing lists.
        updateCurrentTab();


    }

    /**
     * Resets only the selected tab's total and maximum, because the update methods only raise
     * maxima. Without the reset, a 500 Wh peak would keep the Y axis at 550 after switching to
     * cost values of about 0.1.
     */
    private void updateCurrentTab() {
        if (currentTabSelected == GraphType.LAST_24H) {

            currentDayViewDataMax = 0;
            totalConsumption24h = 0;

            updateHourlyData();
        } else if (currentTabSelected == GraphType.WEEK_VIEW) {

            currentWeekViewDataMax = 0;
            totalConsumptionLastWeek = 0;

            updateWeekViewDataSerie();
        } else if (currentTabSelected == GraphType.MONTH_VIEW) {

            currentMonthViewDataMax = 0;
            totalConsumptionLastMonth = 0;

            updateMonthViewDataSerie();
        }

        updatePlot();
    }

    /**
     * In energy mode, 1000 Wh or more switches to kWh. For example, 1534 becomes 1.534 and format
     * shows "1.5" plus the kWh unit. Cost mode prints the number followed by the currency symbol.
     */
    private void updateTotalConsumptionLabel24h(double totalConsumption) {

        if (isCostMode) {
            String symbol = AccountUtils.getCurrency().getSymbol();


            String number = format(totalConsumption) + " " + symbol;

            String totalConsumption24hText = number;
            mTotalConsumptionLabel.setText(
                    getString(R.string.format_cost_24h, totalConsumption24hText));

        } else {

            String unit = getString(R.string.unit_wh);
            if (totalConsumption >= 1000) {
                unit = getString(R.string.unit_kwh);
                totalConsumption /= 1000;
            }

            String number = format(totalConsumption) + " " + unit;

            String totalConsumption24hText = number;
            mTotalConsumptionLabel.setText(
                    getString(R.string.format_consumption_24h, totalConsumption24hText));
        }
    }

    /**
     * Same rules as the 24-hour label, using the 7-day format strings.
     */
    private void updateTotalConsumptionLabelLastWeek(double totalConsumption) {

        if (isCostMode) {
            String symbol = AccountUtils.getCurrency().getSymbol();


            String number = format(totalConsumption) + " " + symbol;

            String totalConsumption7dText = number;
            mTotalConsumptionLabel.setText(
                    getString(R.string.format_cost_7d, totalConsumption7dText));
        } else {

            String unit = getString(R.string.unit_wh);
            if (totalConsumption >= 1000) {
                unit = getString(R.string.unit_kwh);
                totalConsumption /= 1000;
            }

            String number = format(totalConsumption) + " " + unit;

            String totalConsumption7dText = number;
            mTotalConsumptionLabel.setText(
                    getString(R.string.format_consumption_7d, totalConsumption7dText));
        }
    }

    /**
     * Same rules again, using the 30-day format strings.
     */
    private void updateTotalConsumptionLabelLastMonth(double totalConsumption) {

        if (isCostMode) {
        String symbol = AccountUtils.getCurrency().getSymbol();


            String number = format(totalConsumption) + " " + symbol;

        String totalConsumption30dText = number;
        mTotalConsumptionLabel.setText(
                getString(R.string.format_cost_30d, totalConsumption30dText));
        } else {

            String unit = getString(R.string.unit_wh);
            if (totalConsumption >= 1000) {
                unit = getString(R.string.unit_kwh);
                totalConsumption /= 1000;
            }

            String number = format(totalConsumption) + " " + unit;

        String totalConsumption30dText = number;
        mTotalConsumptionLabel.setText(
                getString(R.string.format_consumption_30d, totalConsumption30dText));
    }

    }

    /**
     * Casts the root's layout params to FrameLayout.LayoutParams, so the root's parent must be a
     * FrameLayout. Both orientations set the landscape margin on the left and right, and zero at
     * the top and bottom.
     */
    private void setMargins(Configuration config) {
        if (mRoot instanceof LinearLayout) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mRoot
                    .getLayoutParams();
            int marginLandscape = (int) getResources()
                    .getDimension(R.dimen.margins_landscape);

            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                layoutParams.setMargins(marginLandscape, 0, marginLandscape, 0);
            } else {
                layoutParams.setMargins(marginLandscape, 0, marginLandscape, 0);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Setup layout margins depending if it's landscape or portrait
        setMargins(newConfig);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setMargins(getResources().getConfiguration());

        // The label shows a zero total until data arrives.
        updateTotalConsumptionLabel24h(0);

        mPlot.setRangeLabel("");

        mSeriesFormat = new LineAndPointFormatter(Color.RED, null, null, null);
        mSeriesFormat.setPointLabelFormatter(new PointLabelFormatter());
        mSeriesFormat.configure(getActivity(),
                R.xml.plot);

        // Each tab is tagged with its GraphType. onTabSelected compares the tags with ==, which
        // works because enum constants are single instances.
        TabLayout.Tab dayTab = mTabs.newTab();
        dayTab.setTag(GraphType.LAST_24H);
        dayTab.setText(R.string.day);
        TabLayout.Tab weekTab = mTabs.newTab();
        weekTab.setTag(GraphType.WEEK_VIEW);
        weekTab.setText(R.string.week);
        TabLayout.Tab monthTab = mTabs.newTab();
        monthTab.setTag(GraphType.MONTH_VIEW);
        monthTab.setText(R.string.month);
        // The day tab is added already selected. The listener is set only after all three tabs are
        // added, so that first selection does not call onTabSelected.
        mTabs.addTab(dayTab, true);
        mTabs.addTab(weekTab, false);
        mTabs.addTab(monthTab, false);

        mTabs.setOnTabSelectedListener(this);



        // Each connected controller is asked for the mesh history and then for hourly buckets. A
        // controller that is not connected but is a BluefiController with Wi-Fi gets only the
        // history read.
        for (DeviceController controller : getControllers()) {
            if (controller.isConnected()) {
                controller.read("power_consumption_history_mesh");

                // Posted before the read, so missing buckets are requested again after 5 s.
                mHandler.postDelayed(runnableCheckHourlyHistory, MAX_DURATION_TO_RECEIVE_ALL_BUCKETS);

                controller.read("power_consumption_hourly");

                totalConsumption24h = 0;
                totalConsumptionLastWeek = 0;

            } else if (controller instanceof BluefiController) {
                if (((BluefiController) controller).isWifiConnected()) {
                    controller.read("power_consumption_history_mesh");
                }
            }
        }
        // Draws the chart with whatever data the lists already hold.
        updatePlot();
    }

    /**
     * Rebuilds the chart from scratch on every call. It clears the series, then picks the tab's
     * series, domain window, outer pan limits, Y maximum, title and total label, reattaches
     * panning and redraws.
     */
    private void updatePlot() {
        mPlot.clear();
        // add a new series with formatter to the XYPlot:

        BarFormatter barFormatter = new BarFormatter(Color.WHITE, Color.WHITE  );
        // Bar values are drawn in white using consumptionBarLabeler.
        barFormatter.setPointLabelFormatter(new PointLabelFormatter(Color.WHITE));
        barFormatter.setPointLabeler(consumptionBarLabeler);

        String titleDateRange = null;


        Date todayDate = new Date();
        Calendar today = GregorianCalendar.getInstance();
        today.setTime(todayDate);

        NumberFormat customNumberFormat = null;

        double totalMax = 0;

        switch (currentTabSelected) {
            case LAST_24H:
                // The current hour lets DayViewDomainFormat turn bar indexes into clock hours.
                int hour_of_day = today.get(Calendar.HOUR_OF_DAY);

                customNumberFormat = new DayViewDomainFormat(hour_of_day);

                mPlot.setDomainStep(StepMode.INCREMENT_BY_VAL, 1);

                mPlot.addSeries(hourlySerie, barFormatter);

                // Values in XY series go from the oldest consumption to the most recent,
                // i.e. the current hour, which is therefore on the right of the graph.

                // display the last 7 hours.
                mPlot.setDomainBoundaries(16.5, 23.5, BoundaryMode.FIXED);

                // Panning is limited to the 24 bars, -0.5 to 23.5, while the fixed window 16.5 to
                // 23.5 shows indexes 17 to 23.
                mPlot.getOuterLimits().set(-0.5,23.5,0,null);

                totalMax = currentDayViewDataMax;
                // The title runs from the day before (DateUtils.getDayBefore) to the current time.
                titleDateRange = "" + DateUtils.getDayMonthHourOnlyLabel(DateUtils.getDayBefore(todayDate)) + " " + getString(R.string.to) + " " + DateUtils.getDayMonthHourOnlyLabel(todayDate);


                updateTotalConsumptionLabel24h(totalConsumption24h);

                break;
            case WEEK_VIEW:
                customNumberFormat = new WeekViewDomainFormat(today);

                mPlot.setDomainStep(StepMode.INCREMENT_BY_VAL, 1);

                mPlot.addSeries(dailySerie, barFormatter);
                // Index 9 is today. The window 2.5 to 9.5 shows indexes 3 to 9, and the outer
                // limits match it, so the week view does not pan further back.
                float currentIndexForCurrentDay = (DAILY_DATA_SERIE_POINT_COUNT_WEEK_VIEW -  1);

                // display the last 7 days.
                mPlot.setDomainBoundaries(currentIndexForCurrentDay - 6.5f ,currentIndexForCurrentDay + 0.5f, BoundaryMode.FIXED);


                // Sets the outer limits to the same 2.5 to 9.5 span as the visible window.
                mPlot.getOuterLimits().set(2.5, 9.5,0,null);

                totalMax = currentWeekViewDataMax;
                titleDateRange = "" + DateUtils.getDayMonthLabel(DateUtils.getDateFrom(todayDate, -7)) + " " + getString(R.string.to) + " " + DateUtils.getDayMonthLabel(todayDate);

                updateTotalConsumptionLabelLastWeek(totalConsumptionLastWeek);
                break;
            case MONTH_VIEW:
                customNumberFormat = new MonthViewDomainFormat(today);

                mPlot.setDomainStep(StepMode.INCREMENT_BY_VAL, 1);

                mPlot.addSeries(dailySerieMonthView, barFormatter);
                // Index 29 is today. The window 22.5 to 29.5 shows indexes 23 to 29, and the outer
                // limits -0.5 to 29.5 allow panning back through all 30 days.
                float currentIndexForCurrentDayMonthView = (DAILY_DATA_SERIE_POINT_COUNT_MONTH_VIEW -  1);

                // display the last 7 days, the rest is reachable by panning.
                mPlot.setDomainBoundaries(currentIndexForCurrentDayMonthView - 6.5f ,currentIndexForCurrentDayMonthView + 0.5f, BoundaryMode.FIXED);


                mPlot.getOuterLimits().set(-0.5, 29.5,0,null);

                totalMax = currentMonthViewDataMax;

                // The title starts 30 days before today (DateUtils.getDateFrom with -30).
                titleDateRange = "" + DateUtils.getDayMonthLabel(DateUtils.getDateFrom(todayDate, -30)) + " " + getString(R.string.to) + " " +
                        DateUtils.getDayMonthLabel(todayDate);

                updateTotalConsumptionLabelLastMonth(totalConsumptionLastMonth);
                break;
        }





        // The Y maximum is the tab's peak times 1.1, but at least 1, so an empty chart still has a
        // range. A peak of 0 gives 1, and a peak of 40 gives 44.
        mPlot.getInnerLimits().setMaxY(Math.max(1, totalMax * MARGIN_ABOVE_MAX));

        BarRenderer renderer = mPlot.getRenderer(BarRenderer.class);
        // A fixed 60-unit gap separates bar groups.
        renderer.setBarGroupWidth(BarRenderer.BarGroupWidthMode.FIXED_GAP, 60);

        mPlot.setUserDomainOrigin(0);
        mPlot.setUserRangeOrigin(0);

        // Panning is reattached on every rebuild: horizontal only, with zoom disabled.
        panZoom = PanZoom.attach(mPlot, PanZoom.Pan.HORIZONTAL,  PanZoom.Zoom.NONE,  PanZoom.ZoomLimit.MIN_TICKS);


        mPlot.setTitle(titleDateRange);
        // The date range title sits 15 from the right and 20 from the top.
        mPlot.getTitle().position(15, HorizontalPositioning.ABSOLUTE_FROM_RIGHT,
                20, VerticalPositioning.ABSOLUTE_FROM_TOP, Anchor.RIGHT_TOP);

        // Bottom labels come from the tab's domain format, chosen in the switch above.
        mPlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(customNumberFormat);


        mPlot.redraw();
    }

    /**
     * Values between 0 and 0.01 show "<0.01" rather than a rounded zero. For example, 0.004 shows
     * "<0.01". Other values are rounded to two decimals with MathUtils.round.
     */
    PointLabeler consumptionBarLabeler = new PointLabeler() {

        @Override
        public String getLabel(XYSeries series, int index) {
            float amount = series.getY(index).floatValue();

            // handle case where consumption is greater than 0 and less than 0.01
            if (amount > 0 && amount < 0.01) {
                return "<0.01";
            }
            // Otherwise, round to 2 decimals so the bar label stays short
            return String.valueOf(MathUtils.round(amount, 2));
        }
    };

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        return true;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // cancel received bucket check
        mHandler.removeCallbacks(runnableCheckHourlyHistory);
        mHandler.removeCallbacks(runnableCheckDailyHistory);
        hourlyDataBucketByIndex.clear();
        dailyDataBucketByIndex.clear();
    }

    @Override
    public void onConnected(DeviceController controller) {
        super.onConnected(controller);
        controller.read("power_state");

        controller.read("power_consumption_history_mesh");

        mHandler.postDelayed(runnableCheckHourlyHistory, MAX_DURATION_TO_RECEIVE_ALL_BUCKETS);
        controller.read("power_consumption_hourly");
    }

    @Override   public void onMtuChanged(int mtu, int status) {
    }

    /**
     * A device that lists the "power_consumption" property takes the legacy path, where the
     * controller holds whole lists. Any other device takes the mesh path, where values[0] carries
     * a bucket array or a JSON history.
     */
    @Override public void onRead(DeviceController controller, String name, Object... values) {
        super.onRead(controller, name, values);

        if (controller.getDevice().getProperties().contains("power_consumption")) {
            // Legacy API
            if ("power_consumption_hourly".equals(name)) {
                // Legacy hourly data arrives all at once, so the retry is cancelled at once.
                mHandler.removeCallbacks(runnableCheckHourlyHistory);

                // Also computes todayConsumptionLegacy. A later daily read writes that value as
                // today's bar, so today is correct only after an hourly read has happened.
                updateHourlyConsumptionsSeriesLegacy();

                updateHourlyData();
                updatePlot();

            } else if ("power_consumption_daily".equals(name)) {

                mHandler.removeCallbacks(runnableCheckDailyHistory);

                updateDailyConsumptionsSeriesLegacy();


                updateWeekViewDataSerie();

                updateMonthViewDataSerie();
                updatePlot();
            }
        } else {
            // MESH API
            if ("power_consumption_hourly".equals(name)) {


                // data[0] is the bucket index and data[1..] are its values.
                int[] data = (int[]) values[0];
                Integer bucketIndex = data[0];

                updateHourlyDataFromRawValues(data);

                updateHourlyData();
                updatePlot();

                // Stored after plotting. A repeated index overwrites its entry and does not raise
                // the count.
                hourlyDataBucketByIndex.put(bucketIndex, data);

                // expected 6 buckets
                if (hourlyDataBucketByIndex.size() == BUCKET_COUNT_FOR_HOURLY_DATA) {
                    mHandler.removeCallbacks(runnableCheckHourlyHistory);
                }

            } else if ("power_consumption_daily".equals(name)) {

                int[] data = (int[]) values[0];
                Integer bucketIndex = data[0];

                updateDailyDataFromRawValues(data);

                updateWeekViewDataSerie();
                updateMonthViewDataSerie();
                updatePlot();

                dailyDataBucketByIndex.put(bucketIndex, data);

                // Daily retries stop once 8 distinct bucket indexes have arrived.
                if (dailyDataBucketByIndex.size() == BUCKET_COUNT_FOR_DAILY_DATA) {
                    mHandler.removeCallbacks(runnableCheckDailyHistory);
                }

            } else if ("power_consumption_monthly".equals(name)) {


            } else if ("power_consumption_history_mesh".equals(name)) {
                // coarse history: one array of hourly values per day, oldest day first
                JSONArray rawValues = (JSONArray) values[0];

                // Walks the history from the newest day and the newest hour backwards, filling
                // each list from its right end. With two days of 24 values, the newest day fills
                // hourly indexes 23 to 0. The older day's hours only add to that day's total, and
                // day totals go to week indexes 9, 8, … and month indexes 29, 28, ….
                int startingHourIndex = HOURLY_DATA_SERIE_POINT_COUNT - 1;
                int startingDayIndex = DAILY_DATA_SERIE_POINT_COUNT_WEEK_VIEW - 1;
                int startingDayindexMonthview = DAILY_DATA_SERIE_POINT_COUNT_MONTH_VIEW - 1;
                int hourIndex = startingHourIndex;
                int dayIndex = startingDayIndex;
                int dayIndexMonthView = startingDayindexMonthview;

                int[] lastHours = new int[24];

                float totalDay = 0;
                for (int day = rawValues.length() - 1; day > -1; day--) {

                    try {
                        JSONArray rawHour = rawValues.getJSONArray(day);
                        for (int hourOfDay = rawHour.length() - 1; hourOfDay > -1; hourOfDay--) {
                            Integer value = rawHour.getInt(hourOfDay);

                            // Only the 24 most recent hours in the history reach
                            // consumptionHourlyData.
                            if (hourIndex > -1) {//only set the first hours
                                lastHours[hourIndex] = value;

                                // Hourly raw values are divided by 10 here, and day totals below
                                // sum the same divided values.
                                consumptionHourlyData.set(hourIndex, value / 10f);
                                hourIndex--;
                            }
                            // Day totals use the same tenths as the hourly bars. Hour values 12
                            // and 8 add 1.2 + 0.8 = 2.0.
                            totalDay += value / 10f;

                        }
                        // Days older than the tenth (week) or thirtieth (month) are not stored.
                        if (dayIndex > -1) {
                            dailyDataWeekView.set(dayIndex, totalDay);
                            dayIndex--;
                        }
                        if (dayIndexMonthView > -1) {
                            dailyDataMonthView.set(dayIndexMonthView, totalDay);
                            dayIndexMonthView--;
                        }

                        // Resets the total before the previous day is summed.
                        totalDay = 0;

                    } catch (JSONException e) {
                        // A day that cannot be read is logged, and the loop moves on to the
                        // previous day.
                        e.printStackTrace();
                    }


                }
                // Recomputes all three views and redraws, since the history feeds every list.
                updateHourlyData();

                updateWeekViewDataSerie();
                updateMonthViewDataSerie();
                updatePlot();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Maps bucket values onto hourly indexes, dividing each by 10. Bucket 0, value 1 goes to 24 -
     * 1 = 23, the newest hour. Bucket 0, value 4 goes to 20. Bucket 5, value 4 goes to 24 - 24 =
     * 0.
     */
    private void updateHourlyDataFromRawValues(int[] values) {
        Integer bucketIndex = values[0];
        for (int i = 1; i < values.length; i++) {

            float measure = values[i]/ 10f;

            int indexInSerie = (hourlySerie.size() - (BUCKET_SIZE * bucketIndex + i));

            consumptionHourlyData.set(indexInSerie, measure);

        }
    }

    /**
     * Sums and tracks the peak over all 24 entries, converting to cost when isCostMode is set.
     * Values of zero or less are written as null, so no bar is drawn. Null entries are skipped and
     * leave the series slot as it was.
     */
    private void updateHourlyData() {

        totalConsumption24h = 0;

        for (int i = 0; i < consumptionHourlyData.size(); i++) {
            Float v = consumptionHourlyData.get(i);

            if (v != null) {

                if (isCostMode) {
                    v = v * (averageKWHCost  / 1000.f);
                }
                totalConsumption24h += v;

                if (v > currentDayViewDataMax) {
                    currentDayViewDataMax = v;
                }

                if (v > 0) {
                    hourlySerie.setY(v, i);
                } else {
                    hourlySerie.setY(null, i);
                }
            }
        }
    }

    /**
     * Each raw value is doubled and written to both daily lists using the bucket formula. In the
     * week list (size 10), bucket 0, value 1 goes to 9, and bucket 2, value 1 goes to 1. Week
     * writes need an index above 0, while month writes accept 0. For example, bucket 7, value 2
     * writes to month index 0, and value 3 (index -1) is dropped.
     */
    private void updateDailyDataFromRawValues(int[] values) {
        Integer bucketIndex = values[0];
        for (int i = 1; i < values.length; i++) {

            float measure = values[i];

            measure *= 2.f ;

            int indexInWeekViewSerie = (dailySerie.size() - (BUCKET_SIZE * bucketIndex + i));
            if (indexInWeekViewSerie > 0) {
                dailyDataWeekView.set(indexInWeekViewSerie, measure);
            }

            int indexInMonthViewSerie = (dailySerieMonthView.size() - (BUCKET_SIZE * bucketIndex + i));
            if (indexInMonthViewSerie >= 0) {
                dailyDataMonthView.set(indexInMonthViewSerie, measure);
            }

        }
    }

    /**
     * Only the last 7 entries are totalled and shown: indexes 3 to 9 for a size of 10. In cost
     * mode at 0.2 per kWh, 1500 Wh becomes 0.3.
     */
    private void updateWeekViewDataSerie() {
        dailyDataLoaded = true;

        totalConsumptionLastWeek = 0;
        for (int i = Math.max(0, dailyDataWeekView.size() - 7); i < dailyDataWeekView.size(); i++) {
            Float v = dailyDataWeekView.get(i);

            if (v != null) {
                if (isCostMode) {
                    v = v * (averageKWHCost  / 1000.f);
                }
                totalConsumptionLastWeek += v;
                if (v > currentWeekViewDataMax) {
                    currentWeekViewDataMax = v;
                }

                if (v > 0) {
                    dailySerie.setY(v, i);
                } else {
                    dailySerie.setY(null, i);
                }
            }
        }
    }

    /**
     * Covers indexes 1 to 29 of the month list, with the same conversion, null handling and peak
     * tracking as the week method.
     */
    private void updateMonthViewDataSerie() {
        monthViewDataLoaded = true;

        totalConsumptionLastMonth = 0;

        for (int i = 1; i < dailyDataMonthView.size(); i++) {
            Float v = dailyDataMonthView.get(i);

            if (v != null) {
                if (isCostMode) {
                    v = v * ( averageKWHCost / 1000.0f);
                }
                totalConsumptionLastMonth += v;
                if (v > currentMonthViewDataMax) {
                    currentMonthViewDataMax = v;
                }

                if (v > 0) {
                    dailySerieMonthView.setY(v, i);
                } else {
                    dailySerieMonthView.setY(null, i);
                }
            }
        }
    }


    /**
     * Week and month share the daily data. Once dailyDataLoaded is set, switching tabs only
     * redraws. Otherwise daily data is requested from each controller with a retry, and the chart
     * is redrawn when onRead delivers it.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (tab.getTag() == GraphType.LAST_24H) {
            currentTabSelected = GraphType.LAST_24H;
            updateCurrentTab();
        } else if (tab.getTag() == GraphType.WEEK_VIEW) {
            currentTabSelected = GraphType.WEEK_VIEW;

            if (dailyDataLoaded) {
                updateCurrentTab();

            } else {
                for (DeviceController controller : getControllers()) {
                    mHandler.postDelayed(runnableCheckDailyHistory, MAX_DURATION_TO_RECEIVE_ALL_BUCKETS);
                    controller.read("power_consumption_daily");
                }
            }

        } else if (tab.getTag() == GraphType.MONTH_VIEW) {
            currentTabSelected = GraphType.MONTH_VIEW;

            if (dailyDataLoaded) {
                updateCurrentTab();
            } else {
                for (DeviceController controller : getControllers()) {
                    mHandler.postDelayed(runnableCheckDailyHistory, MAX_DURATION_TO_RECEIVE_ALL_BUCKETS);
                    controller.read("power_consumption_daily");
                }
            }
        }


    }


    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }


    /**
     * Sends the read to every controller, whatever its connection state. The retry runnables use
     * it.
     */
    private void read(String key) {
        for (DeviceController controller : getControllers()) {
            controller.read(key);
        }
    }

    /**
     * Values strictly between 0 and 0.1 get two decimals, so 0.05 prints as 0.05 rather than 0.1.
     * Anything else gets one decimal: 0.5 prints 0.5, and 0 prints 0.0, in the default locale's
     * notation.
     */
    private static String format(double d) {
        String str;
        if (d > 0 && d < 0.1) {
            str = format(d, 2);
        } else {
            str = format(d, 1);
        }
        return str;
    }

    /**
     * Uses the default-locale NumberFormat with fixed fraction digits, which also groups
     * thousands.
     */
    private static String format(double d, int fractionDigits) {
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMinimumFractionDigits(fractionDigits);
        numberFormat.setMaximumFractionDigits(fractionDigits);
        return numberFormat.format(d);
    }


    /**
     * Assigned in onViewCreated. It must be set before averageKWHCostPreferenceUpdated runs.
     */
    SharedPreferences preferences;

    /**
     * Reads the stored price, falling back to defaultKWHCost, and shows it as symbol + price + " /
     * kWh". It then redraws the current tab, because cost values depend on the price.
     */
    public void averageKWHCostPreferenceUpdated() {

        String symbol = AccountUtils.getCurrency().getSymbol();

        averageKWHCost = preferences.getFloat(ConsumptionCurrentFragment.PREF_KEY_DEFAULT_AVERAGE_KWH_COST, defaultKWHCost);

        averageKWHCostLabel.setText(symbol + averageKWHCost + " / " + getString(R.string.unit_kwh) );


        updateCurrentTab();
    }

    /**
     * Reloads the shared price when this page becomes visible to the user. A price changed under
     * the shared key on the current-consumption screen then shows here. The isVisible() check
     * skips this before the fragment is shown.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisible()) {
            if (isVisibleToUser) {
                averageKWHCostPreferenceUpdated();
            }
        }
    }

    void updateCostHistory() {

    }

    /**
     * Legacy sum of hourly values since midnight.
     */
    float todayConsumptionLegacy = 0;

    /**
     * Copies the last 23 legacy hourly values into indexes 0 to 22, without the division by 10
     * used for mesh data. With 48 values, startDate is 25, so entries 25 to 47 fill indexes 0 to
     * 22. Today's total adds entries at or after size - currentHour: at 10 h, with 48 values, that
     * is entries 38 to 47. At 0 h it adds none.
     */
    private void updateHourlyConsumptionsSeriesLegacy() {
        Calendar today = Calendar.getInstance();
        int currentHour = today.get(Calendar.HOUR_OF_DAY);
        today = Calendar.getInstance();
        currentHour = today.get(Calendar.HOUR_OF_DAY);
        todayConsumptionLegacy = 0;

        int startDateForTodayConsumption = 24 - currentHour;

        for (DeviceController controller : getControllers()) {
            Object[] values = controller.getValues("power_consumption_hourly");
            if (values != null) {
                List<Integer> consumptions = DeviceController.cast(values[0]);
                if (consumptions != null) {
                    int startDate = consumptions.size() - HOURLY_DATA_SERIE_POINT_COUNT + 1;

                    int i = 0;
                    for (int c = 0; c < consumptions.size(); c++) {

                        float v = consumptions.get(c).intValue();

                        if (c >= startDate) {
                            consumptionHourlyData.set(i, v);
                            i += 1;
                        }
                        if (c >= consumptions.size() - HOURLY_DATA_SERIE_POINT_COUNT + startDateForTodayConsumption) { //add all value from 00:00 today to now

                            todayConsumptionLegacy += v;
                        }
                    }
                }
            }
        }
    }

    /**
     * For each controller, copies the last 9 legacy daily values into week indexes 0 to 8 and the
     * last 29 into month indexes 0 to 28. It then writes todayConsumptionLegacy at the next index.
     * With 40 values, week copying starts at entry 31 and today lands at index 9. A later
     * controller overwrites an earlier one.
     */
    private void updateDailyConsumptionsSeriesLegacy() {


        for (DeviceController controller : getControllers()) {

            Object[] values = controller.getValues("power_consumption_daily");

            if (values == null) {
                continue;
            }

            List<Integer> dailyData = DeviceController.cast(values[0]);
            if (dailyData == null) {
                continue;
            }


            int startDateForWeekView = dailyData.size() - DAILY_DATA_SERIE_POINT_COUNT_WEEK_VIEW + 1;
            int startDateForMonthView = dailyData.size() - DAILY_DATA_SERIE_POINT_COUNT_MONTH_VIEW + 1;

            int j = 0;
            int k = 0;
            for (int i = 0; i < dailyData.size(); i++) {
                float v = dailyData.get(i).intValue();

                if (i >= startDateForWeekView) {
                    dailyDataWeekView.set(j, v);
                    j += 1;
                }

                if (i >= startDateForMonthView) {

                    dailyDataMonthView.set(k, v);
                    k += 1;
                }
            }

            dailyDataWeekView.set(j, todayConsumptionLegacy);
            dailyDataMonthView.set(k, todayConsumptionLegacy);
        }
    }

    /**
     * Turns a day-view bar index into a clock hour: (hour - 24 + index + 1) mod 24, made
     * non-negative. At 14 h, index 23 gives "14 h" and index 17 gives "8 h". Index 0 gives -9,
     * which becomes "15 h". The passed buffer is ignored and a new one is returned.
     */
    class DayViewDomainFormat extends NumberFormat {
        int hour_of_day;

        DayViewDomainFormat(int hour_of_day) {
            this.hour_of_day = hour_of_day;
        }


        @Override
        public StringBuffer format(double value, StringBuffer buffer, FieldPosition field) {
            int currentTime = (hour_of_day  - 24 + (int) value + 1) % 24;
            if (currentTime < 0) {
                currentTime += 24;
            }
            StringBuffer customLabel = new StringBuffer(currentTime + " h");
            return customLabel;        }

        @Override
        public StringBuffer format(long value, StringBuffer buffer, FieldPosition field) {
            throw new UnsupportedOperationException("Not yet implemented.");
        }

        @Override
        public Number parse(String text, ParsePosition parsePosition) {
            throw new UnsupportedOperationException("Not yet implemented.");
        }
    }


    /**
     * Index 9 labels today and index 3 labels six days ago: 10 - index - 1 days back. The calendar
     * is cloned so the shared today instance is never moved.
     */
    class WeekViewDomainFormat extends NumberFormat {

        Calendar today;

        WeekViewDomainFormat(Calendar today) {
            this.today = today;
        }


        @Override
        public StringBuffer format(double value, StringBuffer buffer, FieldPosition field) {
            int dayOffset = DAILY_DATA_SERIE_POINT_COUNT_WEEK_VIEW - (int) value - 1;

            Calendar clone = (Calendar) today.clone();
            clone.add(Calendar.DATE, dayOffset * -1); // minus number would decrement the days

            String label = DateUtils.getDayLabel(clone.getTime());

            StringBuffer customLabel = new StringBuffer(label);
            return customLabel;
        }

        @Override
        public StringBuffer format(long value, StringBuffer buffer, FieldPosition field) {
            throw new UnsupportedOperationException("Not yet implemented.");
        }

        @Override
        public Number parse(String text, ParsePosition parsePosition) {
            throw new UnsupportedOperationException("Not yet implemented.");
        }
    }

    /**
     * Index 29 labels today and index 0 labels 29 days back. The double and long overloads compute
     * the same day-and-month label from a clone of today.
     */
    class MonthViewDomainFormat extends NumberFormat {


        Calendar today;

        MonthViewDomainFormat(Calendar today) {
            this.today = today;
        }


        @Override
        public StringBuffer format(double value, StringBuffer buffer, FieldPosition field) {
            int dayOffset = DAILY_DATA_SERIE_POINT_COUNT_MONTH_VIEW - (int) value - 1;

            Calendar clone = (Calendar) today.clone();
            clone.add(Calendar.DATE, dayOffset * -1); // minus number would decrement the days

            String label = DateUtils.getDayMonthLabel(clone.getTime());

            StringBuffer customLabel = new StringBuffer(label);
            return customLabel;
        }

        @Override
        public StringBuffer format(long value, StringBuffer buffer, FieldPosition field) {
            int dayOffset = (DAILY_DATA_SERIE_POINT_COUNT_MONTH_VIEW - ((int) value + 1));

            Calendar clone = (Calendar) today.clone();
            clone.add(Calendar.DATE, dayOffset * -1); // minus number would decrement the days

            String label = DateUtils.getDayMonthLabel(clone.getTime());

            StringBuffer customLabel = new StringBuffer(label);
            return customLabel;
        }

        @Override
        public Number parse(String text, ParsePosition parsePosition) {
            throw new UnsupportedOperationException("Not yet implemented.");
        }
    }
}
