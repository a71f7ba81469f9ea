/*
 * Abstract base for per-device controllers. Public connect, disconnect, read, write and subscribe
 * calls check connection state and the device's property lists, then hand off to abstract
 * *Internal methods that each subclass implements for its transport. Subclasses report back
 * through onConnected, onDisconnected, onRead, onWrite, onChange and onMtuChanged. These post to
 * the main looper, cache the latest values per property and notify every registered
 * DeviceListener. A failed connection attempt is retried from onDisconnected until a countdown
 * runs out, and a static field remembers the controller that last called connect.
 */
package com.melmelio.core;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.melmelio.core.impl.FenrofenController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.FenrofenDevice;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.smart.control.common.Log;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class DeviceController {

  /**
   * onDisconnected treats this status as a deliberate local close, so it never starts a reconnect.
   */
  protected static final int GATT_CONN_TERMINATE_LOCAL_HOST = 22;
  /**
   * Retry budget beyond the first attempt. With 5, an attempt that keeps failing during connection
   * is made 6 times before listeners hear of the disconnect.
   */
  private static final int MAX_CONNECTION_TRY = 5;
  private static final String TAG = DeviceController.class.getSimpleName();
  /**
   * Set by connect() and by setCurrentController; nothing in this class clears it.
   */
  private static DeviceController mCurrentController = null;
  private boolean isProvisioningRunning = false;
  protected Context mContext = null;
  protected Device mDevice = null;
  /**
   * Copy-on-write, so a listener may register or unregister from inside a callback without
   * disturbing the loop that is notifying.
   */
  private CopyOnWriteArrayList<DeviceListener> mListeners = new CopyOnWriteArrayList<>();
  /**
   * Latest value array per property. It is written only inside runnables posted to mHandler, and
   * getValues reads it.
   */
  private HashMap<String, Object[]> mValues = null;
  protected boolean mConnected = false;
  protected boolean mConnecting = false;
  protected boolean cleanOnDisconnected = false;
  /**
   * Bound to the main looper, so state updates and every listener callback below run on the main
   * thread whatever thread the subclass reports from.
   */
  private Handler mHandler = new Handler(Looper.getMainLooper());
  /**
   * Counts down by one on each retry in onDisconnected. It returns to MAX_CONNECTION_TRY after a
   * successful connect or a reported disconnect.
   */
  private int remainingConnectionTry;

  /**
   * Takes the application context from SingletonApplication, not from a caller.
   */
  protected DeviceController(Device device) {
    mContext = SingletonApplication.INSTANCE.getApplicationContext();
    remainingConnectionTry = MAX_CONNECTION_TRY;
    mDevice = device;
    mConnected = false;
    mConnecting = false;
    mValues = new HashMap<>();
  }

  @SuppressWarnings("unchecked")
  public static <T> ArrayList<T> cast(Object obj) {
    return (ArrayList<T>) obj;
  }

  public static DeviceController getCurrentController() {
    return mCurrentController;
  }

  public static void setCurrentController(DeviceController mCurrentController) {
    DeviceController.mCurrentController = mCurrentController;
  }

  public Device getDevice() {
    return mDevice;
  }

  /**
   * connect() uses this to swap in DeviceManager's instance of the same device.
   */
  public void updateDevice(Device dev) {
    mDevice = dev;
  }

  /**
   * Duplicates are ignored, so each listener is notified once per event.
   */
  public void registerDeviceListener(DeviceListener listener) {
    if (!mListeners.contains(listener)) {
      mListeners.add(listener);
    }
  }

  public void unregisterDeviceListener(DeviceListener listener) {
    mListeners.remove(listener);
  }

  /**
   * Returns at once; the checks and connectInternal run later on the main thread. The null-address
   * check applies only to non-Fenrofen devices.
   */
  public void connect() {
    // Set before posting, so getCurrentController names this controller even before the posted
    // checks run.
    setCurrentController(this);
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        final Device dev = getDevice();
        if (!DeviceUtils.isFenrofenDevice(dev)
                && dev.getBleAddress() == null
                && getDevice().getAlternativeConnectionType() == null) {
          // Mesh device with null bleAddress AND no alternative connection available : cannot connect!
          Log.e(DeviceController.this, "Cannot connect to null bleAddress AND no alternative connection available ");
          // Status -1 differs from GATT_CONN_TERMINATE_LOCAL_HOST. If an earlier attempt left
          // mConnecting true, onDisconnected therefore enters its retry path.
          onDisconnected(-1);
          return;
        }
        // Prefers the manager's copy of the device, matched by uuid, and clears its user-closed
        // flag so this connection runs against shared state.
        final Device devInManager = DeviceManager.getInstance().getDeviceByUUID(dev.uuid);
        if (devInManager != null) {
          devInManager.setConnectionClosedByUser(false);
          updateDevice(devInManager);
        }
        // mConnecting must be true before connectInternal. onDisconnected retries only while it is
        // set.
        mConnected = false;
        mConnecting = true;
        connectInternal();
      }
    });
  }

  public void disconnect() {
    // Clearing mConnecting first means the disconnect that follows is reported to listeners rather
    // than retried.
    cleanOnDisconnected = false;
    mConnected = false;
    mConnecting = false;
    disconnectInternal();
  }

  /**
   * Unlike the no-argument overload, mConnected stays as it is until onDisconnected's posted
   * runnable clears it.
   */
  public void disconnect(boolean cleanOnDisconnect) {
    cleanOnDisconnected = cleanOnDisconnect;
    mConnecting = false;
    disconnectInternal();
  }

  public boolean isConnected() {
    return mConnected;
  }

  public boolean isConnecting() {
    return mConnecting;
  }

  /**
   * Properties listed in getPropertiesLessConnection are written even while disconnected. Any
   * other property is written only when connected, and otherwise the call just logs an error.
   */
  public void write(String property, Object... values) {
    if (mDevice.getPropertiesLessConnection() != null && mDevice.getPropertiesLessConnection().contains(property)) {
      writeInternal(property, values);
    } else {
      if (isConnected()) {
        writeInternal(property, values);
      } else {
        Log.e("DeviceController", "write() Cannot write property " + property + " because device not connected : " + mDevice);
      }
    }
  }

  /**
   * Connection-less properties are read at once. Other properties are read only when connected and
   * known to the device; otherwise the call is silently dropped. If the list holds
   * "plug_mesh_schedule", any name starting with it passes, so "plug_mesh_schedule_2" is read even
   * though it is not listed itself.
   */
  public void read(String property, Object... values) {
    if (mDevice.getPropertiesLessConnection() != null && mDevice.getPropertiesLessConnection().contains(property)) {
      readInternal(property, values);
    } else {
      if (isConnected()) {
        ArrayList<String> properties = mDevice.getProperties();
        if (properties.contains("plug_mesh_schedule") && property.startsWith("plug_mesh_schedule"))
          readInternal(property, values);

        else if (properties.contains(property)) {
            readInternal(property, values);
        }
      }
    }
  }

  /**
   * Does nothing unless the device is connected and lists the property; the same rule applies to
   * unsubscribe.
   */
  public void subscribe(String property) {
    if (isConnected() && mDevice.getProperties().contains(property)) {
      subscribeInternal(property);
    }
  }

  public void unsubscribe(String property) {
    if (isConnected() && mDevice.getProperties().contains(property)) {
      unsubscribeInternal(property);
    }
  }

  /**
   * Returns the array last cached by onRead, onWrite or onChange, or null if none has arrived yet.
   */
  public Object[] getValues(String property) {
    return mValues.get(property);
  }

  protected void onConnected() {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        // Resets the retry budget, so the next failed attempt gets a full set of retries again.
        remainingConnectionTry = MAX_CONNECTION_TRY;
        mConnected = true;
        mConnecting = false;
        for (DeviceListener listener : mListeners) {
          listener.onConnected(DeviceController.this);
        }
      }
    });
  }

  /**
   * No-op hook for subclasses.
   */
  public void cleanDeviceReferences() {
    // meant to be overwritten
  }

  public void onMtuChanged(final int mtu, final int status) {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        for (DeviceListener listener : mListeners) {
          listener.onMtuChanged(mtu, status);
        }
      }
    });
  }

  /**
   * Returns true when a reconnect was started and listeners are not told; false after posting the
   * disconnect to listeners. Fenrofen devices enter the retry path only once their preview has
   * started.
   */
  protected boolean onDisconnected(final int status) {
    // Fenrofen devices disconnect by themselves before their preview starts, so they enter the
    // retry block only once isStartPreviewDone is true.
    boolean isPreviewStarted = this instanceof FenrofenController && ((FenrofenController) this).isStartPreviewDone();
    if (!(getDevice() instanceof FenrofenDevice) || isPreviewStarted) //if is fenrofen device, automatically disconnect called, don't reconnect
    {
      // A disconnect while mConnecting is set counts as a failed attempt, unless it is the
      // local-close status.
      if (mConnecting && status != GATT_CONN_TERMINATE_LOCAL_HOST) {
        // The manager receives the budget before it is decremented. On the first failure it sees
        // 5.
        DeviceManager.getInstance().onFailedConnectionTry(mDevice, status, remainingConnectionTry);
        if (remainingConnectionTry > 0) {
          Log.e(this, "onDisconnected() ... Try reconnecting to " + getDevice().hardwareAddress + " (Attempt remaining : " + remainingConnectionTry + ")");
          remainingConnectionTry--;
          // Runs the subclass hook, then connect() again, and returns without telling listeners.
          // mConnecting stays true, so the next failure lands here again.
          prepareConnect();
          connect();
          return true;
        } else {
          // Budget used up: the method falls through and reports the disconnect.
          mConnecting = false;
        }
      }
    }
    // The posted reset gives the next connect() a full budget of MAX_CONNECTION_TRY.
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        mConnected = false;
        mConnecting = false;
        remainingConnectionTry = MAX_CONNECTION_TRY;
        for (DeviceListener listener : mListeners) {
          listener.onDisconnected(DeviceController.this, status);
        }
      }
    });
    return false;
  }

  protected void prepareConnect() {
    // meant to be overwritten
  }

  protected abstract void connectInternal();

  protected abstract void disconnectInternal();

  protected abstract void writeInternal(String property, Object... values);

  protected abstract void readInternal(String property, Object... values);

  protected abstract void subscribeInternal(String property);

  protected abstract void unsubscribeInternal(String property);

  /**
   * Maps the current local hour to a fixed label; both early and late hours wrap to "[23, 5)". For
   * example, hour 18 gives "[17, 19)", hour 3 gives "[23, 5)" and hour 23 also gives "[23, 5)".
   */
  public static String getRangeHour() {
    String range;
    Calendar cal = Calendar.getInstance();
    int hour = cal.get(Calendar.HOUR_OF_DAY);

    if (hour == 5) {
      range = "[5, 6)";
    } else if (hour == 6) {
      range = "[6, 7)";
    } else if (hour == 7) {
      range = "[7, 8)";
    } else if (hour == 8) {
      range = "[8, 9)";
    } else if (hour >= 9 && hour < 17) {
      range = "[9, 17)";
    } else if (hour >= 17 && hour < 19) {
      range = "[17, 19)";
    } else if (hour >= 19 && hour < 21) {
      range = "[19, 21)";
    } else if (hour >= 21 && hour < 22) {
      range = "[21, 22)";
    } else if (hour == 22) {
      range = "[22, 23)";
    } else {
      range = "[23, 5)";
    }
    return range;
  }

  /**
   * Sends analytics events for two properties. For "power_state", values[0] must be an Integer: 1
   * logs PowerOn and any other value logs PowerOff. For "scenes", values[1] must be an Integer and
   * is sent as the Preset "index".
   */
  private void logAnswers(String property, Object... values) {
    if ("power_state".equals(property)) {
      int state = (int) values[0];
      if (state == 1) {
        FirebaseAnalytics.getInstance(SingletonApplication.INSTANCE.getApplicationContext()).logEvent("PowerOn", null);
      } else {
        FirebaseAnalytics.getInstance(SingletonApplication.INSTANCE.getApplicationContext()).logEvent("PowerOff", null);
      }
    } else if ("scenes".equals(property)) {
      int index = (int) values[1];
      Bundle params = new Bundle();
      params.putInt("index", index);
      FirebaseAnalytics.getInstance(SingletonApplication.INSTANCE.getApplicationContext()).logEvent("Preset", params);
    }
  }

  protected void onWrite(final String property, final Object... values) {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        // The cache is updated before listeners run, so a listener calling getValues sees the new
        // value.
        mValues.put(property, values);

        logAnswers(property, values);

        for (DeviceListener listener : mListeners) {
          listener.onWrite(DeviceController.this, property, values);
        }
      }
    });
  }

  protected void onRead(final String property, final Object... values) {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        mValues.put(property, values);

        for (DeviceListener listener : mListeners) {
          listener.onRead(DeviceController.this, property, values);
        }
      }
    });
  }

  protected void onChange(final String property, final Object... values) {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        mValues.put(property, values);

        for (DeviceListener listener : mListeners) {
          listener.onChange(DeviceController.this, property, values);
        }
      }
    });
  }

  /**
   * Two controllers are equal when their devices are equal, whatever their subclass.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof DeviceController)) {
      return false;
    }
    DeviceController other = (DeviceController) obj;
    if (mDevice == null) {
      return other.mDevice == null;
    } else return mDevice.equals(other.mDevice);
  }

  @Override
  public int hashCode() {
    final int PRIME = 31;
    int result = 17;
    // Hashes only the device, to match equals. A null device gives 17 * 31 = 527.
    result = PRIME * result + ((mDevice == null) ? 0 : mDevice.hashCode());
    return result;
  }

  public boolean isProvisioningRunning() {
    return isProvisioningRunning;
  }

  public void setProvisioningRunning(final boolean running) {
    isProvisioningRunning = running;
  }

  /**
   * This class invokes every callback on the main thread.
   */
  public interface DeviceListener {

    public void onConnected(DeviceController controller);

    public void onDisconnected(DeviceController controller, int... status);

    public void onWrite(DeviceController controller, String property, Object... values);

    public void onRead(DeviceController controller, String property, Object... values);

    public void onChange(DeviceController controller, String property, Object... values);

    public void onMtuChanged(final int mtu, final int status);
  }

  @Override
  public String toString() {
    return getClass().getName() + " of " + getDevice();
  }
}
