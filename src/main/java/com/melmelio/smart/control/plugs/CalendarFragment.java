/*
 * Shows a device's schedules in a one-column list with dividers and lets the user create, edit,
 * toggle and delete them, sending each change to the first connected device controller. A caller
 * must hand in the adapter with setAdapter before the view is created, because onViewCreated reads
 * its row count and onActivityCreated attaches it to the list. Row 0 is treated as the timer: the
 * "timer" value read on connect and every onTimerChange replace that row. Clicks open a fresh
 * schedule dialog, and onScheduleChange merges an edited schedule back by its index, replacing or
 * appending a row and updating the empty view.
 */
package com.melmelio.smart.control.plugs;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.model.schedules.PlugSchedule;
import com.melmelio.core.model.schedules.ScheduleTimer;
import com.melmelio.core.util.Hour;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.adapters.SchedulesPlugMeshAdapter;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.lights.TimerDialogFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

public class CalendarFragment extends DeviceControlFragment
        implements SchedulesPlugMeshAdapter.OnScheduleClickListener, OnSchedulerChangeListener, TimerDialogFragment.OnTimerChangeListener {
    public static int LAYOUT_ID = R.layout.fragment_calendar_plug;
    /**
     * Rebuilt on every schedule click, so each dialog opens with only the clicked schedule loaded.
     */
    SchedulePlugDialogFragment schedulePlugDialogFragment = SchedulePlugDialogFragment.instantiate();
    private RecyclerView mRecyclerView;
    private SchedulesPlugMeshAdapter mAdapter;
    private View mEmptyView;
    /**
     * Mirrors the flag last passed to the adapter's setEditing, so isAdapterEditing can answer
     * without asking the adapter.
     */
    private boolean mEditing;

    public CalendarFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(LAYOUT_ID, container, false);
        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = view.findViewById(android.R.id.list);
        mRecyclerView.setHasFixedSize(true);
        int column = 1;
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), column));

        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                // The theme's list divider is read again on every draw pass; if the theme has
                // none, the loop below draws nothing.
                TypedArray a = getContext().obtainStyledAttributes(new int[]{android.R.attr.listDivider});
                Drawable divider = a.getDrawable(0);
                a.recycle();

                final int left = parent.getPaddingLeft();
                final int right = parent.getWidth() - parent.getPaddingRight();

                final int childCount = parent.getChildCount();
                for (int i = 0; i < childCount; i += 1) {
                    final View child = parent.getChildAt(i);
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Each divider sits just under a row's bottom margin and spans the padded
                    // width: a row ending at 120 with margin 8 and a 2-pixel divider gets bounds
                    // from 128 to 130.
                    final int top = child.getBottom() + params.bottomMargin;
                    final int bottom = top + (divider != null ? divider.getIntrinsicHeight() : 0);
                    if (divider != null) {
                        divider.setBounds(left, top, right, bottom);
                        divider.draw(c);
                    }
                }
            }
        });

        mEmptyView = view.findViewById(android.R.id.empty);
        // The empty view keeps its layout visibility unless the adapter already holds rows;
        // mAdapter must already be set when this runs.
        if (mAdapter.getItemCount() > 0) {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is attached only now, after onViewCreated has found the list.
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the adapter's timer and leaving edit mode happen only when an adapter was set.
        if (mAdapter != null) {
            mAdapter.cancelTimer();
            editAdapter(false);
        }
    }

    @Override
    public void onConnected(DeviceController controller) {
        super.onConnected(controller);
        // Only the first controller is used; the timer value comes back later through onRead.
        DeviceController deviceController = getControllers().get(0);
        deviceController.read("timer");
    }

    @Override
    public void onRead(DeviceController controller, String name, Object... data) {
        super.onRead(controller, name, data);
        switch (name) {
            case "timer":
                ScheduleTimer timer = (ScheduleTimer) data[0];
                if (timer != null) {
                    // A read timer takes row 0; a null result leaves the list unchanged.
                    mAdapter.replace(0, timer);
                }
                break;
        }
    }

    public SchedulesPlugMeshAdapter getAdapter() {
        return this.mAdapter;
    }

    public static CalendarFragment instantiate() {
        Bundle args = new Bundle();
        CalendarFragment fragment = new CalendarFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setAdapter(SchedulesPlugMeshAdapter adapter, int size) {
        mAdapter = adapter;
        mAdapter.clear();

        // Fills the list with size schedules indexed 0 to size-1, each with no days and 00:00 to
        // 00:00, so every slot has a row; with size 3 the rows get indexes 0, 1 and 2.
        boolean[] daysOfWeek = new boolean[7]; // no day
        for (int i = 0; i < size; i++) {
            PlugSchedule schedule = new PlugSchedule(false, new Hour(0, 0), new Hour(0, 0), daysOfWeek, i, false, false);
            adapter.add(schedule);
        }
    }

    public void createNewEntry() {
        boolean[] daysOfWeek = new boolean[7]; // no day
        // The new entry takes the index after the highest one held, so no row's index is reused.
        // With rows 0, 1 and 3 it gets index 4. It is only added to the list when
        // onScheduleChange receives it, and it is appended because its index is at least the
        // row count.
        int newIndex = 0;
        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            // Rows that are not PlugSchedule objects are skipped when finding the next index.
            if (mAdapter.getItem(i) instanceof PlugSchedule)
                newIndex = Math.max(newIndex, ((PlugSchedule) mAdapter.getItem(i)).index + 1);
        }
        PlugSchedule schedule = new PlugSchedule(false, new Hour(0, 0), new Hour(0, 0), daysOfWeek, newIndex, false, false);
        // The blank schedule goes straight to the dialog; nothing is written to the device here.
        onScheduleClick(schedule);
    }

    public void editAdapter(boolean edit) {
        mEditing = edit;
        mAdapter.setEditing(edit);
    }

    public boolean isAdapterEditing() {
        return mEditing;
    }

    @Override
    public void onScheduleClick(Object item) {
        schedulePlugDialogFragment = null;
        schedulePlugDialogFragment = SchedulePlugDialogFragment.instantiate();
        // The cast requires the clicked item to be a PlugSchedule.
        schedulePlugDialogFragment.updateSchedule((PlugSchedule) item);
        schedulePlugDialogFragment.show(getChildFragmentManager(), null);
    }

    @Override
    public boolean onScheduleLongClick(Object item) {
        // Long clicks are reported as handled and do nothing else.
        return true;
    }

    @Override
    public void onScheduleDeleted(Object item) {
        DeviceController deviceController = getControllers().get(0);

        // Only PlugSchedule items are deleted; any other item is ignored.
        if (item instanceof PlugSchedule) {
            PlugSchedule schedule = (PlugSchedule) item;
            // The slot is marked empty before the write, so the device receives a cleared schedule
            // and the row is not only dropped locally.
            schedule.setEmpty(true);
            deviceController.write("plug_mesh_schedule", schedule);
            int index = mAdapter.indexOfItem(item);
            mAdapter.remove(index);
            // A please-wait message is shown while the device handles the write.
            mActivity.notify(getContext(), "PROGRESS_MESSAGE", getString(R.string.please_wait), false, 3);

            Log.e("CalendarFragment", "Removing index:" + index + " For schedule #" + schedule.index);

            // Removing the last row shows the empty view again.
            if (mAdapter.getItemCount() == 0) {
                mEmptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onScheduleToggle(Object item, boolean isFromUser) {
        DeviceController deviceController = getControllers().get(0);
        // Timers and programs are written to different device fields, and analytics are logged
        // only for user actions, tagged Timer or Program.
        if (item instanceof ScheduleTimer) {
            deviceController.write("timer", item);
            if (isFromUser) {
                Bundle bundle = new Bundle();
                bundle.putString("Schedule", "Timer");
                FirebaseAnalytics.getInstance(SingletonApplication.INSTANCE.getApplicationContext()).logEvent("PlugSchedule", bundle);
            }
        } else {
            deviceController.write("plug_mesh_schedule", item);
            if (isFromUser) {
                Bundle bundle = new Bundle();
                bundle.putString("Schedule", "Program");
                FirebaseAnalytics.getInstance(SingletonApplication.INSTANCE.getApplicationContext()).logEvent("PlugSchedule", bundle);
            }
        }
    }

    @Override
    public void onMtuChanged(int mtu, int status)
    {

    }

    @Override
    public void onScheduleChange(PlugSchedule schedule) {
        // The row holding the same index is replaced, wherever deletions have moved it. Any other
        // index is appended at the end whatever its value. For example, index 7 with 5 rows lands
        // at position 5.
        int position = mAdapter.getItemCount();
        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            if (mAdapter.getItem(i) instanceof PlugSchedule && ((PlugSchedule) mAdapter.getItem(i)).index == schedule.index)
                position = i;
        }
        // A position equal to the row count means no row matched the index.
        if (position < mAdapter.getItemCount()) {
            mAdapter.replace(position, schedule);
        } else {
            mAdapter.add(schedule);
        }

        // The null check covers calls that arrive before onViewCreated has found the empty view.
        if (mEmptyView != null) {
            mEmptyView.setVisibility(mAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onTimerChange(ScheduleTimer newTimer) {
        // A changed timer overwrites row 0, just as a read timer does.
        mAdapter.replace(0, newTimer);
    }
}
