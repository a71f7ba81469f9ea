/*
 * Launches one activity of the app inside Robolectric's simulated Android, follows any chain of
 * activities that finish while starting another, and saves what the last one shows. start() builds
 * the first intent from system properties, launch() creates and sets up each activity from its
 * intent, and texts() walks the final view tree. The output is a text file, headed by the shown
 * activity's class name, and a PNG of the window's decor view. The screen is simulated at 360 by
 * 640 dp with xhdpi density, so the picture has a fixed size when layout succeeds.
 */
package com.melmelio.smart.control;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.List;

/**
 * The README's start command: runs the app under Robolectric, its host, through the real
 * Application class. It launches the manifest's launcher activity (or -Dstart.activity=CLASS,
 * or an intent with -Dstart.action=ACTION), follows the activities each one starts while it
 * finishes, and writes what the screen then shows to target/start/: screen.txt (its texts) and
 * screen.png (drawn with native graphics). A start, not a test: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent intent;
        // The empty default stands for "not set". A start.activity name takes precedence over
        // start.action. A name beginning with "." is resolved against the package, so
        // ".SettingsActivity" becomes the package name followed by ".SettingsActivity".
        String name = System.getProperty("start.activity", "");
        String action = System.getProperty("start.action", "");
        if (!name.isEmpty()) {
            intent = new Intent().setClassName(context, name.startsWith(".") ? context.getPackageName() + name : name);
        } else if (!action.isEmpty()) {
            intent = new Intent(action).setPackage(context.getPackageName());
            // Only the first matching activity is used; when nothing in the package answers the
            // action, get(0) throws and the start fails.
            List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
            intent.setClassName(context, found.get(0).activityInfo.name);
        } else {
            // Without either property, the manifest's launcher intent is used, and it already
            // names its component.
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        Activity activity = launch(intent);
        // Follow the screens that each finishing activity hands on to.
        for (int i = 0; i < 10 && activity.isFinishing(); i++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            // launch() needs an explicit component class, so an implicit intent ends the chain at
            // the current activity.
            if (next == null || next.getComponent() == null) {
                break;
            }
            activity = launch(next);
        }
        // Drains work posted to the main thread so that late layout and view updates appear before
        // the screen is captured.
        ShadowLooper.idleMainLooper();

        File dir = new File("target/start");
        dir.mkdirs();
        View root = activity.getWindow().getDecorView();
        try (PrintWriter out = new PrintWriter(new File(dir, "screen.txt"), "UTF-8")) {
            out.println(activity.getClass().getName());
            texts(root, out);
        }
        // Math.max(1, ...) keeps createBitmap from rejecting a zero size, which a decor view that
        // was never laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(dir, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("start: " + activity.getClass().getName() + " shown; target/start/screen.txt, screen.png");
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // The intent must name a component; its class is loaded by reflection and cast unchecked
        // to an Activity type.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() drives the activity through create, start, post-create, resume and visible, as a
        // real launch would.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Depth-first in drawing order, writing each visible non-empty TextView on its own line; an
     * invisible or gone view returns before its children are visited, so its whole subtree is left
     * out.
     */
    private static void texts(View view, PrintWriter out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
