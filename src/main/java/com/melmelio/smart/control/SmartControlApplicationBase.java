package com.melmelio.smart.control;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.melmelio.core.ConfigHelper;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.application.LifecycleHandler;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.smart.control.beacon.AwoxBeaconManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.FirebaseApp;
import com.parse.Parse;
import com.tenmiles.helpstack.HSHelpStack;
import com.tenmiles.helpstack.gears.HSHappyfoxGear;

import java.util.ArrayList;

/**
 * Start-up of the app: the cloud (Parse, whose address is the parse_server_url setting), Firebase,
 * the account type and authority, the help desk and news, and the foreground state that the
 * cloud sync and the screens read.
 */
public class SmartControlApplicationBase extends Application {
    private static Context sContext;

    private final ArrayList<String> mCameraIds = new ArrayList<>();
    private boolean mHasFenrofenDevice;
    private int mStartedActivities;
    private NewsHandler mNewsHandler;
    private GoogleApiClient mGoogleCredentialsApiClient;
    private Credential mSmartLockCredential;
    private AwoxBeaconManager mBeaconManager;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();

        ConfigHelper.DEMO_MODE = BuildConfig.DEMO_MODE;
        ConfigHelper.FLAVOR = BuildConfig.FLAVOR;
        ConfigHelper.ACCOUNT_TYPE = BuildConfig.ACCOUNT_TYPE;
        ConfigHelper.AUTORITY = BuildConfig.AUTHORITY;
        SingletonApplication.INSTANCE.init(this);
        // Every Device looks its model up in this map.
        DeviceDescriptor.initDescriptorMap();

        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this);
        }
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .server(getString(R.string.parse_server_url))
                .build());
        HSHelpStack.getInstance(this).setGear(new HSHappyfoxGear(getString(R.string.help_desk_url)));
        mNewsHandler = new NewsHandler(getString(R.string.news_root_url), this);
        // The drawer's news entry and the reader show what this first load brings.
        mNewsHandler.loadNews();

        registerActivityLifecycleCallbacks(new LifecycleHandler());
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                mStartedActivities++;
                LifecycleHandler.setIsAppInForeground(true);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                mStartedActivities--;
                LifecycleHandler.setIsAppInForeground(mStartedActivities > 0);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * The cloud environment of this build; the gateways' cloud and MQTT environments must match it.
     */
    public static String getCloudType() {
        return BuildConfig.ENVIRONMENT;
    }

    public boolean isAppInForeground() {
        return LifecycleHandler.isApplicationVisible();
    }

    public ArrayList<String> getCameraIds() {
        return mCameraIds;
    }

    public void addCameraId(String uuid) {
        if (!mCameraIds.contains(uuid)) {
            mCameraIds.add(uuid);
        }
    }

    public boolean hasFenrofenDevice() {
        return mHasFenrofenDevice;
    }

    public void setHasFenrofenDevice(boolean hasFenrofenDevice) {
        mHasFenrofenDevice = hasFenrofenDevice;
    }

    public NewsHandler getNewsHandler() {
        return mNewsHandler;
    }

    public GoogleApiClient getGoogleCredentialsApiClient() {
        if (mGoogleCredentialsApiClient == null) {
            mGoogleCredentialsApiClient = new GoogleApiClient.Builder(this).addApi(Auth.CREDENTIALS_API).build();
        }
        return mGoogleCredentialsApiClient;
    }

    public Credential getSmartLockCredential() {
        return mSmartLockCredential;
    }

    public void setSmartLockCredential(Credential credential) {
        mSmartLockCredential = credential;
    }

    /**
     * The beacon listener keeps the mesh clock on time when the phone comes near the mesh.
     */
    public void initializeBeacons() {
        if (mBeaconManager == null) {
            mBeaconManager = new AwoxBeaconManager(this);
        }
    }

    public void disableBeaconRegionBootstrap() {
        mBeaconManager = null;
    }
}
