/*
 * Provides the shared scanning lifecycle for gateware device discovery. The constructor copies
 * config files and certificates to the device, startScan builds a bound gateware manager with a
 * fixed module list and starts provider delegates, and added devices are handed to onScan. Two
 * flags coordinate the asynchronous work: mProcessing blocks overlapping start or stop calls while
 * a callback is pending, and mStarted records a successful start. stopScan defers shutdownGateware
 * by five seconds, a startScan in between cancels that shutdown, and deinit resets the manager and
 * both flags so the next startScan builds a fresh one.
 */
package com.melmelio.gateware;

import android.content.Context;
import android.os.Handler;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.IGWDelegateListener;
import com.melmelio.gateware.resource.device.GWDeviceListener;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.smart.control.common.model.GatewareListener;
import com.melmelio.smart.control.common.model.Scanner;
import com.tuya.smart.config.TuyaConfig;

import dynamicDependencies.DependencyCache;
import dynamicDependencies.DependencyKey;
import dynamicDependencies.interfaces.IQuhwaModuleInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public abstract class GatewareScannerAbstract implements Scanner<IGWDevice>, GWDeviceListener, GatewareListener {

    /**
     * Delay in milliseconds between stopScan and the actual shutdown.
     */
    private static final int STOP_DELAY = 5000;
    private static final String TAG = GatewareScannerAbstract.class.getName();

    /**
     * Set when the framework start succeeds; within this class only deinit clears it.
     */
    protected boolean mStarted = false;
    /**
     * True while a start or stop request is waiting for its callback; start and shutdown are
     * refused while it is set.
     */
    protected boolean mProcessing = false;
    /**
     * Cleared whenever the gateware shuts down or the L4H connection is reset; it is set only
     * through the setter.
     */
    private boolean hasCheckedL4HProvision = false;
    private boolean isCloudNeeded = false;
    private Context mContext;
    private Handler mHandler;
    private GatewareManager mGatewareManager;
    private Set<String> mProviders;
    /**
     * Modules requested from the gateware manager, filled once in the constructor.
     */
    private List<gwModuleConstants> moduleNeededNames;

    /**
     * Resources are copied before any manager is created. The Light module is requested only in
     * builds without the camera feature, while the other four modules are always requested.
     */
    protected GatewareScannerAbstract(Context context, Set<String> providers, int gatewareConfigFile) {
        copyResources(context, gatewareConfigFile);
        mContext = context;
        mHandler = new Handler();
        mProviders = providers;

        moduleNeededNames = new ArrayList<>();
        if (!com.melmelio.smart.gateware.BuildConfig.INCLUDE_CAMERA) {
            moduleNeededNames.add(gwModuleConstants.Light);
        }
        moduleNeededNames.add(gwModuleConstants.Discoverable);
        moduleNeededNames.add(gwModuleConstants.Actuator);
        moduleNeededNames.add(gwModuleConstants.Sensor);
        moduleNeededNames.add(gwModuleConstants.Bridge);
    }

    /**
     * Always returns true, even when a start is already running or done and nothing new happens.
     * Clearing the handler first cancels a shutdown still pending from stopScan, so a quick stop
     * followed by a start keeps the running framework.
     */
    @Override
    public boolean startScan() {
        mHandler.removeCallbacksAndMessages(null);
        if (!mStarted && !mProcessing) {
            mProcessing = true;
            GWListener gwListener = new GWListener() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    // The flags change before the delegate starts and before onStarted, so the
                    // subclass hook sees a started, idle scanner.
                    mStarted = true;
                    mProcessing = false;
                    com.melmelio.smart.control.common.Log.v(TAG, "startProviderDelegate CALLED");
                    mGatewareManager.startProviderDelegate(new IGWDelegateListener() {
                        @Override
                        public void onSuccess(String s, JSONObject object) {
                            com.melmelio.smart.control.common.Log.v(TAG, "startProviderDelegate onSuccess:" + object.toString() + "; gatewareManager:" + mGatewareManager);
                            try {
                                // A Tuya request starts configuration only when provisioning is 1
                                // (optInt gives 0 when the key is absent); the mode value chooses
                                // between the AP and EZ configuration instances.
                                if (s.equals("tuyadelegate")) {
                                    int provisioning = object.optInt("provisioning");
                                    JSONObject parameters = object.optJSONObject("parameters");
                                    if (parameters != null) {
                                        String mode = parameters.optString("mode");
                                        String ssid = parameters.optString("ssid");
                                        String password = parameters.optString("password");
                                        String token = parameters.optString("token");

                                        if (provisioning == 1) {
                                            if (mode.equalsIgnoreCase("")) {
                                                TuyaConfig.getAPInstance().startConfig(mContext, ssid, password, token);
                                            } else {
                                                TuyaConfig.getEZInstance().startConfig(ssid, password, token);
                                            }
                                        }
                                    }
                                } else if (s.equals("qvdpdelegate")) {
                                    // A QVDP request needs resource.href and payload.
                                    // getJSONObject and getString throw when either is missing,
                                    // and the catch below only prints the stack trace.
                                    JSONObject resource = object.getJSONObject("resource");
                                    String href = resource.getString("href");
                                    String payload = object.getString("payload");
                                    com.melmelio.smart.control.common.Log.v(TAG, "startProviderDelegate onSuccess:" + object.toString() + "; gatewareManager:" + mGatewareManager);
                                    // If the cache holds no module or holds another type, the
                                    // resulting exception ends in the catch below.
                                    IQuhwaModuleInterface quhwaModule = (IQuhwaModuleInterface) DependencyCache.get(DependencyKey.QUHWA_MODULE);
                                    quhwaModule.callGatewareAction(href, payload);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Delegate errors are only logged, and the scanner stays started.
                        @Override
                        public void onError(int errCode, String errMessage) {
                            com.melmelio.smart.control.common.Log.e(TAG, "startProviderDelegate onError; i:" + errCode + errMessage + "; gatewareManager:" + mGatewareManager);
                        }
                    });
                    onStarted();
                }

                @Override
                public void onError(int errCode, String errorMessage) {
                    com.melmelio.smart.control.common.Log.e(TAG, "startScan onError; i:" + errCode + errorMessage + "; gatewareManager:" + mGatewareManager);
                    mProcessing = false;
                }
            };

            // The build flag picks either the QVDP factory or the plain bound one; both receive
            // the same modules, providers and listener.
            if (com.melmelio.smart.gateware.BuildConfig.IS_VDP_QUHWA) {
                mGatewareManager = GatewareManager.newInstanceBoundQVDP(moduleNeededNames, mProviders, gwListener);
            } else {
                mGatewareManager = GatewareManager.newInstanceBound(moduleNeededNames, mProviders, gwListener);
            }

            // Registered right after creation so that added devices are forwarded to
            // onDeviceAdded.
            mGatewareManager.setGWDeviceListener(this);
        }
        return true;
    }

    /**
     * Stops the EZ-mode Tuya configuration that the delegate handler can start.
     */
    public void stopConfigTuya() {
        TuyaConfig.getEZInstance().stopConfig();
    }

    /**
     * Does nothing unless the scanner is started, so a stop during a pending start schedules no
     * shutdown. Always returns true.
     */
    @Override
    public boolean stopScan() {
        if (mStarted) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    shutdownGateware();
                }
            }, STOP_DELAY);
        }
        return true;
    }

    @Override
    public void onDeviceAdded(IGWDevice device) {
        onScan(device);
    }

    /**
     * Runs only when the scanner is started and idle; a missing manager is logged and nothing else
     * happens. The device listener is detached before the framework stops, and a stop error clears
     * mProcessing so shutdown can be retried.
     */
    public void shutdownGateware() {
        if (mGatewareManager == null) {
            com.melmelio.smart.control.common.Log.e(this.getClass().getName(), "shutdownGateware() mGatewareManager is null");
        } else if (mStarted && !mProcessing) {
            mProcessing = true;
            onStopping();
            hasCheckedL4HProvision = false;
            mGatewareManager.setGWDeviceListener(null);
            mGatewareManager.stopFramework(new GWListener() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    onStopped();
                }

                @Override
                public void onError(int errCode, String errorMessage) {
                    com.melmelio.smart.control.common.Log.e(TAG, "stopFramework onError; i:" + errCode + errorMessage + "; gatewareManager:" + mGatewareManager);
                    mProcessing = false;
                }
            });
        }
    }

    /**
     * Resets and drops the manager and clears both flags. It does not cancel a shutdown already
     * posted by stopScan, which then finds no manager and only logs.
     */
    public void deinit() {
        if (mGatewareManager != null) {
            mGatewareManager.reset();
            mGatewareManager = null;
        }
        mStarted = false;
        mProcessing = false;
    }

    /**
     * Returns a new empty map rather than null when no manager exists.
     */
    public Map<String, IGWDevice> getDevices() {
        if (mGatewareManager != null) {
            return mGatewareManager.getDeviceList();
        } else {
            return new HashMap<>();
        }
    }

    /**
     * Certificates are optional: getIdentifier returns 0 when no raw resource has the name, and
     * that file is then skipped. The config path and gateware files are always copied.
     */
    private void copyResources(Context context, int gatewareConfigFile) {
        // copy configpath and gateware files to device
        GatewareManager.copyResource(context, R.raw.configpath, GatewareManager.kConfigFileName_Path, false);
        GatewareManager.copyResource(context, gatewareConfigFile, GatewareManager.kConfigFileName_Gateware, false);
        // copy certs to device
        int resID = context.getResources().getIdentifier("clientcert", "raw", context.getPackageName());
        if (resID != 0) {
            GatewareManager.copyCertificateGateware(context, resID, GatewareManager.kConfigFileName_Client_Cert, true);
        }
        resID = context.getResources().getIdentifier("clientkey", "raw", context.getPackageName());
        if (resID != 0) {
            GatewareManager.copyCertificateGateware(context, resID, GatewareManager.kConfigFileName_Client_Key, true);
        }
        resID = context.getResources().getIdentifier("", "raw", context.getPackageName());
        if (resID != 0) {
            GatewareManager.copyCertificateGateware(context, resID, GatewareManager.kConfigFileName_Ca_Cert, true);
        }
    }

    public GatewareManager getGatewareManager() {
        return mGatewareManager;
    }

    /**
     * Both environment getters return an empty string when no manager exists.
     */
    public String getL4HCloudEnvironment() {
        return mGatewareManager != null ? mGatewareManager.l4hCloudAccountType() : "";
    }

    public String getL4HMQTTEnvironment() {
        return mGatewareManager != null ? mGatewareManager.l4hMQTTAccountType() : "";
    }

    /**
     * The flag is cleared even when the reset is refused. Both L4H calls are issued back to back
     * without waiting on each other; successes are ignored and errors are only logged.
     */
    public void resetL4HConnexion() {
        hasCheckedL4HProvision = false;
        if (mGatewareManager == null) {
            com.melmelio.smart.control.common.Log.e(this, "resetL4HConnexion() Cannot reset L4H because mGatewareManager is null");
        } else if (!mGatewareManager.isStarted()) {
            com.melmelio.smart.control.common.Log.e(this, "resetL4HConnexion() Cannot reset L4H because mGatewareManager is not started");
        } else {
            mGatewareManager.l4hMQTTUnprovision(new GWListener() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                }

                @Override
                public void onError(int errCode, String errMessage) {
                    com.melmelio.smart.control.common.Log.e(GatewareScannerAbstract.this, "l4hMQTTUnprovision() onError : " + errMessage);
                }
            });
            mGatewareManager.l4hCloudDisconnect(new GWListener() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                }

                @Override
                public void onError(int errCode, String errMessage) {
                    com.melmelio.smart.control.common.Log.e(GatewareScannerAbstract.this, "l4hCloudDisconnect() onError : " + errMessage);
                }
            });
        }
    }

    public void unlinkBridges() {
    }

    public boolean hasCheckedL4HProvision() {
        return hasCheckedL4HProvision;
    }

    public void setHasCheckedL4HProvision(boolean hasCheckedL4HProvision) {
        this.hasCheckedL4HProvision = hasCheckedL4HProvision;
    }

    /**
     * This method and isL4HConnected report false when no manager exists.
     */
    public boolean isL4HCloudConnected() {
        return mGatewareManager != null && mGatewareManager.isL4HCloudConnected();
    }

    public boolean isCloudNeeded() {
        return isCloudNeeded;
    }

    public void setCloudNeeded(boolean cloudNeeded) {
        isCloudNeeded = cloudNeeded;
    }

    public boolean isL4HConnected() {
        return mGatewareManager != null && mGatewareManager.isL4HConnected();
    }

    public void setL4HCloudDisconnected() {
        if (mGatewareManager != null) {
            mGatewareManager.setL4HCloudDisconnected();
        }
    }

    /**
     * Removes the device from the manager by its reference and does nothing without a manager; a
     * null device throws NullPointerException.
     */
    public void cleanDeviceReference(IGWDevice device) {
        if (mGatewareManager != null) {
            mGatewareManager.removeDevice(device.getReference());
        }
    }
}
