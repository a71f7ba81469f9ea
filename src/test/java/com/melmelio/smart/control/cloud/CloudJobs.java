package com.melmelio.smart.control.cloud;

import static com.melmelio.smart.control.MiscJobs.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Process;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.textfield.TextInputLayout;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.cloud.SyncAdapter;
import com.melmelio.core.cloud.SyncService;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.HomeContract;
import com.melmelio.core.util.AccountUtils;
import com.melmelio.core.util.MeshCredentialsUtils;
import com.melmelio.smart.control.Constants;
import com.melmelio.smart.control.LoginActivity;
import com.melmelio.smart.control.MiscJobs;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlActivity;
import com.melmelio.smart.control.SplashScreenActivity;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Shared steps of the cloud job tests. They run against the local Parse Server of
 * stubs/parse-server (started by .ci/run), read the mail it records in its mail.log, and play the
 * system's sync manager, which nothing runs under Robolectric.
 */
public final class CloudJobs {
    public static final String PASSWORD = "Pass-word-1";
    private static final String PARSE = "http://localhost:1337/parse/";
    private static final File MAIL_LOG = new File("stubs/parse-server/mail.log");

    private CloudJobs() {
    }

    /**
     * A fresh process: no signed-in user, no flags left by an earlier sign-out or deletion, and
     * the app's singletons bound to this test's application.
     */
    public static void freshProcess() {
        // A thread an earlier test left may still fail in this one, even while the launcher's crash
        // handler is in place: the run prints it and goes on, where the app's own handler would
        // restart the app and end the test process.
        Thread.UncaughtExceptionHandler print = (thread, failure) -> failure.printStackTrace();
        Thread.setDefaultUncaughtExceptionHandler(print);
        // A sync an earlier test started ends first: it would write that test's home into this one's.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            thread.setUncaughtExceptionHandler(print);
            if (thread.getName().startsWith("SyncAdapterThread")) {
                try {
                    thread.join(10_000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        ParseUser.logOut();
        AccountUtils.mIsLoggedOut = false;
        AccountUtils.mDeletedAccount = false;
        LoginActivity.setPasswordChangedByMeFlag(false, "", "");
        MiscJobs.freshProcess();
        // the screens of an earlier test no longer hear this one's broadcasts
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DeviceScanner.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DeviceManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(SyncService.class, "sSyncAdapter", null);
    }

    public static String uniqueEmail() {
        return "job." + UUID.randomUUID().toString().substring(0, 12) + "@example.com";
    }

    /** The mails the server recorded of the given type for the address. */
    static List<JSONObject> mails(String type, String to) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        if (MAIL_LOG.exists()) {
            for (String line : Files.readAllLines(MAIL_LOG.toPath(), StandardCharsets.UTF_8)) {
                JSONObject mail = new JSONObject(line);
                if (type.equals(mail.optString("type")) && to.equalsIgnoreCase(mail.optString("to"))) {
                    found.add(mail);
                }
            }
        }
        return found;
    }

    /** Waits until the server has recorded count mails of the type for the address; returns the last. */
    static JSONObject awaitMail(String type, String to, int count) throws Exception {
        idleUntil(count + " " + type + " mail(s) to " + to, () -> {
            try {
                return mails(type, to).size() >= count;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        List<JSONObject> found = mails(type, to);
        return found.get(found.size() - 1);
    }

    /** Opens a link of a mail, as the user's browser does. */
    static void openLink(String link) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        try (InputStream in = connection.getInputStream()) {
            in.readAllBytes();
        }
        assertTrue(connection.getResponseCode() < 400);
    }

    /** A request to the app's cloud over its REST API, as another phone of the account makes it. */
    public static JSONObject parse(String method, String path, String session, JSONObject body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(PARSE + path).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("X-Parse-Application-Id", "smartcontrol");
            if (session != null) {
                connection.setRequestProperty("X-Parse-Session-Token", session);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The account's user as the cloud gives it at a login over REST: objectId, sessionToken. */
    public static JSONObject login(String email) {
        return parse("GET", "login?username=" + email + "&password=" + PASSWORD, null, null);
    }

    /**
     * Saves the object as the user's (logged in over REST) in the cloud, as another phone's sync
     * saves it; returns its pointer.
     */
    public static JSONObject save(JSONObject user, String className, JSONObject object) {
        try {
            object.put("owner", pointer("_User", user.getString("objectId")));
            return pointer(className, parse("POST", "classes/" + className, user.getString("sessionToken"), object).getString("objectId"));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static JSONObject pointer(String className, String objectId) throws JSONException {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", objectId);
    }

    /** An account made outside the app (a user who signed up earlier), not verified yet. */
    static void signUp(String email, String firstName, String lastName) throws Exception {
        ParseUser user = new ParseUser();
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword(PASSWORD);
        user.put("firstName", firstName);
        user.put("lastName", lastName);
        user.signUp();
        ParseUser.logOut();
        awaitMail("verifyEmail", email, 1);
    }

    /** An account made and verified outside the app. */
    public static void createVerifiedUser(String email, String firstName, String lastName) throws Exception {
        signUp(email, firstName, lastName);
        openLink(awaitMail("verifyEmail", email, 1).getString("link"));
    }

    /** The objects of the class that the signed-in user owns on the server. */
    static int serverCount(String className) {
        try {
            return ParseQuery.getQuery(className).whereEqualTo("owner", ParseUser.getCurrentUser()).count();
        } catch (ParseException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Removes the account and what it synced from the server if it is still there, and leaves
     * nobody signed in.
     */
    public static void deleteUser(String email, String password) {
        try {
            ParseUser user = ParseUser.logIn(email, password);
            for (String className : new String[]{"Room", "Device", "Group", "Preferences", "Credential"}) {
                ParseObject.deleteAll(ParseQuery.getQuery(className).whereEqualTo("owner", user).find());
            }
            user.delete();
        } catch (ParseException e) {
            if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                throw new AssertionError(e);
            }
        } finally {
            ParseUser.logOut();
        }
    }

    public static LoginActivity startLogin() {
        return Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
    }

    static TextInputLayout layout(Activity activity, int layoutId) {
        return activity.findViewById(layoutId);
    }

    static void type(Activity activity, int layoutId, String text) {
        layout(activity, layoutId).getEditText().setText(text);
    }

    static String text(Activity activity, int layoutId) {
        return text(layout(activity, layoutId).getEditText());
    }

    static String text(TextView view) {
        return view == null ? null : view.getText().toString();
    }

    static Account systemAccount(String email) {
        return new Account(email, Authenticator.ACCOUNT_TYPE);
    }

    static int syncRequests(Account account) {
        return ShadowContentResolver.getStatus(account, HomeContract.AUTHORITY, true).syncRequests;
    }

    /**
     * The system's sync manager: waits for the sync request recorded after requestsBefore for
     * the account and hands it, with its extras, to the adapter that SyncService hosts. The
     * adapter takes sync calls only from the system's uid.
     */
    static void performRequestedSync(Account account, int requestsBefore) throws Exception {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, HomeContract.AUTHORITY, true);
        idleUntil("a sync request for " + account.name, () -> status.syncRequests > requestsBefore);
        IBinder binder = Robolectric.buildService(SyncService.class).create().get()
                .onBind(new Intent("android.content.SyncAdapter"));
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        try {
            ISyncAdapter.Stub.asInterface(binder).startSync(null, HomeContract.AUTHORITY, account, status.syncExtras);
        } finally {
            ShadowBinder.setCallingUid(Process.myUid());
        }
    }

    /**
     * Signs in from the login screen and lets the first sync run, through the account's rooms,
     * devices and groups down to its mesh credentials; returns the screen, which has gone home.
     */
    public static LoginActivity signIn(String email, String password) throws Exception {
        return signIn(startLogin(), email, password);
    }

    private static LoginActivity signIn(LoginActivity login, String email, String password) throws Exception {
        type(login, R.id.email_address, email);
        type(login, R.id.password, password);
        Account account = systemAccount(email);
        int before = syncRequests(account);
        boolean[] synced = new boolean[1];
        BroadcastReceiver end = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synced[0] = true;
            }
        };
        app().registerReceiver(end, new IntentFilter(SyncAdapter.ACTION_SYNC_FINISHED));
        login.findViewById(R.id.log_in).performClick();
        performRequestedSync(account, before);
        idleUntil("the login screen to go home", login::isFinishing);
        idleUntil("the first sync of rooms, devices and groups", () -> synced[0]);
        app().unregisterReceiver(end);
        idleUntil("the mesh credentials", () -> MeshCredentialsUtils.getCredentialsFromLocalPreferences(app()).get(MeshCredentialsUtils.KEY_MESH_PASSWORD) != null);
        return login;
    }

    /**
     * A new verified account (Ada Lovelace), signed in from the login screen in a fresh process;
     * returns the screen, which has gone home.
     */
    public static LoginActivity signInNewAccount(String email) throws Exception {
        freshProcess();
        createVerifiedUser(email, "Ada", "Lovelace");
        return signIn(email, PASSWORD);
    }

    /**
     * The app started from its launcher (SplashScreenActivity) on a phone that showed the first
     * run's overview before; the launcher hands on to the sign-in screen, where the user of the
     * account signs in, and the first sync runs. Returns the home screen that the sign-in hands on to.
     */
    public static Intent launchAndSignIn(String email) throws Exception {
        app().getSharedPreferences(Constants.PREF_NAME_SMARTCONTROL, 0).edit().putBoolean("overview_shown", true).commit();
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
        // The scanner is made on the main thread, as the app makes it, before the launcher's crash
        // handler is in place: a check timer an earlier test left would otherwise make it on its own.
        DeviceScanner.getInstance();
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).create();
        // The launcher's crash handler restarts the app and ends the process; the tests keep their
        // own, so that a crash on another thread does not end the test run.
        Thread.setDefaultUncaughtExceptionHandler(host);
        Intent next = shadowOf(splash.start().postCreate(null).resume().visible().get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        next = shadowOf(signIn(Robolectric.buildActivity(LoginActivity.class, next).setup().get(), email, PASSWORD)).getNextStartedActivity();
        assertEquals(SmartControlActivity.class.getName(), next.getComponent().getClassName());
        shadowOf(app()).clearNextStartedActivities();
        return next;
    }

    /** Removes the account, if one was made, and leaves a fresh process. */
    public static void leave(String email) {
        if (email != null) {
            deleteUser(email, PASSWORD);
        }
        freshProcess();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
