/*
 * Shows a device's five light schedules (timer, nightlight, dawn simulator, presence simulator and
 * program) in a list, and lets the user edit and toggle them. onActivityCreated picks a reference
 * controller and fills the adapter with five null placeholder rows. It then starts reading
 * schedules one characteristic at a time. A java.util.Timer posts mReadRunnable to the Handler
 * every 400 ms, and the runnable requests the first characteristic whose read flag is still false.
 * onRead sets that flag, puts the result in its fixed row and restarts the timer. Row clicks open
 * dialogs whose change callbacks replace rows, and toggles write the schedule to every controller.
 */
package com.melmelio.smart.control.lights;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceController;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.model.schedules.DawnSimulator;
import com.melmelio.core.model.schedules.Nightlight;
import com.melmelio.core.model.schedules.PresenceSimulator;
import com.melmelio.core.model.schedules.Program;
import com.melmelio.core.model.schedules.Schedule;
import com.melmelio.core.model.schedules.ScheduleTimer;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.adapters.SchedulesLightAdapter;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Timer;
import java.util.TimerTask;

public class ScheduleLightFragment extends DeviceControlFragment
        implements SchedulesLightAdapter.OnScheduleClickListener,
        ScheduleDialogFragment.OnScheduleChangeListener,
        TimerDialogFragment.OnTimerChangeListener  {

    /**
     * Layout inflated in onCreateView; it is static and not final.
     */
    public static int LAYOUT_ID = R.layout.fragment_schedules;


    RecyclerView mRecyclerView;
    TextView mEmptyView;
    SchedulesLightAdapter mAdapter;

    /**
     * Controller that schedules are read from and that the dialogs are given. It is set in
     * onActivityCreated, before any read or visibility check uses it.
     */
    DeviceController referenceController;

    /**
     * Bound to the Looper of the thread that creates it. Timer ticks post through it, so reads run
     * on that thread rather than on the Timer's own thread.
     */
    Handler mHandler = new Handler();
    Timer mTimer;

    /**
     * Each flag turns true in onRead when its characteristic's reply arrives, even if the reply is
     * null. mReadRunnable uses the flags to pick the next read.
     */
    boolean mReadTimer;
    boolean mReadNightlight;
    boolean mReadDawnSimulator;
    boolean mReadPresenceSimulator;
    boolean mReadProgram;

    @BindView(R.id.apply_to_group_text) TextView apply_to_group_text;

    // Reads the next schedule not yet received, then stops the timer once all are read
    private Runnable mReadRunnable = new Runnable() {
        @Override
        public void run() {
            // While the fragment has no activity, a tick does nothing but the timer keeps running.
            // Each tick re-requests the same characteristic until its reply arrives, so a lost
            // read is retried every 400 ms in the fixed order timer, nightlight, dawn_simulator,
            // presence_simulator, program.
            if (mActivity != null) {
                if (!mReadTimer) {
                    referenceController.read("timer");
                } else if (!mReadNightlight) {
                    referenceController.read("nightlight");
                } else if (!mReadDawnSimulator) {
                    referenceController.read("dawn_simulator");
                } else if (!mReadPresenceSimulator) {
                    referenceController.read("presence_simulator");
                } else if (!mReadProgram) {
                    referenceController.read("program");
                } else {
                    // All five replies have arrived, so the periodic ticks stop.
                    mTimer.cancel();
                }
            }
        }
    };

    /**
     * Android Lifecycle Methods
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(LAYOUT_ID, container, false);
        // Fills apply_to_group_text through ScheduleLightFragment_ViewBinding.
        ButterKnife.bind(this, view);
        return view;
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list uses the framework id android.R.id.list, not an app id.
        mRecyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        mEmptyView = (TextView) view.findViewById(R.id.empty_view);

        mRecyclerView.setHasFixedSize(true);
        // A grid with a span count of 1 lays the rows out as a single column.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        // Draws the theme's listDivider below every visible child, across the width inside the
        // list's padding.
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                int[] ATTRS = new int[]{
                        android.R.attr.listDivider
                };
                // The divider drawable is fetched from the theme again on every draw pass.
                TypedArray a = getContext().obtainStyledAttributes(ATTRS);
                Drawable divider = a.getDrawable(0);
                a.recycle();

                final int left = parent.getPaddingLeft();
                final int right = parent.getWidth() - parent.getPaddingRight();
                final int childCount = parent.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    final View child = parent.getChildAt(i);
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The divider starts at the child's bottom plus its bottom margin. For
                    // example, a child bottom of 120 with a margin of 0 and a 2 px divider gives
                    // bounds from 120 to 122. With no divider in the theme, nothing is drawn.
                    final int top = child.getBottom() + params.bottomMargin;
                    final int bottom = top + (divider != null ? divider.getIntrinsicHeight() : 0);
                    if (divider != null) {
                        divider.setBounds(left, top, right, bottom);
                        divider.draw(c);
                    }
                }
            }
        });
        // The adapter is created here but attached to the list only in onActivityCreated.
        mAdapter = new SchedulesLightAdapter(this);

        // The apply-to-group note is visible only when the item is a group.
        if (getItem().isGroup()) {
            apply_to_group_text.setVisibility(View.VISIBLE);
        } else {
            apply_to_group_text.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Chosen first, because setEmptyViewVisibility and the reads below dereference it.
        referenceController = getReferenceController();

        setEmptyViewVisibility();

        mRecyclerView.setAdapter(mAdapter);
        // The adapter is cleared before the five placeholders are added, so rows always sit at
        // indices 0 to 4.
        mAdapter.clear();

        // Start reading schedules
        if (referenceController.isConnected()) {
            // A connected controller goes through onConnected, which starts the periodic reads
            // when schedules are supported.
            onConnected(referenceController);
        } else {
            // A Bluefi device that is not connected but has Wi-Fi up gets a single read of the
            // first unread characteristic. Later reads come from onRead, which starts the timer
            // when that reply arrives.
            if (referenceController.getDevice().isBluefiDevice()) {
                if (((BluefiController)referenceController).isWifiConnected()) {
                    if (!mReadTimer) {
                        referenceController.read("timer");
                    } else if (!mReadNightlight) {
                        referenceController.read("nightlight");
                    } else if (!mReadDawnSimulator) {
                        referenceController.read("dawn_simulator");
                    } else if (!mReadPresenceSimulator) {
                        referenceController.read("presence_simulator");
                    } else if (!mReadProgram) {
                        referenceController.read("program");
                    }
                }
            } else {
                // A controller that is neither connected nor a Bluefi device is only logged, and
                // no reads start.
                Log.e(getClass().getName(), "master controller not connected : " + referenceController.getDevice());
            }
        }

        // Color stays supported only if every controller lists the "color" property. fixedWhite
        // takes the last value other than -1; for example, controllers reporting -1, 2700 and -1
        // give 2700.
        boolean colorSupported = true;
        int fixedWhite = -1;

        for (DeviceController controller : getControllers()) {
            if (!controller.getDevice().getProperties().contains("color")) {
                colorSupported = false;
            }
            if (controller.getDevice().getFixedWhiteTemperature() != -1)
                fixedWhite = controller.getDevice().getFixedWhiteTemperature();
        }
        mAdapter.setColorSupported(colorSupported);
        mAdapter.setFixedWhite(fixedWhite);
        // One placeholder per slot: 0 timer, 1 nightlight, 2 dawn simulator, 3 presence simulator,
        // 4 program. onRead, onScheduleChange and onTimerChange replace rows by these indices.
        mAdapter.add(null);
        mAdapter.add(null);
        mAdapter.add(null);
        mAdapter.add(null);
        mAdapter.add(null);
    }

    /**
     * Returns the first connected light that supports schedules. Failing that, it returns the
     * first light that supports schedules, and failing that, the first controller in the list.
     */
    private DeviceController getReferenceController() {
        DeviceController reference = null;

        for (DeviceController controller : getControllers()) {
            if (controller.getDevice().isLight()) {
                if (controller.getDevice().isScheduleSupported()) {
                    // The first candidate is kept as the fallback in case no candidate is
                    // connected.
                    if (reference == null)
                        reference = controller;
                    // A connected candidate replaces the fallback and ends the search.
                    if (controller.isConnected()) {
                        reference = controller;
                        break;
                    }
                }

            }
        }

        return reference != null ? reference : getControllers().get(0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops further read ticks from being posted after destruction; the adapter's own timer is
        // cancelled as well.
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (mAdapter != null) {
            mAdapter.cancelTimer();
        }
    }

    @Override
    public void onConnected(DeviceController controller) {
        super.onConnected(controller);
        // Reads start only when the connected device supports schedules, with no initial delay and
        // then every 400 ms.
        if (controller.getDevice().isScheduleSupported()) {
            mHandler = new Handler();
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mHandler.post(mReadRunnable);
                }
            }, 0l, 400);
        }
    }

    @Override
    public void onRead(DeviceController controller, String characteristic, Object... values) {
        // values[0] carries the schedule object. A null reply still sets the flag, so its row
        // keeps the placeholder and reading moves on to the next characteristic.
        super.onRead(controller, characteristic, values);

        switch (characteristic) {
            case "timer":
                mReadTimer = true;
                ScheduleTimer timer = (ScheduleTimer) values[0];
                if (timer != null) mAdapter.replace(0, timer);
                break;

            case "nightlight":
                mReadNightlight = true;
                Nightlight nightlight = (Nightlight) values[0];
                if (nightlight != null) mAdapter.replace(1, nightlight);
                break;

            case "dawn_simulator":
                mReadDawnSimulator = true;
                DawnSimulator dawnSimulator = (DawnSimulator) values[0];
                if (dawnSimulator != null) mAdapter.replace(2, dawnSimulator);
                break;

            case "presence_simulator":
                mReadPresenceSimulator = true;
                PresenceSimulator presenceSimulator = (PresenceSimulator) values[0];
                if (presenceSimulator != null) mAdapter.replace(3, presenceSimulator);
                break;

            case "program":
                mReadProgram = true;
                Program program = (Program) values[0];
                if (program != null) mAdapter.replace(4, program);
                break;
        }

        // After any of the first four replies, the timer is restarted with zero delay so the next
        // read is requested at once instead of at the next 400 ms tick. After "program", the
        // running timer is left alone, and its next tick sees every flag set and cancels itself.
        if (characteristic.equals("timer") ||
                characteristic.equals("nightlight") ||
                characteristic.equals("dawn_simulator") ||
                characteristic.equals("presence_simulator")
                ) {
            if (mTimer != null) {
                mTimer.cancel();
            }
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mHandler.post(mReadRunnable);
                }
            }, 0l, 400);
        }
    }

    private void setEmptyViewVisibility() {
        // Only the reference controller decides whether the list or the update message is shown.
        if (referenceController.getDevice().isScheduleSupported()) {
            mEmptyView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setText(R.string.schedules_update);
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Implement {@link SchedulesLightAdapter.OnScheduleClickListener} methods
     */

    @Override
    public void onScheduleClick(Object item) {
        // Dispatches on the row's runtime type. A placeholder row is null and matches no branch,
        // so clicking it does nothing.
        if (item instanceof ScheduleTimer) {
            TimerDialogFragment fragment = TimerDialogFragment.instantiate((ScheduleTimer) item);
            fragment.setReferenceController(referenceController);
            fragment.show(getChildFragmentManager(), null);
        } else {
            if (item instanceof Nightlight) {
                ScheduleDialogFragment fragment = ScheduleDialogFragment.instantiate(ScheduleDialogFragment.SCHEDULE_TYPE.NIGHTLIGHT,
                        (Nightlight) item);
                fragment.setReferenceController(referenceController);
                fragment.show(getChildFragmentManager(), null);
            } else if (item instanceof DawnSimulator) {
                ScheduleDialogFragment fragment = ScheduleDialogFragment.instantiate(ScheduleDialogFragment.SCHEDULE_TYPE.DAWN_SIMULATOR,
                        (DawnSimulator) item);
                fragment.setReferenceController(referenceController);
                fragment.show(getChildFragmentManager(), null);
            } else if (item instanceof PresenceSimulator) {
                ScheduleDialogFragment fragment = ScheduleDialogFragment.instantiate(ScheduleDialogFragment.SCHEDULE_TYPE.PRESENCE_SIMULATOR,
                        (PresenceSimulator) item);
                fragment.setReferenceController(referenceController);
                fragment.show(getChildFragmentManager(), null);
            } else if (item instanceof Program) {
                ScheduleDialogFragment fragment = ScheduleDialogFragment.instantiate(ScheduleDialogFragment.SCHEDULE_TYPE.PROGRAM,
                        (Program) item);
                fragment.setReferenceController(referenceController);
                fragment.show(getChildFragmentManager(), null);
            }
        }
    }

    @Override
    public void onScheduleToggle(Object item) {
        // The same schedule object is written to every controller, so a group receives one
        // schedule. The analytics event is logged once per controller when the schedule is
        // enabled; a group of three gives three events.
        for (DeviceController controller : getControllers()) {
            if (item instanceof ScheduleTimer) {
                controller.write("timer", item);
                mAdapter.replace(0, item);
                if (((ScheduleTimer) item).enabled) {
                    Bundle params = new Bundle();
                    params.putString("Type", "Timer");
                    FirebaseAnalytics.getInstance(SingletonApplication.INSTANCE.getApplicationContext()).logEvent("LightSchedule", params);
                }
            } else if (item instanceof Nightlight) {
                controller.write("nightlight", item);
                if (((Nightlight) item).enabled) {
                    Bundle params = new Bundle();
                    params.putString("Type", "Nightlight");
                    FirebaseAnalytics.getInstance(SingletonApplication.INSTANCE.getApplicationContext()).logEvent("LightSchedule", params);
                }
            } else if (item instanceof DawnSimulator) {
                controller.write("dawn_simulator", item);
                if (((DawnSimulator) item).enabled) {
                    Bundle params = new Bundle();
                    params.putString("Type", "DawnSimulator");
                    FirebaseAnalytics.getInstance(SingletonApplication.INSTANCE.getApplicationContext()).logEvent("LightSchedule", params);
                }
            } else if (item instanceof PresenceSimulator) {
                controller.write("presence_simulator", item);
                if (((PresenceSimulator) item).enabled) {
                    Bundle params = new Bundle();
                    params.putString("Type", "PresenceSimulator");
                    FirebaseAnalytics.getInstance(SingletonApplication.INSTANCE.getApplicationContext()).logEvent("LightSchedule", params);
                }
            } else if (item instanceof Program) {
                controller.write("program", item);
                if (((Program) item).enabled) {
                    Bundle params = new Bundle();
                    params.putString("Type", "Program");
                    FirebaseAnalytics.getInstance(SingletonApplication.INSTANCE.getApplicationContext()).logEvent("LightSchedule", params);
                }
            }
        }
    }

    /**
     * Implement {@link ScheduleDialogFragment.OnScheduleChangeListener} methods
     */

    @Override
    public void onScheduleChange(Schedule schedule) {
        // The schedule is marked as having unsaved changes before its row is replaced. A Schedule
        // of any type not matched below leaves the adapter unchanged.
        schedule.setHasChangeToSave(true);
        if (schedule instanceof Nightlight) {
            mAdapter.replace(1, schedule);
        } else if (schedule instanceof DawnSimulator) {
            mAdapter.replace(2, schedule);
        } else if (schedule instanceof PresenceSimulator) {
            mAdapter.replace(3, schedule);
        } else if (schedule instanceof Program) {
            mAdapter.replace(4, schedule);
        }
    }

    /**
     * Implement {@link TimerDialogFragment.OnTimerChangeListener} methods
     */

    @Override
    public void onTimerChange(ScheduleTimer timer) {
        // Timer edits arrive here rather than through onScheduleChange, and always go to row 0.
        mAdapter.replace(0, timer);
    }

    /**
     * Implement {@link DeviceControlFragment} actions
     */

    @Override
    public void onMtuChanged(int mtu, int status) {
    }
}
