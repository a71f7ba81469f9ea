package com.melmelio.smart.control;

import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.app.JobIntentService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the tests of the drawer, camera, widget, wearable and push jobs.
 */
public final class MiscJobs {

    private MiscJobs() {
    }

    /**
     * Runs the main looper, where Volley, Parse and the camera cloud call back, 100 ms of the app's
     * clock at a time, until done holds; fails after about 10 s.
     */
    public static void idleUntil(String what, BooleanSupplier done) {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /**
     * The app's process singletons that keep a system service of an earlier test's application:
     * the job queues of JobIntentService, the app's AccountManager and Parse's context.
     */
    public static void freshProcess() {
        Map<?, ?> queues = ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer");
        queues.clear();
        ReflectionHelpers.setStaticField(com.melmelio.core.cloud.AccountManager.class, "sInstance", null);
        // Parse keeps the context of the first application it was given; its pushes go there.
        Object parse = ReflectionHelpers.getStaticField(ReflectionHelpers.loadClass(
                MiscJobs.class.getClassLoader(), "com.parse.ParsePlugins"), "instance");
        ReflectionHelpers.setField(parse, "applicationContext", RuntimeEnvironment.getApplication());
    }

    /** The phone's Wi-Fi connected (the app's test of internet access) or not. */
    public static void wifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
    }
}
