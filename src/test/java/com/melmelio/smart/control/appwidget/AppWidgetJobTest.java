/*
 * Robolectric tests of the home-screen widget, from placing it to switching devices with it. Each
 * test places a widget through the shadow AppWidgetManager, fills in and saves its configuration
 * activity, and clicks the widget's On or Off button. It then checks that the widget job is
 * pending. The test does not wait for the scheduler to run that job: it builds AppWidgetJobService
 * itself and calls onHandleWork on a separate thread, while the main thread idles until the
 * simulated devices reach the expected power state. The last test checks that saving writes
 * preferences keyed by widget id and that deleting the widget removes all of them.
 */
package com.melmelio.smart.control.appwidget;

import static com.melmelio.smart.control.MiscJobs.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.melmelio.core.impl.MeshHome;
import com.melmelio.core.model.devices.AirWifiPlugFR;
import com.melmelio.gateware.GatewareManager;
import com.melmelio.meshradio.MeshRadio;
import com.melmelio.smart.control.GatewareHome;
import com.melmelio.smart.control.LocalHome;
import com.melmelio.smart.control.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The home-screen widget: placed and set up (title, devices) through its configuration screen,
 * then its "on" button, which queues the widget job that switches the chosen devices.
 */
@RunWith(RobolectricTestRunner.class)
public class AppWidgetJobTest {

    /**
     * Hardware-address-style id given to the mesh lamp, and the one passed to MeshHome.home when
     * the app is left.
     */
    private static final String LIGHT = "A4:C1:38:00:00:71";

    @After
    public void tearDown() {
        // JUnit runs this after every test, whether it passed or failed.
        LocalHome.tearDown();
    }

    /**
     * The launcher places the widget and opens its configuration screen, where the user names it
     * and ticks the devices; returns the widget's id.
     */
    private static int placeWidget(String title, String... devices) {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(LocalHome.app()));
        // The id returned here is the key for everything that follows: the configure intent, the
        // tap's work intent and getViewFor.
        int widgetId = widgets.createWidget(AppWidget.class, R.layout.appwidget);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(LocalHome.app(), AppWidgetActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // setup() takes the activity through create, start and resume, so the device list is
        // filled before rows are searched.
        AppWidgetActivity settings = Robolectric.buildActivity(AppWidgetActivity.class, configure).setup().get();
        RecyclerView list = LocalHome.layout(settings.findViewById(android.R.id.list));
        // A row is clicked once for each requested name it matches. A name that matches no
        // laid-out row is skipped without failing, and a row matched by two names is clicked
        // twice.
        for (String device : devices) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (LocalHome.texts(list.getChildAt(i)).contains(device)) {
                    list.getChildAt(i).findViewById(R.id.line).performClick();
                }
            }
        }
        TextInputLayout name = settings.findViewById(R.id.display_name);
        name.getEditText().setText(title);
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        // A launcher keeps a configured widget only on RESULT_OK, so both the finish and the
        // result code are checked.
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // Lets the widget update posted by the save reach the shadow widget views before the
        // caller reads them.
        LocalHome.idle();
        return widgetId;
    }

    /**
     * A tap on the widget's On or Off queues its job; the job's work runs on its worker thread
     * until done holds.
     */
    private static void tap(int widgetId, int button, int powerState, String what, BooleanSupplier done) throws InterruptedException {
        View widget = shadowOf(AppWidgetManager.getInstance(LocalHome.app())).getViewFor(widgetId);
        widget.findViewById(button).performClick();
        LocalHome.idle();
        JobScheduler scheduler = LocalHome.app().getSystemService(JobScheduler.class);
        // This only proves that a job was scheduled under the service's fixed id. Its work is run
        // by hand below.
        assertNotNull(scheduler.getPendingJob(AppWidgetJobService.JOB_ID));
        AppWidgetJobService service = Robolectric.buildService(AppWidgetJobService.class).create().get();
        // The work intent carries the same two extras the job would carry: which widget, and the
        // state the button stands for (0 for Off, 1 for On).
        Intent work = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId).putExtra(AppWidget.EXTRA_POWER_STATE, powerState);
        // onHandleWork blocks until its work ends, so it runs off the main thread while idleUntil
        // keeps the main looper going and polls done.
        Thread worker = new Thread(() -> service.onHandleWork(work));
        worker.start();
        try {
            idleUntil(what, done);
        } finally {
            worker.interrupt();
            worker.join(5000);
            service.onDestroy();
            LocalHome.idle();
        }
    }

    @Test
    public void widgetSwitchesTheBridgePlugAndAMeshLightOffAndOn() throws Exception {
        MeshHome.setUp();
        LocalHome.room("Living room", 1);
        MeshRadio.Node plug = MeshHome.bridgePlug("Living room");
        MeshRadio.Node lamp = MeshHome.device("ESMLm-c9", "Lamp", "Living room", LIGHT, 1);
        // Both devices start on, so the first tap (Off) must change each of them to be seen.
        plug.power = 1;
        lamp.power = 1;
        // The app was used, then left for the phone's home screen.
        MeshHome.home(LIGHT).pause().stop();
        int widgetId = placeWidget("Evening", "Plug", "Lamp");

        // Off, then On, on the same widget and devices: each tap builds a fresh service, so
        // nothing from the first run carries over.
        tap(widgetId, R.id.button_off, 0, "the plug and the lamp off", () -> plug.power == 0 && lamp.power == 0);
        tap(widgetId, R.id.button_on, 1, "the plug and the lamp on", () -> plug.power == 1 && lamp.power == 1);
    }

    @Test
    public void widgetSwitchesItsDeviceOn() throws Exception {
        GatewareHome.setUp();
        String id = GatewareHome.newDeviceId("L4HActuator");
        String plug = GatewareHome.provision(id, AirWifiPlugFR.MODEL_NAME, "Lamp plug", "Hall");
        // The app was used, then left for the phone's home screen.
        GatewareHome.home();
        GatewareManager manager = GatewareHome.manager();
        // The plug's switch starts off, so the value seen later can only come from the widget's
        // work.
        assertEquals(false, GatewareHome.resource(manager, id, "switch").get("value"));

        // The launcher places the widget and opens its configuration screen.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(LocalHome.app()));
        int widgetId = widgets.createWidget(AppWidget.class, R.layout.appwidget);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(LocalHome.app(), AppWidgetActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ActivityController<AppWidgetActivity> controller = Robolectric.buildActivity(AppWidgetActivity.class, configure).setup();
        AppWidgetActivity settings = controller.get();
        RecyclerView list = LocalHome.layout(settings.findViewById(android.R.id.list));
        // Header, the room, the plug.
        assertEquals(3, list.getAdapter().getItemCount());
        // Position 2 is the plug (after the header and the room); clicking its line ticks it.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.line).performClick();
        TextInputLayout name = settings.findViewById(R.id.display_name);
        name.getEditText().setText("Evening");
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // The result must carry the widget id back, or the launcher cannot tell which widget was
        // configured.
        assertEquals(widgetId, shadowOf(settings).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        SharedPreferences prefs = LocalHome.app().getSharedPreferences(AppWidgetActivity.PREFS_NAME, Context.MODE_PRIVATE);
        // The devices are stored as a set under a per-widget key, formatted with the default
        // locale. Here it holds exactly the id that provision returned.
        assertEquals(Set.of(plug), prefs.getStringSet(String.format(Locale.getDefault(), AppWidgetActivity.KEY_APPWIDGET_DEVICES, widgetId), null));
        LocalHome.idle();
        View widget = widgets.getViewFor(widgetId);
        assertEquals("Evening", ((TextView) widget.findViewById(R.id.button_settings)).getText().toString());

        // "On" on the home screen queues the widget's job.
        widget.findViewById(R.id.button_on).performClick();
        LocalHome.idle();
        JobScheduler scheduler = LocalHome.app().getSystemService(JobScheduler.class);
        assertNotNull(scheduler.getPendingJob(AppWidgetJobService.JOB_ID));

        // The job's work, on its worker thread: the plug is switched on during the scan window.
        AppWidgetJobService service = Robolectric.buildService(AppWidgetJobService.class).create().get();
        Intent work = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId).putExtra(AppWidget.EXTRA_POWER_STATE, 1);
        Thread worker = new Thread(() -> service.onHandleWork(work));
        worker.start();
        try {
            // opt returns null while the switch has no value, and Boolean.TRUE.equals(null) is
            // false, so the check keeps waiting instead of failing.
            idleUntil("the plug switched on", () -> Boolean.TRUE.equals(GatewareHome.resource(manager, id, "switch").opt("value")));
        } finally {
            worker.interrupt();
            worker.join(5000);
        }
    }

    @Test
    public void settingsFollowThePhoneLanguageAndGoWithTheWidget() {
        LocalHome.setUp();
        Locale phone = Locale.getDefault();
        // A language whose digits are not Latin: the widget id in the keys is written in them.
        Locale.setDefault(new Locale("ar"));
        try {
            ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(LocalHome.app()));
            int widgetId = widgets.createWidget(AppWidget.class, R.layout.appwidget);
            // This intent has no configure action, unlike the others; only the widget id extra is
            // set.
            Intent configure = new Intent().setClass(LocalHome.app(), AppWidgetActivity.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            AppWidgetActivity settings = Robolectric.buildActivity(AppWidgetActivity.class, configure).setup().get();
            ((TextInputLayout) settings.findViewById(R.id.display_name)).getEditText().setText("Night");
            settings.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
            LocalHome.idle();
            assertEquals("Night", ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.button_settings)).getText().toString());

            SharedPreferences prefs = LocalHome.app().getSharedPreferences(AppWidgetActivity.PREFS_NAME, Context.MODE_PRIVATE);
            // A single save leaves four entries in this file. The deletion below must remove every
            // one of them, not only the device set.
            assertEquals(4, prefs.getAll().size());
            // The launcher removes the widget.
            new AppWidget().onReceive(LocalHome.app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
            assertTrue(prefs.getAll().isEmpty());
        } finally {
            // Restores the default locale even on failure, because Locale.setDefault changes it
            // for the rest of the JVM and so for later tests.
            Locale.setDefault(phone);
        }
    }
}
