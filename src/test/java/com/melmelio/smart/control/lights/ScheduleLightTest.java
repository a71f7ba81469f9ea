/*
 * Opens the schedule tab of a mesh light or of the bridge plug, saves schedules through the edit
 * dialogs, closes and reopens the screen, and checks that what the page reads back matches what
 * was written. The schedules helper polls until the fragment's mReadProgram flag is set, because
 * the reads arrive asynchronously. On the light, each schedule sits at a fixed adapter position: 0
 * timer, 1 nightlight, 2 dawn simulator, 3 presence simulator. Saved schedules are counted through
 * the node's blobs. One test binds rows to other positions by hand, to check that a reused view
 * holder acts only on the schedule it now shows.
 */
package com.melmelio.smart.control.lights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.impl.MeshHome;
import com.melmelio.core.model.schedules.Nightlight;
import com.melmelio.core.model.schedules.PresenceSimulator;
import com.melmelio.core.model.schedules.ScheduleTimer;
import com.melmelio.meshradio.MeshRadio;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.LocalHome;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * J5: the schedules of a mesh light, set on its schedule tab and kept by the light.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleLightTest {

    /**
     * Mesh address of the light, shared by the lamp-based tests.
     */
    private static final String ADDRESS = "A4:C1:38:00:00:21";

    @Before
    public void setUp() {
        MeshHome.setUp();
    }

    @After
    public void tearDown() {
        MeshHome.tearDown();
    }

    /**
     * The schedule tab, once it has read the five schedules from the light.
     */
    private static ScheduleLightFragment schedules(DeviceControlActivity activity) throws InterruptedException {
        LightScreen.tab(activity, R.string.schedule);
        ScheduleLightFragment page = LightScreen.page(activity, ScheduleLightFragment.class);
        assertNotNull(page);
        // The page asks for one schedule at a time from a timer thread.
        for (int i = 0; i < 200 && !page.mReadProgram; i++) {
            // Sleeping lets the background timer run, and idling the main looper delivers what it
            // posted. 200 rounds of 10 ms bound the wait to about two seconds.
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Fails here, rather than in a later assertion, if the program was never fully read.
        assertTrue(page.mReadProgram);
        return page;
    }

    private static String detail(ScheduleLightFragment page, int row) {
        // Reads the detail text of a row on screen, so the index must point at a laid-out child.
        TextView detail = page.mRecyclerView.getChildAt(row).findViewById(R.id.text_detail);
        return detail.getText().toString();
    }

    @Test
    public void timerAndPresenceSimulatorAreStoredInTheLightAndShownAgain() throws InterruptedException {
        LocalHome.room("Hall", 2);
        MeshHome.bridgePlug("Hall");
        MeshRadio.Node node = MeshHome.device("ESMLm-c9", "Hall light", "Hall", ADDRESS, 1);
        ActivityController<SmartControlActivity> home = MeshHome.home(ADDRESS);
        ActivityController<DeviceControlActivity> screen = LightScreen.open(home, "Hall light");
        DeviceControlActivity activity = screen.get();
        ScheduleLightFragment page = schedules(activity);
        // A new light has none: the rows offer the defaults.
        assertNull(page.mAdapter.getItem(0));
        assertNull(page.mAdapter.getItem(3));

        // Timer: switch the light off after the default 2 minutes.
        page.mRecyclerView.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        TimerDialogFragment timer = LightScreen.dialog(page, TimerDialogFragment.class);
        // The power toggle changes the timer's action to switching off, and saving then closes the
        // dialog.
        timer.mPowerState.performClick();
        assertTrue(timer.mToolbar.getMenu().performIdentifierAction(R.id.menu_save, 0));
        ShadowLooper.idleMainLooper();
        assertFalse(timer.isAdded());
        // With the default 2 minutes, the detail shows the turn-off action and 2. The stored
        // timeout read back later is 120, the same span in seconds.
        String off = activity.getString(R.string.timer_remaining, activity.getString(R.string.turn_off), 2);
        assertEquals(off, detail(page, 0));

        // Presence simulation with its default hours.
        page.mRecyclerView.getChildAt(3).performClick();
        ShadowLooper.idleMainLooper();
        ScheduleDialogFragment presence = LightScreen.dialog(page, ScheduleDialogFragment.class);
        assertEquals(ScheduleDialogFragment.SCHEDULE_TYPE.PRESENCE_SIMULATOR, presence.mType);
        assertTrue(presence.mToolbar.getMenu().performIdentifierAction(R.id.menu_save, 0));
        ShadowLooper.idleMainLooper();
        assertFalse(presence.isAdded());
        PresenceSimulator written = (PresenceSimulator) page.mAdapter.getItem(3);
        assertTrue(written.enabled);
        // Two blobs on the node, one for each schedule saved: the timer and the presence
        // simulator.
        assertEquals(2, node.blobs.size());

        // The screen opened again shows what the light keeps.
        LightScreen.close(screen, home);
        activity = LightScreen.open(home, "Hall light").get();
        page = schedules(activity);
        ScheduleTimer stored = (ScheduleTimer) page.mAdapter.getItem(0);
        assertNotNull("timer not read back", stored);
        assertFalse(stored.turnOn);
        assertEquals(120, stored.timeout);
        assertEquals(off, detail(page, 0));
        PresenceSimulator simulator = (PresenceSimulator) page.mAdapter.getItem(3);
        assertNotNull(simulator);
        assertTrue(simulator.enabled);
        // The hour ranges must come back element by element, not just with the same length.
        assertEquals(written.schedule.length, simulator.schedule.length);
        for (int i = 0; i < written.schedule.length; i++) {
            assertEquals(written.schedule[i], simulator.schedule[i]);
        }

        // The schedule dialog opened for a timer edits a copy of that timer.
        ScheduleDialogFragment timerDialog = ScheduleDialogFragment.instantiate(ScheduleDialogFragment.SCHEDULE_TYPE.TIMER, new ScheduleTimer(true, 300, new boolean[7], false));
        timerDialog.setReferenceController(page.referenceController);
        timerDialog.show(page.getChildFragmentManager(), null);
        ShadowLooper.idleMainLooper();
        assertEquals(300, ((ScheduleTimer) timerDialog.mSchedule).timeout);
    }

    @Test
    public void aRecycledRowActsOnlyForTheScheduleItShows() throws InterruptedException {
        LocalHome.room("Hall", 2);
        MeshHome.bridgePlug("Hall");
        MeshHome.device("ESMLm-c9", "Hall light", "Hall", ADDRESS, 1);
        ScheduleLightFragment page = schedules(LightScreen.open(MeshHome.home(ADDRESS), "Hall light").get());
        Nightlight nightlight = Nightlight.getDefaultNightlight(false, -1);
        PresenceSimulator noRanges = PresenceSimulator.getDefaultPresenceSimulator(false, -1);
        // A fresh all-false array of the same length removes every hour range.
        noRanges.schedule = new boolean[noRanges.schedule.length];
        // Rows 1 and 3 get these objects, so a wrong binding would show up as a change to the
        // nightlight.
        page.mAdapter.replace(1, nightlight);
        page.mAdapter.replace(3, noRanges);
        ShadowLooper.idleMainLooper();
        RecyclerView.ViewHolder row = page.mRecyclerView.getChildViewHolder(page.mRecyclerView.getChildAt(1));

        // The nightlight's row is reused for the presence simulator without ranges.
        page.mAdapter.onBindViewHolder(row, 3);
        assertTrue(nightlight.enabled);

        // The timer's row is reused for the nightlight while the timer's last second runs out.
        page.mAdapter.replace(0, new ScheduleTimer(true, 120, new boolean[7], false, 1));
        ShadowLooper.idleMainLooper();
        page.mAdapter.onBindViewHolder(page.mRecyclerView.getChildViewHolder(page.mRecyclerView.getChildAt(0)), 1);
        // Row 0 was rebound to position 1 while this timer runs. Sleeping 1500 ms, longer than the
        // second left, lets the countdown end before the nightlight is checked.
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertTrue(nightlight.enabled);

        // The nightlight's row is reused for the dawn simulator not yet created.
        page.mAdapter.onBindViewHolder(row, 1);
        // Position 2 holds no schedule yet, so the reused row's switch must show unchecked and the
        // nightlight must stay enabled.
        page.mAdapter.onBindViewHolder(row, 2);
        assertFalse(((SwitchCompat) row.itemView.findViewById(R.id.enable)).isChecked());
        assertTrue(nightlight.enabled);
    }

    @Test
    public void theBridgePlugKeepsItsPresenceSimulationAndShowsItsProgram() throws InterruptedException {
        LocalHome.room("Hall", 2);
        MeshRadio.Node chip = MeshHome.bridgePlug("Hall");
        // The home is opened without a lamp address; only the plug was added in this test.
        ActivityController<SmartControlActivity> home = MeshHome.home();
        ActivityController<DeviceControlActivity> screen = LightScreen.open(home, "Plug");
        DeviceControlActivity activity = screen.get();
        LightScreen.tab(activity, R.string.schedule);
        SchedulePlugFragment page = LightScreen.page(activity, SchedulePlugFragment.class);
        RecyclerView rows = page.getView().findViewById(android.R.id.list);
        // Presence simulation, program.
        assertEquals(2, page.mAdapter.getItemCount());
        rows.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        ScheduleDialogFragment presence = LightScreen.dialog(page, ScheduleDialogFragment.class);
        assertEquals(ScheduleDialogFragment.SCHEDULE_TYPE.PRESENCE_SIMULATOR, presence.mType);
        assertTrue(presence.mToolbar.getMenu().performIdentifierAction(R.id.menu_save, 0));
        ShadowLooper.idleMainLooper();
        PresenceSimulator written = (PresenceSimulator) page.mAdapter.getItem(0);
        // One blob on the plug's node: the presence simulation just saved.
        assertEquals(1, chip.blobs.size());

        // Reopened, the row shows what the plug keeps.
        LightScreen.close(screen, home);
        activity = LightScreen.open(home, "Plug").get();
        LightScreen.tab(activity, R.string.schedule);
        page = LightScreen.page(activity, SchedulePlugFragment.class);
        // The reopened plug page must hold, at row 0, a presence simulator read back from the
        // node.
        assertTrue("not read back", page.mAdapter.getItem(0) instanceof PresenceSimulator);
        PresenceSimulator stored = (PresenceSimulator) page.mAdapter.getItem(0);
        assertEquals(written.schedule.length, stored.schedule.length);
        for (int i = 0; i < written.schedule.length; i++) {
            assertEquals(written.schedule[i], stored.schedule[i]);
        }

        // The program row opens the plug's calendar.
        rows = page.getView().findViewById(android.R.id.list);
        // The list is looked up again because the reopened page has a new view. The calendar
        // dialog is expected in the activity's fragment manager, not among the page's child
        // fragments.
        rows.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof CalendarDialogFragment && f.isAdded()));
    }
}
