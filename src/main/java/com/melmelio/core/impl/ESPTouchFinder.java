/*
 * Runs a Wi-Fi provisioning session through the gateware manager's
 * handleESPWifiProvisioningAction, either in etouch mode (prepareWifiDeviceDiscovery, then
 * startWifiDeviceDiscovery with the password) or in soft-AP mode
 * (startProvisioningAccessPointDevice, which builds and sends in one call). Each reply names the
 * next action: "sleep" schedules sendSleepResult, which waits SLEEP_DURATION on a fresh Timer and
 * answers with a successful sleep_result; "network" asks the listener for addresses, which come
 * back through sendWifiNetworkInfos; "done" ends the loop, and in sleep_result replies its
 * parameters decide the discoveryStopped status. The volatile doKeepFindingDevices and
 * doCancelDiscovery flags are shared between caller threads and timer threads. cancelDiscovery
 * clears the first flag and sets the second before answering with a failed sleep_result. Step
 * numbers from the replies go to onCurrentStepUpdate, and getProvisioningStepLabelMap turns them
 * into string resource IDs.
 */
package com.melmelio.core.impl;

import android.location.Location;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.R;
import com.melmelio.core.SingletonApplication;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.provisioning.DeviceProvisioningResource;
import com.melmelio.smart.control.common.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ESPTouchFinder extends DeviceController {

  /**
   * Filled on the first call to getProvisioningStepLabelMap and shared by every instance
   * afterwards.
   */
  static HashMap<Integer,Integer> stepNumberToLabelMap;
  /**
   * Key for the cloud-registration label in the step map; since the map is built once, changing
   * this value after the first getProvisioningStepLabelMap call does not move the existing entry.
   */
  public static int REGISTERING_USER_TO_L4H_CLOUD_STEP_ID = -1;

  public static final String JSON_KEY_PASSWORD = "password";

  /**
   * Milliseconds each sendSleepResult round waits before answering; static and non-final, so a
   * change affects the next round of every instance.
   */
  public static long SLEEP_DURATION = 1000L;

  /**
   * Sent to the gateway as the etouch device_limit.
   */
  public static int DEVICE_DISCOVERY_MAX_COUNT = 10;
  /**
   * The only cloud for which csr_info is built; any other cloud aborts preparation unless
   * useSecondCloudL4H skips the check.
   */
  public static String CLOUD_ID_AWOX = "awox-1";

  /**
   * Status handed to discoveryStopped: DISCOVERY_OK for a successful run or an acknowledged
   * cancel, DISCOVERY_FAILURE otherwise.
   */
  public enum DISCOVERY_STATUS {
    NONE, DISCOVERY_OK, DISCOVERY_FAILURE;
  }

  boolean isWaitingForWriteResult = false;
  boolean isWaiting;
  boolean isConnectedToWifi = false;
  /**
   * Volatile because timer threads read these flags while caller threads change them;
   * doKeepFindingDevices gates every new sleep round, and doCancelDiscovery makes a pending round
   * drop its answer.
   */
  volatile boolean doKeepFindingDevices = false;
  volatile boolean doCancelDiscovery = false;
  /**
   * Reset to 0 at each session start and incremented once per START or sleep_result reply handled.
   */
  int ITERATION_COUNT;
  String SSID;
  /**
   * Request body for the START action; null until the first session is built, and an empty object
   * after resetState.
   */
  JSONObject wifiDiscoveryParametersJSON;
  WifiProvisioningListener provisioningListener;
  GatewareController gatewareController;

  /**
   * Passes null as the DeviceController's device; the listener can later be replaced by either
   * session start or by setProvisioningListener.
   */
  public ESPTouchFinder(WifiProvisioningListener wifiProvisioningListener) {
    super(null);
    this.provisioningListener = wifiProvisioningListener;
  }

  /**
   * Stores the etouch request without sending it; startWifiDeviceDiscovery must follow to add the
   * password and send START. The result looks like {cloud, user_info:{userid, tz, geoloc?},
   * csr_info:{account, user_token, lang, install_mode:"ez"}, etouch:{ssid, bssid, ip_address,
   * device_limit:10}}, and the counter and flags are reset first.
   */
  public void prepareWifiDeviceDiscovery(WifiProvisioningListener wifiProvisioningListener, final String user_account, final String cloud, final String userId, final String user_token, final String ssid, final String bssid, final String ipAddress, final Location geoLoc, boolean useSecondCloudL4H) {

    this.provisioningListener = wifiProvisioningListener;

    ITERATION_COUNT = 0;
    doKeepFindingDevices = true;
    doCancelDiscovery = false;
    SSID = ssid;
    wifiDiscoveryParametersJSON = new JSONObject();

    try {
      wifiDiscoveryParametersJSON.put("cloud", cloud);
      JSONObject userInfoJson = new JSONObject();
      userInfoJson.put("userid", userId);
      userInfoJson.put("tz", TimeZone.getDefault().getID());
      // geoloc is left out entirely when no Location is given.
      if(geoLoc != null) {
        JSONObject geolocJson = new JSONObject();
        geolocJson.put("lt", geoLoc.getLatitude());
        geolocJson.put("lg", geoLoc.getLongitude());
        userInfoJson.put("geoloc", geolocJson);
      }
      wifiDiscoveryParametersJSON.put("user_info", userInfoJson);
      // With the second cloud, csr_info is omitted and the cloud ID is not checked.
      if(!useSecondCloudL4H) {
        JSONObject csrInfo = new JSONObject();
        if (CLOUD_ID_AWOX.equals(cloud)) {
          csrInfo.put("account", user_account);
          csrInfo.put("user_token", user_token);
          csrInfo.put("lang", Locale.getDefault().getLanguage());
          csrInfo.put("install_mode", "ez");
          wifiDiscoveryParametersJSON.put("csr_info", csrInfo);
        } else {
          // On an unsupported cloud the listener gets an error, and the request keeps only cloud
          // and user_info, with no etouch section.
          Log.e(getClass().getSimpleName(), "prepareWifiDeviceDiscovery() cloud not supported :  " + cloud);
          wifiProvisioningListener.onWifiProvisioningError("cloud not supported");
          return;
        }
      }
      JSONObject etouchInfo = new JSONObject();
      etouchInfo.put("ssid", ssid);
      etouchInfo.put("bssid", bssid);
      etouchInfo.put("ip_address", ipAddress);
      etouchInfo.put("device_limit", DEVICE_DISCOVERY_MAX_COUNT);
      wifiDiscoveryParametersJSON.put("etouch", etouchInfo);
    } catch (JSONException e) {
      // org.json rejects non-finite doubles, so a NaN latitude or longitude stops the build at
      // that point and the remaining sections are missing.
      e.printStackTrace();
    }
  }

  /**
   * Precondition: a session prepared by prepareWifiDeviceDiscovery. The password is written into
   * the stored etouch object, so it stays in the request returned by
   * getWifiDiscoveryParametersJSON until resetState replaces it.
   */
  public void startWifiDeviceDiscovery(String wifiPassword) {
    if( wifiDiscoveryParametersJSON == null) {
      Log.e(this, "startWifiDeviceDiscovery() wifiDiscoveryParametersJSON not found => Cannot discover wifi device");
      return;
    }
    // A missing request is only logged, but a missing gateware manager is also reported to the
    // listener as a failed discovery.
    if( DeviceScanner.getInstance().getGatewareScanner().getGatewareManager() == null) {
      Log.e(this, "startWifiDeviceDiscovery() Gateware not started => Cannot provision ");
      this.provisioningListener.discoveryStopped(DISCOVERY_STATUS.DISCOVERY_FAILURE, "Gateware not started => Cannot provision");
      return;
    }

    // fill json with password from wifi password param
    try {
      JSONObject etouchInfo = wifiDiscoveryParametersJSON.getJSONObject("etouch");
      etouchInfo.put(JSON_KEY_PASSWORD, wifiPassword);
      wifiDiscoveryParametersJSON.put("etouch", etouchInfo);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // Every successful reply first signals discoveryStarted, then reads the step before
    // dispatching the action; a "sleep" reply enters the sendSleepResult loop.
    DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().handleESPWifiProvisioningAction(DeviceProvisioningResource.ACTION_TYPE.START.getActionCode(), wifiDiscoveryParametersJSON, new GWListener() {

      @Override
      public void onSuccess(JSONObject data) {
        ESPTouchFinder.this.provisioningListener.discoveryStarted();
        String nextAction = data.optString("action");
        JSONObject stepJson = data.optJSONObject("step");
        int currentStep = getStepNumber(stepJson);
        ITERATION_COUNT++;
        if (nextAction.equals("sleep")) {
          sendSleepResult();
        } else if (nextAction.equals("done")) {
          // Nothing to do
        } else {
          Log.e(getClass().getSimpleName(), "startWifiDeviceDiscovery() UNKNOWN ACTION TO DO: " + nextAction);
        }
        // sendSleepResult only schedules a timer, so this step update reaches the listener before
        // the first sleep_result is sent.
        ESPTouchFinder.this.provisioningListener.onCurrentStepUpdate(currentStep);
      }
      @Override
      public void onError(int errorCode, String errorMessage) {
        Log.e(getClass().getSimpleName(), "startWifiDeviceDiscovery() error : " + errorMessage);
        // No timer is scheduled on error, so no further rounds follow.
        ESPTouchFinder.this.provisioningListener.onWifiProvisioningError(errorMessage);
      }
    });
  }

  /**
   * One round of the sleep loop: unless discovery was stopped, it waits SLEEP_DURATION on a new
   * Timer thread, then answers sleep_result with success true and dispatches the reply. A "sleep"
   * reply calls this method again, so rounds chain until another action, an error or a cancel.
   */
  private void sendSleepResult() {
    if(!doKeepFindingDevices)
      return;

    final Timer timer = new Timer();
    TimerTask sleepThenSendResultTask = new TimerTask() {
      @Override
      public void run() {
        // Cancelling the one-shot timer first lets its thread end once this run finishes.
        timer.cancel();
        try {
          // Checked again when the timer fires, because cancelDiscovery (and the reset after its
          // answer) may have run during the delay.
          if(doCancelDiscovery || !doKeepFindingDevices)
            return;
          JSONObject sleepResultJSON = new JSONObject();
          sleepResultJSON.put("success", true);
          DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().handleESPWifiProvisioningAction(DeviceProvisioningResource.ACTION_TYPE.SLEEP_RESULT.getActionCode(), sleepResultJSON, new GWListener() {
            @Override
            public void onSuccess(JSONObject data) {
                String nextAction = data.optString("action");
                JSONObject stepJson = data.optJSONObject("step");
                int currentStep = getStepNumber(stepJson);
                ITERATION_COUNT++;
                if (nextAction.equals("sleep")) {
                  sendSleepResult();
                } else if (nextAction.equals("network")) {
                  // The loop pauses here until the listener answers through sendWifiNetworkInfos,
                  // whose "sleep" reply restarts it.
                  ESPTouchFinder.this.provisioningListener.onWifiNetworkInfosRequested();
                } else if (nextAction.equals("done")) {
                  JSONObject actionParameters = data.optJSONObject("parameters");
                  if (actionParameters != null) {
                    // success is read as text, so a JSON true or "true" counts as success, while a
                    // missing key gives "" and takes the failure branch.
                    boolean answerSuccess = Boolean.parseBoolean(actionParameters.optString("success"));
                    if (!answerSuccess) {
                      String reason = actionParameters.optString("reason");
                      int reasonVal = actionParameters.optInt("reason_val");
                      // optInt yields 0 when reason_val is missing, and ControllerConstants turns
                      // the number into a user message.
                      String errorMessage = ControllerConstants.getInstance(SingletonApplication.INSTANCE.getApplicationContext()).getProvisioningErrorMessage(reasonVal);
                      Log.e("ESPTouchFinder", "sendSleepResult() PROVISIONING FAILED reason : "+reason + " reason_val = " + reasonVal + " errorMsg = " + errorMessage);
                      provisioningListener.discoveryStopped(DISCOVERY_STATUS.DISCOVERY_FAILURE, errorMessage);
                      // Returning here skips the step update below, so a failed run ends with
                      // discoveryStopped only.
                      resetState();
                      return;
                    } else {
                      provisioningListener.discoveryStopped(DISCOVERY_STATUS.DISCOVERY_OK, null);
                    }
                  } else {
                    // A done reply without parameters reports no status; only the step update
                    // below follows.
                    Log.e("ESPTouchFinder", "sendSleepResult() actionParameters is null");
                  }
                } else {
                  Log.e("ESPTouchFinder", "sendSleepResult() UNKNOWN ACTION TO DO: "+nextAction);
                }
                ESPTouchFinder.this.provisioningListener.onCurrentStepUpdate(currentStep);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
              Log.e("ESPTouchFinder", "sendSleepResult() error : " + errorMessage);
              // After an error no further timer is scheduled, so the loop stops.
              ESPTouchFinder.this.provisioningListener.onWifiProvisioningError(errorMessage);
            }
          });
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    };
    timer.schedule(sleepThenSendResultTask, SLEEP_DURATION);
  }

  /**
   * Answers a "network" request with the IP address and netmask; only a "sleep" reply resumes the
   * loop, and no step update is sent from here.
   */
  public void sendWifiNetworkInfos(String ipAddress, String netMask) {
    try {
      JSONObject wifiNetworkInfosParametersJSON = new JSONObject();
      wifiNetworkInfosParametersJSON.put("success", true);
      wifiNetworkInfosParametersJSON.put("ip_address", ipAddress);
      wifiNetworkInfosParametersJSON.put("ip_netmask", netMask);
      DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().handleESPWifiProvisioningAction("network_result", wifiNetworkInfosParametersJSON, new GWListener() {
        @Override
        public void onSuccess(JSONObject data) {
          String nextAction = data.optString("action");
          if (nextAction.equals("sleep")) {
            sendSleepResult();
          } else {
              Log.e("ESPTouchFinder", "sendWifiNetworkInfos() UNKNOWN ACTION TO DO: "+nextAction);
          }
        }
        @Override
        public void onError(int errorCode, String errorMessage) {
          Log.e("ESPTouchFinder", "sendSleepResult() error : " + errorMessage);
          provisioningListener.onWifiProvisioningError(errorMessage);
        }
      });
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Stops the session: the flags are flipped first so any pending sleep round returns without
   * sending, then a sleep_result with success false is sent at once on a timer thread. Without a
   * gateware manager it returns without touching the flags or notifying the listener.
   */
  public void cancelDiscovery() {
    if( DeviceScanner.getInstance().getGatewareScanner().getGatewareManager() == null) {
      Log.e(this, "cancelDiscovery() Gateware not started => Cannot provision ");
      return;
    }

    doKeepFindingDevices = false;
    doCancelDiscovery = true;

    final Timer timer = new Timer();
    TimerTask sleepThenSendResultTask = new TimerTask() {
      @Override
      public void run() {
        timer.cancel();
        try {
          JSONObject sleepResultJSON = new JSONObject();
          sleepResultJSON.put("success", false);
          DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().handleESPWifiProvisioningAction(DeviceProvisioningResource.ACTION_TYPE.SLEEP_RESULT.getActionCode(), sleepResultJSON, new GWListener() {
            @Override
            public void onSuccess(JSONObject data) {
              String nextAction = data.optString("action");
            if (nextAction.equals("done")) {
              JSONObject actionParameters = data.optJSONObject("parameters");
              if (actionParameters != null) {
                boolean answerSuccess = Boolean.parseBoolean(actionParameters.optString("success"));
                // A refused answer with reason_val 0 (also the value when the key is missing)
                // counts as an acknowledged cancel; any other value reports failure with the raw
                // reason text rather than a ControllerConstants message.
                if (!answerSuccess) {
                  int reasonVal = actionParameters.optInt("reason_val");
                  if (reasonVal == 0) {
                    provisioningListener.discoveryStopped(DISCOVERY_STATUS.DISCOVERY_OK, null);
                  } else {
                    String reason = actionParameters.optString("reason");
                    provisioningListener.discoveryStopped(DISCOVERY_STATUS.DISCOVERY_FAILURE, reason);
                    Log.e("ESPTouchFinder", "sleepThenSendResultTask.cancelDiscovery() FAILED reason : " + reason);
                  }
                  resetState();
                  return;
                }
                // A done reply whose parameters report success also ends as DISCOVERY_OK; a done
                // reply without parameters reports nothing and leaves the state as is.
                provisioningListener.discoveryStopped(DISCOVERY_STATUS.DISCOVERY_OK, null);
                resetState();
              }
            } else if (nextAction.equals(DeviceProvisioningResource.ACTION_TYPE.SLEEP.getActionCode())) {
              // If the gateway still asks to sleep, the state is cleared and cancelDiscovery runs
              // again, which sets the flags anew and resends the refusal; this repeats until a
              // different action or an error arrives.
              Log.e("ESPTouchFinder", "sleepThenSendResultTask.cancelDiscovery() nextAction = sleep");
              resetState();
              cancelDiscovery();
            } else {
              Log.e("ESPTouchFinder", "sleepThenSendResultTask.cancelDiscovery() UNHANDLED ACTION TO DO: " + nextAction);
            }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
              Log.e("ESPTouchFinder", "sleepThenSendResultTask.cancelDiscovery() error : " + errorMessage);
              provisioningListener.onWifiProvisioningError(errorMessage);
            }
          });
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    };
    timer.schedule(sleepThenSendResultTask, 0);
  }

  /**
   * Clears every flag so sendSleepResult rounds stop, and replaces the request with an empty
   * object rather than null.
   */
  public void resetState() {
    isWaiting = false;
    isConnectedToWifi = false;
    isWaitingForWriteResult = false;
    doKeepFindingDevices = false;
    doCancelDiscovery = false;
    wifiDiscoveryParametersJSON = new JSONObject();
  }

  public void setProvisioningListener(WifiProvisioningListener wifiProvisioningListener) {
    this.provisioningListener = wifiProvisioningListener;
  }

  public GatewareController getGatewareController() {
    return gatewareController;
  }

  /**
   * The DeviceController I/O hooks do nothing here; all traffic goes through
   * handleESPWifiProvisioningAction.
   */
  @Override
  protected void connectInternal() {

  }

  @Override
  protected void disconnectInternal() {

  }

  @Override
  protected void readInternal(String property, Object... args) {

  }

  @Override
  protected void writeInternal(String property, Object... args) {

  }

  @Override
  protected void subscribeInternal(String property) {

  }

  @Override
  protected void unsubscribeInternal(String property) {

  }

  /**
   * Reads step.current as text and parses it, so a number 3 and a string "3" both give 3. A
   * missing step gives 0, while a step without a numeric current makes Integer.valueOf throw
   * NumberFormatException out of the reply callback.
   */
  private int getStepNumber(JSONObject stepJson) {
    return stepJson != null ? Integer.valueOf(stepJson.optString("current")) : 0;
  }

  public JSONObject getWifiDiscoveryParametersJSON() {
    return wifiDiscoveryParametersJSON;
  }

  /**
   * Soft-AP variant that builds and sends START in one call. The gateware check comes first and
   * returns without notifying the listener, csr_info uses install_mode "ap", and a softap section
   * carries the network SSID and password, the device's base URL and the device SSID.
   */
  public void startProvisioningAccessPointDevice(WifiProvisioningListener wifiProvisioningListener, final String user_account, final String cloud, final String userId, final String user_token, final String ssid, final String password, final String deviceSsid, final Location geoLoc, boolean useSecondCloudL4H) {
    if( DeviceScanner.getInstance().getGatewareScanner().getGatewareManager() == null) {
      Log.e(this, "startProvisioningAccessPointDevice() Gateware not started => Cannot provision ");
      return;
    }

    this.provisioningListener = wifiProvisioningListener;
    // Kept final for the callbacks, which report to the listener passed here even if
    // provisioningListener is replaced later; sendSleepResult still uses the field.
    final WifiProvisioningListener wifiProvisioningListenerF = wifiProvisioningListener;
    ITERATION_COUNT = 0;
    doKeepFindingDevices = true;
    doCancelDiscovery = false;
    SSID = ssid;
    wifiDiscoveryParametersJSON = new JSONObject();

    try {
      wifiDiscoveryParametersJSON.put("cloud", cloud);
      JSONObject userInfoJson = new JSONObject();
      userInfoJson.put("userid", userId);
      userInfoJson.put("tz", TimeZone.getDefault().getID());
      if(geoLoc != null) {
        JSONObject geolocJson = new JSONObject();
        geolocJson.put("lt", geoLoc.getLatitude());
        geolocJson.put("lg", geoLoc.getLongitude());
        userInfoJson.put("geoloc", geolocJson);
      }
      wifiDiscoveryParametersJSON.put("user_info", userInfoJson);
      if(!useSecondCloudL4H) {
        JSONObject csrInfo = new JSONObject();
        if (CLOUD_ID_AWOX.equals(cloud)) {
          csrInfo.put("account", user_account);
          csrInfo.put("user_token", user_token);
          csrInfo.put("lang", Locale.getDefault().getLanguage());
          csrInfo.put("install_mode", "ap");
          wifiDiscoveryParametersJSON.put("csr_info", csrInfo);
        } else {
          Log.e(getClass().getSimpleName(), "startProvisioningAccessPointDevice() cloud not supported :  " + cloud);
          wifiProvisioningListener.onWifiProvisioningError("cloud not supported");
          return;
        }
      }
      JSONObject softApInfo = new JSONObject();
      softApInfo.put("ssid", ssid);
      // fill json with password from wifi password param
      softApInfo.put("password", password);
      softApInfo.put("base_url", "http://192.168.97.1:8888");
      softApInfo.put("device_ssid", deviceSsid);
      wifiDiscoveryParametersJSON.put("softap", softApInfo);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().handleESPWifiProvisioningAction(DeviceProvisioningResource.ACTION_TYPE.START.getActionCode(), wifiDiscoveryParametersJSON, new GWListener() {

      @Override
      public void onSuccess(JSONObject data) {
        ESPTouchFinder.this.provisioningListener.discoveryStarted();
        String nextAction = data.optString("action");
        JSONObject stepJson = data.optJSONObject("step");
        int currentStep = getStepNumber(stepJson);
        ITERATION_COUNT++;
        if (nextAction.equals("sleep")) {
          sendSleepResult();
        } else if (nextAction.equals("done")) {
          // Nothing to do
        } else if (nextAction.equals("network")) {
          // Here a "network" reply right after START is also handled, by asking the listener for
          // network details.
          wifiProvisioningListenerF.onWifiNetworkInfosRequested();
        } else {
          Log.e(getClass().getSimpleName(), "startProvisioningAccessPointDevice().handleESPWifiProvisioningAction() UNKNOWN ACTION TO DO: " + nextAction);
        }
        wifiProvisioningListenerF.onCurrentStepUpdate(currentStep);
      }
      @Override
      public void onError(int errorCode, String errorMessage) {
        Log.e(getClass().getSimpleName(), "startBLEProvisioning() error : " + errorMessage);
        wifiProvisioningListenerF.onWifiProvisioningError(errorMessage);
      }
    });

  }

  /**
   * Sends the next sleep_result after the usual delay; does nothing once doKeepFindingDevices is
   * false.
   */
  public void resumeProvisioning() {
    sendSleepResult();
  }


  /**
   * Maps step numbers from the replies to string resource IDs, with keys 0 to 11 plus
   * REGISTERING_USER_TO_L4H_CLOUD_STEP_ID; the map is built once, on the first call.
   */
  public static HashMap<Integer, Integer> getProvisioningStepLabelMap() {
    if (stepNumberToLabelMap == null) {
      stepNumberToLabelMap = new HashMap<Integer, Integer>();
      stepNumberToLabelMap.put(REGISTERING_USER_TO_L4H_CLOUD_STEP_ID, R.string.waiting_for_l4h_connection);
      stepNumberToLabelMap.put(0, R.string.bluefi_step_none);
      stepNumberToLabelMap.put(1, R.string.bluefi_step_securing_channel);
      stepNumberToLabelMap.put(2, R.string.bluefi_step_scanning_wifi);
      stepNumberToLabelMap.put(3, R.string.bluefi_step_registering_device_to_cloud);
      stepNumberToLabelMap.put(4, R.string.bluefi_step_sending_registering_info_to_device);
      stepNumberToLabelMap.put(5, R.string.bluefi_step_connecting_device_to_wifi);
      stepNumberToLabelMap.put(6, R.string.bluefi_step_obtaining_wifi_address);
      stepNumberToLabelMap.put(7, R.string.bluefi_step_connecting_to_internet);
      stepNumberToLabelMap.put(8, R.string.bluefi_step_registering_to_cloud);
      stepNumberToLabelMap.put(9, R.string.bluefi_step_connecting_to_cloud);
      stepNumberToLabelMap.put(10, R.string.bluefi_step_device_ready);
      stepNumberToLabelMap.put(11, R.string.bluefi_step_closing_connection);
    }
    return stepNumberToLabelMap;
  }
}
