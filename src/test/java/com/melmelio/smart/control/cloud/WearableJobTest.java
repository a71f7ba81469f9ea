package com.melmelio.smart.control.cloud;

import static com.melmelio.smart.control.MiscJobs.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataRequest;
import com.melmelio.core.util.MeshCredentialsUtils;
import com.melmelio.smart.control.LocalHome;
import com.melmelio.smart.control.SmartControlActivity;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Wear OS sync: a change to the home while the home screen is up queues the wearable job, which
 * puts the whole home (devices, groups, mesh credentials and choices) on the watch at "/home".
 */
@RunWith(RobolectricTestRunner.class)
public class WearableJobTest extends LocalHome.JobTest {

    private static JobInfo wearableJob() {
        JobScheduler scheduler = (JobScheduler) LocalHome.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        return scheduler.getPendingJob(WearableJobIntentService.JOB_ID);
    }

    /** The job's work, on a worker thread as the job runs it, over a link to the watch. */
    private static PutDataRequest runJob() throws Exception {
        WearableJobIntentService service = Robolectric.buildService(WearableJobIntentService.class).create().get();
        WatchLink link = new WatchLink();
        Throwable[] failure = new Throwable[1];
        Thread worker = new Thread(() -> {
            try {
                service.onPerformSync(link);
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        worker.start();
        worker.join(10_000);
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
        assertEquals(1, link.mPut.size());
        return link.mPut.get(0);
    }

    /** The cloud's push of a change that another phone made reaches the app. */
    private static void cloudPushes() {
        LocalHome.app().sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(LocalHome.app().getPackageName()));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void homeChangedOnThePhoneReachesTheWatch() throws Exception {
        LocalHome.room("Kitchen", 1);
        ActivityController<SmartControlActivity> home = Robolectric.buildActivity(SmartControlActivity.class, LocalHome.signIn()).setup();
        ShadowLooper.idleMainLooper();
        LocalHome.app().getSystemService(JobScheduler.class).cancelAll();

        // Another phone of the account adds two lights and a group; the push makes the app sync.
        String lamp = LocalHome.device("ESMLm_c9", "Lamp", "Kitchen", "a4:c1:38:00:00:01");
        String plug = LocalHome.device("EGLO_Plug", "Plug", "Kitchen", "a4:c1:38:00:00:02");
        String group = LocalHome.group("Evening", 0x8001, lamp, plug);
        Account account = CloudJobs.systemAccount(ParseUser.getCurrentUser().getEmail());
        int before = CloudJobs.syncRequests(account);
        cloudPushes();
        CloudJobs.performRequestedSync(account, before);
        idleUntil("the group synced", () -> wearableJob() != null && LocalHome.db().query("devices_groups", null, null, null, null).getCount() == 2);
        JobInfo job = wearableJob();
        assertNotNull(job);
        assertEquals(WearableJobIntentService.class.getName(), job.getService().getClassName());

        PutDataRequest put = runJob();
        assertEquals("/home", put.getUri().getPath());
        assertTrue(put.isUrgent());
        DataMap data = DataMap.fromByteArray(put.getData());
        ArrayList<DataMap> devices = data.getDataMapArrayList("devices");
        assertEquals(2, devices.size());
        List<String> names = new ArrayList<>();
        for (DataMap device : devices) {
            names.add(device.getString("displayName"));
            assertEquals("Kitchen", device.getString("room"));
            assertEquals(32768 + 1, device.getInt("roomAddress"));
        }
        assertTrue(names.contains("Lamp") && names.contains("Plug"));
        DataMap evening = data.getDataMapArrayList("groups").get(0);
        assertEquals(group, evening.getString("uuid"));
        assertEquals(0x8001, evening.getInt("groupAddress"));
        assertEquals(2, evening.getStringArrayList("deviceUuids").size());
        // The account's mesh credentials, as its first sync made them.
        Map<String, String> mesh = MeshCredentialsUtils.getCredentialsFromLocalPreferences(LocalHome.app());
        assertEquals(mesh.get(MeshCredentialsUtils.KEY_MESH_NAME), data.getString("meshName"));
        assertEquals(mesh.get(MeshCredentialsUtils.KEY_MESH_PASSWORD), data.getString("meshPassword"));
        assertEquals(mesh.get(MeshCredentialsUtils.KEY_MESH_LTK), data.getString("longTermKey"));
        assertTrue(data.getBoolean("pref_auto_mesh"));

        // Away from the home screen, changes wait for the next sync.
        LocalHome.app().getSystemService(JobScheduler.class).cancelAll();
        home.pause();
        LocalHome.device("ESMLm_c9", "Hall", "Kitchen", "a4:c1:38:00:00:03");
        cloudPushes();
        assertNull(wearableJob());
    }
}
