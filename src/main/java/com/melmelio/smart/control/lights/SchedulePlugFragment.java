/*
 * Shows the schedule screen for a plug device as a list whose rows are a timer, a presence
 * simulator and one row holding the set of mesh schedules. On activity creation it picks a
 * reference controller, fills the list with placeholder rows and, if that controller is connected,
 * asks it to read the three keys. onRead then swaps each placeholder by row index or adds the
 * schedule to the mesh set. While resumed, a local broadcast about the reference device makes it
 * choose the controller again and re-read. Clicks open the timer or presence dialog on the
 * reference controller, while toggles are written to every controller.
 */
package com.melmelio.smart.control.lights;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceController;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.Item;
import com.melmelio.core.model.MeshScheduleSet;
import com.melmelio.core.model.schedules.PlugSchedule;
import com.melmelio.core.model.schedules.PresenceSimulator;
import com.melmelio.core.model.schedules.Schedule;
import com.melmelio.core.model.schedules.ScheduleTimer;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlApplication;
import com.melmelio.smart.control.adapters.SchedulesPlugAdapter;
import com.melmelio.smart.control.adapters.SchedulesPlugMeshAdapter;
import com.melmelio.smart.control.common.Log;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Acts as the list adapter's click and toggle listener and as the callback for the schedule and
 * timer dialogs, so all edits come back through this class.
 */
public class SchedulePlugFragment extends DeviceControlFragment implements SchedulesPlugAdapter.OnScheduleClickListener,
        ScheduleDialogFragment.OnScheduleChangeListener,
        TimerDialogFragment.OnTimerChangeListener {
    @BindView(R.id.apply_to_group_text)
    TextView apply_to_group_text;

    SchedulesPlugAdapter mAdapter;
    private TextView mEmptyView;
    private RecyclerView mRecyclerView;
    CalendarDialogFragment calendarDialogFragment;
    SchedulesPlugMeshAdapter meshScheduleAdapter;
    /**
     * Schedule slot count handed to the calendar dialog: 7 by default, 6 when the device has
     * actuator_time, 0 when it has plug_add_schedule (applied last, so it wins when both are
     * present); 0 also makes the broadcast receiver empty the mesh adapter and set.
     */
    private int mPlugScheduleCount = 7;
    /**
     * The one list row that gathers mesh schedules by their index as they are read; the same
     * instance stays in the adapter, so onRead only has to refresh the list after changing it.
     */
    MeshScheduleSet meshScheduleSet = new MeshScheduleSet();
    /**
     * Controller used for reads, the empty-view check and the dialogs, chosen by
     * getReferenceController in onActivityCreated and again on each matching broadcast.
     */
    DeviceController referenceController;

    public static int LAYOUT_ID = R.layout.fragment_schedules;

    /**
     * Static and rewritten in onViewCreated, so the value is shared by every instance of this
     * fragment; mPresenceSimulatorRowIndex keeps this instance's copy taken right after it is set.
     */
    public static int PRESENCE_SIMULATOR_ROW_INDEX = 1;
    public static int PROGRAM_ROW_INDEX = 2;
    /**
     * The timer row is always first, and exists only when actuator_time is supported.
     */
    public static int TIMER_ROW_INDEX = 0;
    private int mPresenceSimulatorRowIndex = 1;

    private boolean mReadSchedules;
    private boolean mReadActuatorTimer;
    private boolean mReadPresenceSimulator;

    int SCHEDULE_COUNT_TO_READ = 7;


    private final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Device receivedDevice = intent.getParcelableExtra("DEVICE");
            // Only a broadcast about the current reference device matters; the controller is then
            // picked again, since a different one may now be connected, and all three keys are
            // requested again.
            if (receivedDevice.equals(referenceController.getDevice())) {
                referenceController = getReferenceController();
                referenceController.read("actuator_time");
                referenceController.read("presence_simulator");
                referenceController.read("plug_mesh_schedule");
                if (mPlugScheduleCount == 0) {
                    meshScheduleAdapter.clear();
                    meshScheduleSet.clear();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LAYOUT_ID, container, false);
        // Binds apply_to_group_text through SchedulePlugFragment_ViewBinding; onViewCreated reads
        // that field, so the binding has to happen here first.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        mEmptyView = (TextView) view.findViewById(R.id.empty_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        // Draws the theme's listDivider under every visible child, from the list's left to right
        // padding; e.g. a child with bottom 120, bottom margin 4 and a 2-pixel divider gets bounds
        // top 124, bottom 126. The drawable is fetched on each draw pass, and nothing is drawn
        // when the theme has none.
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {

                int padding = 0;
                TypedArray ta = getContext().obtainStyledAttributes(new int[]{android.R.attr.listDivider});
                Drawable mDivider = ta.getDrawable(0);
                ta.recycle();

                final int left = parent.getPaddingLeft() + padding;
                final int right = parent.getWidth() - parent.getPaddingRight() - padding;

                final int childCount = parent.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    final View child = parent.getChildAt(i);
                    final RecyclerView.LayoutParams params =
                            (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int top = child.getBottom() + params.bottomMargin;
                    final int bottom = top + (mDivider != null ? mDivider.getIntrinsicHeight() : 0);
                    if (mDivider != null) {
                        mDivider.setBounds(left, top, right, bottom);
                        mDivider.draw(canvas);
                    }
                }
            }
        });

        // The calendar dialog is created before mAdapter because the adapter is handed it below,
        // and the mesh adapter draws on its calendar fragment.
        calendarDialogFragment = CalendarDialogFragment.instantiate(this);
        meshScheduleAdapter = new SchedulesPlugMeshAdapter(calendarDialogFragment.getCalendarFragment());

        boolean property_actuator_time_supported = false;
        boolean property_add_schedule_supported = false;
        Item item = null;
        // Without an activity no item is fetched, so both support flags stay false and the
        // defaults apply.
        if (mActivity != null) {
            item = getItem();
        }
        if (item != null &&
                item instanceof DeviceItem &&
                ((DeviceItem) item).device.getProperties() != null &&
                ((DeviceItem) item).device.getProperties().contains("actuator_time")) {
            property_actuator_time_supported = true;
        }
        if (item != null &&
                item instanceof DeviceItem &&
                ((DeviceItem) item).device.getProperties() != null &&
                ((DeviceItem) item).device.getProperties().contains("plug_add_schedule")) {
            property_add_schedule_supported = true;
        }
        // With actuator_time the timer takes row 0 and pushes presence to 1 and the program to 2;
        // without it presence moves up to 0 and the program to 1.
        if (property_actuator_time_supported) {
            PRESENCE_SIMULATOR_ROW_INDEX = 1;
            PROGRAM_ROW_INDEX = 2;
            mPlugScheduleCount = 6;
        } else {
            PRESENCE_SIMULATOR_ROW_INDEX = 0;
            PROGRAM_ROW_INDEX = 1;
        }
        mPresenceSimulatorRowIndex = PRESENCE_SIMULATOR_ROW_INDEX;
        if (property_add_schedule_supported) {
            mPlugScheduleCount = 0;
        }

        calendarDialogFragment.setAdapter(meshScheduleAdapter, mPlugScheduleCount);

        mAdapter = new SchedulesPlugAdapter(this, getActivity());
        mAdapter.setCalendarDialogFragment(calendarDialogFragment);

        // Group items show the hint that changes apply to the whole group.
        if (getItem().isGroup()) {
            apply_to_group_text.setVisibility(View.VISIBLE);
        } else {
            apply_to_group_text.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must be set before setEmptyViewVisibility and the reads below, which both use it.
        referenceController = getReferenceController();
        setEmptyViewVisibility();

        mRecyclerView.setAdapter(mAdapter);
        mAdapter.clear();

        // Reads are requested only when connected; otherwise the rows keep their placeholders
        // unless a later broadcast triggers a read.
        if (referenceController.isConnected()) {
            onConnected(referenceController);
            referenceController.read("actuator_time");
            referenceController.read("presence_simulator");
            referenceController.read("plug_mesh_schedule");
        } else {
            Log.e(this.getClass().getName(), "onActivityCreated() Schedule not handled");
        }

        mAdapter.setLightSupported(false);
        mAdapter.setColorSupported(false);

        // Rows go in the order the index constants expect: with actuator_time the entries 1, 2 and
        // the mesh set sit at positions 0, 1, 2 (timer 0, presence 1); without it 2 and the set
        // sit at 0 and 1, matching presence index 0.
        if (referenceController.getDevice().getProperties().contains("actuator_time")) {
            mAdapter.add(1);
        }
        mAdapter.add(2);
        mAdapter.add(meshScheduleSet);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so broadcasts are handled only while the
        // fragment is resumed; the action is the SmartControlApplication class name.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiverLocal,
                new IntentFilter(SmartControlApplication.class.getName()));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiverLocal);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdapter != null) {
            // The adapter exists only after onViewCreated, hence the null check before stopping
            // its timer.
            mAdapter.cancelTimer();
        }
    }

    @Override
    public void onMtuChanged(int mtu, int status) {

    }

    @Override
    public void onConnected(DeviceController controller) {
        super.onConnected(controller);
    }


    @Override
    public void onRead(DeviceController controller, String key, Object... values) {
        super.onRead(controller, key, values);
        switch (key) {
            case "actuator_time": {
                ScheduleTimer timer = (ScheduleTimer) values[0];
                if (timer != null) {
                    mAdapter.replace(TIMER_ROW_INDEX, timer);
                }
            }
            break;
            case "plug_mesh_schedule": {
                PlugSchedule plugSchedule = (PlugSchedule) values[0];
                if (plugSchedule != null) {
                    // Each mesh schedule goes both to the calendar fragment and into the set under
                    // its own index; the whole list is refreshed because the set is one row
                    // changed in place.
                    calendarDialogFragment.getCalendarFragment().onScheduleChange(plugSchedule);
                    meshScheduleSet.addSchedule(plugSchedule.index, plugSchedule);
                    mAdapter.notifyDataSetChanged();
                }
            }
            break;
            case "presence_simulator": {
                PresenceSimulator presenceSimulator = (PresenceSimulator) values[0];
                if (presenceSimulator != null) {
                    mAdapter.replace(mPresenceSimulatorRowIndex, presenceSimulator);
                }
            }
            break;
        }
    }

    /**
     * Shows the list when the reference device supports schedules, otherwise hides it and shows
     * the update message instead.
     */
    private void setEmptyViewVisibility() {
        if (referenceController.getDevice().isScheduleSupported()) {
            mEmptyView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setText(R.string.schedules_update);
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTimerChange(ScheduleTimer timer) {
        mAdapter.replace(TIMER_ROW_INDEX, timer);
    }

    @Override
    public void onScheduleClick(Object item) {
        // Both dialogs get the reference controller to work with; other item types are ignored.
        if (item instanceof PresenceSimulator) {
            ScheduleDialogFragment instance = ScheduleDialogFragment.instantiate(ScheduleDialogFragment.SCHEDULE_TYPE.PRESENCE_SIMULATOR,
                    (PresenceSimulator) item);
            instance.setReferenceController(referenceController);
            instance.show(getChildFragmentManager(), null);
        } else if (item instanceof ScheduleTimer) {
            TimerDialogFragment instance = TimerDialogFragment.instantiate((ScheduleTimer) item);
            instance.setReferenceController(referenceController);
            instance.show(getChildFragmentManager(), null);
        }
    }

    @Override
    public void onScheduleToggle(Object item) {
        // Every controller is written, so a group gets the change on each member; the analytics
        // event is logged inside the loop, once per controller, and only when the item is enabled.
        for (DeviceController controller : getControllers()) {
            if (item instanceof PresenceSimulator) {
                controller.write("presence_simulator", item);
                if (((PresenceSimulator) item).enabled) {
                    Bundle params = new Bundle();
                    params.putString("Schedule", "PresenceSimulator");
                    FirebaseAnalytics.getInstance(SingletonApplication.INSTANCE.getApplicationContext())
                            .logEvent("PlugSchedule", params);
                }
            } else if (item instanceof ScheduleTimer) {
                controller.write("actuator_time", item);
                if (((ScheduleTimer) item).enabled) {
                    Bundle params = new Bundle();
                    params.putString("Schedule", "ShutterTimer");
                    FirebaseAnalytics.getInstance(SingletonApplication.INSTANCE.getApplicationContext())
                            .logEvent("PlugSchedule", params);
                }
            }
        }
    }

    @Override
    public void onScheduleChange(Schedule schedule) {
        // Only presence simulator changes are applied here; timer changes arrive through
        // onTimerChange.
        if (schedule instanceof PresenceSimulator) {
            mAdapter.replace(mPresenceSimulatorRowIndex, schedule);
        }
    }

    private DeviceController getReferenceController() {
        // E.g. controllers A (supports schedules, not connected), B (no support, connected), C
        // (supports schedules, connected): A is taken first, B is skipped, then C replaces A and
        // ends the loop.
        DeviceController bestController = null;
        // Prefer the first connected controller that supports schedules, else the first one that supports them
        for (DeviceController controller : getControllers()) {
            if (controller.getDevice().isScheduleSupported()) {
                if (bestController == null) {
                    bestController = controller;
                }
                if (controller.isConnected()) {
                    bestController = controller;
                    break;
                }
            }
        }

        if (bestController == null) {
            // Fall back to the first controller, or to the bluefi bridge controller when there is none
            if (getControllers().size() > 0) {
                bestController = getControllers().get(0);
            } else {
                bestController = mActivity.getBluefiBridgeDeviceController();
            }
        }
        return bestController;
    }
}
