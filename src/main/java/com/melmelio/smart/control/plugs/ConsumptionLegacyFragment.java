/*
 * Shows a smart plug's power use: an instant reading on a log-scaled seek bar, a day/week/month
 * plot and an on/off button. Values arrive asynchronously through onRead from each
 * DeviceController returned by getControllers. The fragment then sums the cached values of all
 * controllers, so several plugs show as one total. The instant reading is polled: each update
 * reposts a runnable that reads power_consumption again after five seconds, and destroying the
 * view cancels it. Views are looked up in onViewCreated and must exist before onActivityCreated
 * configures them and issues the first reads.
 */
package com.melmelio.smart.control.plugs;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.melmelio.core.DeviceController;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ConsumptionLegacyFragment extends DeviceControlFragment implements ActionBar.OnNavigationListener,
        TabLayout.OnTabSelectedListener, View.OnClickListener {

    /**
     * Polling interval in milliseconds between instant consumption reads.
     */
    private static final int DELAY = 5000;
    private static SimpleDateFormat sHourFormat = new SimpleDateFormat("HH'h'", Locale.getDefault());
    private static SimpleDateFormat sMonthFormat = new SimpleDateFormat("dd'/'MM", Locale.getDefault());
    /**
     * Handler on the creating thread's looper; mRunnable is posted here and removed in
     * onDestroyView so no poll runs after the view is gone.
     */
    private final Handler mHandler = new Handler();
    /**
     * Polling step: requests a fresh instant reading and reschedules itself. When the reading
     * arrives, updateSeekBar removes this pending post and posts it anew, so one poll stays
     * queued.
     */
    private final Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            read("power_consumption");
            mHandler.postDelayed(this, DELAY);
        }
    };
    private TabLayout mTabs;
    private TextView mTotalConsumptionLabel;
    private TextView mInstantConsumptionLabel;
    private SeekBar mInstantConsumptionBar;
    private XYPlot mPlot;
    /**
     * Series currently on the plot, kept so the next updateGraph can remove it before adding its
     * replacement.
     */
    private XYSeries mSeries;
    /**
     * Line style loaded once from the plot XML and reused for every series.
     */
    private LineAndPointFormatter mSeriesFormat;
    private FloatingActionButton mPowerState;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_consumption_legacy, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTabs = view.findViewById(android.R.id.tabs);
        mTotalConsumptionLabel = view.findViewById(R.id.total_consumption_label);
        mInstantConsumptionLabel = view.findViewById(R.id.instant_consumption_label);
        mInstantConsumptionBar = view.findViewById(R.id.instant_consumption_bar);
        mPlot = view.findViewById(R.id.plot);
        mPowerState = view.findViewById(R.id.power_state);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Consuming every touch event makes the bar display-only; the user cannot drag it, and
        // only updateSeekBar moves it.
        mInstantConsumptionBar.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Zero placeholders until the first readings arrive.
        mTotalConsumptionLabel.setText(getString(R.string.format_consumption_24h, getString(R.string.format_wh, format(0))));
        mInstantConsumptionLabel.setText(getString(R.string.format_consumption, format(0)));

        mPlot.setRangeLabel(getString(R.string.watts));
        mSeriesFormat = new LineAndPointFormatter();
        mSeriesFormat.setPointLabelFormatter(new PointLabelFormatter());
        mSeriesFormat.configure(getActivity(), R.xml.plot);
        // Tab order fixes the positions used elsewhere: 0 is day (hourly data), 1 is week and 2 is
        // month (both daily data). The day tab is selected before the listener is set, so no
        // redraw happens here; the graph first appears from onRead.
        mTabs.addTab(mTabs.newTab().setText(R.string.day), true);
        mTabs.addTab(mTabs.newTab().setText(R.string.week), false);
        mTabs.addTab(mTabs.newTab().setText(R.string.month), false);
        mTabs.setOnTabSelectedListener(this);

        mPowerState.setOnClickListener(this);

        // En attendant qu'un device se connecte
        for (DeviceController controller : getControllers()) {

            // Only connected controllers can answer; the others get the same four reads from
            // onConnected once they connect.
            if (controller.isConnected()) {
                controller.read("power_state");
                controller.read("power_consumption");
                controller.read("power_consumption_hourly");
                controller.read("power_consumption_daily");
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mHandler.removeCallbacks(mRunnable);
    }

    @Override
    public void onMtuChanged(int mtu, int status) {

    }

    @Override
    public void onConnected(DeviceController controller) {
        super.onConnected(controller);

        // Each read answers asynchronously through onRead, which routes the key to the matching
        // view update.
        controller.read("power_state");
        controller.read("power_consumption");
        controller.read("power_consumption_hourly");
        controller.read("power_consumption_daily");
    }

    @Override
    public void onRead(DeviceController controller, String key, Object... values) {
        super.onRead(controller, key, values);

        if ("power_state".equals(key)) {
            // The device reports power state as an Integer in values[0].
            setLevel((int) values[0]);
        } else if ("power_consumption".equals(key)) {
            // The reading is not taken from values; updateSeekBar re-sums the cached value of
            // every controller.
            updateSeekBar();
        } else if ("power_consumption_hourly".equals(key)) {
            // Hourly and daily data both redraw the selected tab, even when it shows the other
            // data set, because the redraw reads the cached values again.
            updateGraph(mTabs.getSelectedTabPosition());
        } else if ("power_consumption_daily".equals(key)) {
            updateGraph(mTabs.getSelectedTabPosition());
        }
    }

    @Override
    public boolean onNavigationItemSelected(int position, long id) {
        // The navigation position is ignored; the graph always follows the selected tab.
        updateGraph(mTabs.getSelectedTabPosition());
        return true;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        updateGraph(mTabs.getSelectedTabPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // Redraws for the tab now selected, not the one being left.
        updateGraph(mTabs.getSelectedTabPosition());
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        updateGraph(mTabs.getSelectedTabPosition());
    }

    @Override
    public void onClick(View view) {
        int level;

        // The button drawable's level holds the on/off state: any level above zero counts as on,
        // so a click turns it off, otherwise on.
        if (mPowerState.getDrawable().getLevel() > 0) {
            level = 0;
        } else {
            level = 1;
        }

        // The icon changes at once, before any device answers; every controller is then sent the
        // same state.
        setLevel(level);

        for (DeviceController controller : getControllers()) {
            controller.write("power_state", level);
        }
    }


    /**
     * Any level other than 1 shows the off state.
     */
    private void setLevel(int level) {

        if (level == 1) {
            mPowerState.getDrawable().setLevel(1);
        } else {
            mPowerState.getDrawable().setLevel(0);
        }
    }

    /**
     * Asks every controller for the key; results come back through onRead.
     */
    private void read(String key) {

        for (DeviceController controller : getControllers()) {
            controller.read(key);
        }
    }

    private void updateSeekBar() {
        // Cancels the pending poll so that each update leaves a single poll queued after it.
        mHandler.removeCallbacks(mRunnable);
        double watts = 0.0;

        for (DeviceController controller : getControllers()) {
            Object[] values = controller.getValues("power_consumption");

            if (values != null) {
                // Each controller's cached reading is an Integer in values[0], summed as watts;
                // controllers without a cached reading add nothing.
                watts += (int) values[0];
            }
        }

        double kiloWatts = watts / 1000;

        // One is added because getProgress's log scale starts at 1: 0 W gives log(1) = 0 and
        // progress 1, 1000 W gives 1 + 1 = 2 and progress 335.
        mInstantConsumptionBar.setProgress(getProgress(1 + kiloWatts));
        mInstantConsumptionLabel.setText(getString(R.string.format_consumption, format(kiloWatts)));

        mHandler.postDelayed(mRunnable, DELAY);
    }

    /**
     * Redraws the plot for tab position 0 (day), 1 (week) or 2 (month) from the summed cached
     * data, and does nothing when no controller has data for that tab.
     */
    private void updateGraph(int position) {
        List<Integer> totalConsumptions = getTotalConsumptions(position);

        if (totalConsumptions != null) {
            updateDomain(position, totalConsumptions.size());
            double totalConsumption = 0.0;
            double maxConsumption = 0.0;
            // Day points are plotted as stored; week and month points are divided by 24 with
            // integer division.
            int multiplier = (position == 0) ? 1 : 24;

            for (int index = 0; index < totalConsumptions.size(); index++) {
                // Removing and re-inserting at the same index replaces the element in place. The
                // label total adds the undivided value: a daily entry of 2400 adds 2400 to the
                // total but plots as 100, and 50 plots as 2.
                int consumption = totalConsumptions.remove(index);

                totalConsumption += consumption;
                consumption = consumption / multiplier;
                totalConsumptions.add(index, consumption);
                maxConsumption = Math.max(maxConsumption, consumption);
            }

            double ceil = 100;

            // Fixed y-axis ceiling from the largest plotted point: below 10 gives 10, below 100
            // gives 100, below 1000 gives 1000, else 4000.
            if (maxConsumption < 10) {
                ceil = 10;
            } else if (maxConsumption < 100) {
                ceil = 100;
            } else if (maxConsumption < 1000) {
                ceil = 1000;
            } else {
                ceil = 4000;
            }

            mPlot.setRangeBoundaries(0, BoundaryMode.FIXED, ceil, BoundaryMode.FIXED);
            // Five y-axis steps, e.g. ceiling 100 gives gridlines every 20.
            mPlot.setRangeStep(StepMode.INCREMENT_BY_VAL, ceil / 5);

            if (mSeries != null) {
                mPlot.removeSeries(mSeries);
            }

            // Y values only: each point's x is its index in the list.
            mSeries = new SimpleXYSeries(totalConsumptions, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, null);

            mPlot.addSeries((SimpleXYSeries) mSeries, mSeriesFormat);
            mPlot.redraw();

            String totalConsumptionText;

            // Above 1000 the total is shown with the kWh string, so 1500 becomes 1.5 and 800 stays
            // 800.0 with the Wh string.
            if (totalConsumption > 1000) {
                totalConsumptionText = getString(R.string.format_kwh, format(totalConsumption / 1000));
            } else {
                totalConsumptionText = getString(R.string.format_wh, format(totalConsumption));
            }

            // The label text follows the tab; positions other than 0 to 2 leave the label
            // unchanged.
            if (position == 0) {
                mTotalConsumptionLabel.setText(getString(R.string.format_consumption_24h, totalConsumptionText));
            } else if (position == 1) {
                mTotalConsumptionLabel.setText(getString(R.string.format_consumption_7d, totalConsumptionText));
            } else if (position == 2) {
                mTotalConsumptionLabel.setText(getString(R.string.format_consumption_30d, totalConsumptionText));
            }
        }
    }

    /**
     * Sets the x-axis label and tick spacing: every 3 for day, every 1 for week, every 5 for month
     * and for any other position.
     */
    private void updateDomain(int position, int size) {

        if (position == 0) {
            mPlot.setDomainLabel(getString(R.string.hour));
            mPlot.setDomainStep(StepMode.INCREMENT_BY_VAL, 3);
        } else if (position == 1) {
            mPlot.setDomainLabel(getString(R.string.day_of_week));
            mPlot.setDomainStep(StepMode.INCREMENT_BY_VAL, 1);
        } else {
            mPlot.setDomainLabel(getString(R.string.day_of_month));
            mPlot.setDomainStep(StepMode.INCREMENT_BY_VAL, 5);
        }
    }

    /**
     * Returns the element-wise sum of one data series across all controllers, or null when none
     * holds it. Day reads the hourly key; week and month read the daily key, and week keeps only
     * the last seven entries.
     */
    private List<Integer> getTotalConsumptions(int position) {
        String key = "power_consumption_daily";
        boolean sublist = false;

        if (position == 0) {
            key = "power_consumption_hourly";
        } else if (position == 1) {
            sublist = true;
        }

        List<Integer> total = null;

        for (DeviceController controller : getControllers()) {
            Object[] values = controller.getValues(key);

            if (values != null) {
                // DeviceController.cast supplies the list; a null result skips this controller.
                List<Integer> consumptions = DeviceController.cast(values[0]);

                if (consumptions != null) {

                    if (sublist) {
                        // Keeps the last seven entries; a list shorter than seven makes subList
                        // throw.
                        consumptions = consumptions.subList(consumptions.size() - 7, consumptions.size());
                    }

                    if (total == null) {
                        // The first list is copied so later set calls, and updateGraph's in-place
                        // edits, change only this new list, not the controller's data or the
                        // sublist view.
                        total = new ArrayList<>(consumptions);
                    } else {

                        for (int index = 0; index < consumptions.size(); index++) {
                            // Later controllers add into matching positions, so entry i sums entry
                            // i of every controller.
                            total.set(index, total.get(index) + consumptions.get(index));
                        }
                    }
                }
            }
        }

        return total;
    }

    /**
     * Formats with exactly one decimal digit in the default locale, e.g. 2 as 2.0 and 0.345 as
     * 0.3; the decimal separator follows the locale.
     */
    private static String format(double value) {
        NumberFormat format = NumberFormat.getInstance();

        format.setMinimumFractionDigits(1);
        format.setMaximumFractionDigits(1);

        return format.format(value);
    }

    /**
     * Maps values from 1 to 4000 logarithmically onto 1 to 4000: ln(value) divided by
     * ln(4000)/3999, plus 1. So 1 gives 1, 2 gives 335 and 4000 gives about 4000; below 1 the
     * result shrinks but is clamped at 0.
     */
    private static int getProgress(double consumption) {
        double y1 = Math.log(1.0);
        double y2 = Math.log(4000);
        double delta = (y2 - y1) / (4000.0 - 1.0);

        return Math.max(0, (int) (1 + ((Math.log(consumption) - y1) / delta)));
    }
}
