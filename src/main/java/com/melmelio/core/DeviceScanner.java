/*
 * Process-wide singleton that owns underlying scanners keyed by name and relays their results to
 * registered OnScanListeners. A BLE scanner is always created, while the Fenrofen and Gateware
 * scanners depend on build and configuration flags. The start and stop methods record which keys
 * are active in mCurrentScanners and post some start and finish events through mHandler. Each
 * device found travels from a sub-scanner's onScan into this class's onScan, which posts it to a
 * copy of the listener list. The class also implements Scanner, but its own startScan and stopScan
 * do nothing.
 */
package com.melmelio.core;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.melmelio.core.bluetooth.BluetoothGattManager;
import com.melmelio.core.bluetooth.BluetoothScanner;
import com.melmelio.core.fenrofen.scanner.FenrofenScanner;
import com.melmelio.core.model.Device;
import com.melmelio.gateware.GatewareScannerAbstract;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.common.model.Scanner;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Singleton that gathers the BLE scanner, the Fenrofen scanner (only when INCLUDE_CAMERA) and the
 * Gateware scanner (only when ConfigHelper.isAwoX()), and forwards their results to
 * OnScanListeners on mHandler.
 */
public class DeviceScanner implements Scanner<Device> {

  /**
   * Created lazily inside the synchronized getInstance.
   */
  private static DeviceScanner sInstance;
  /**
   * new Handler() binds to the looper of the thread that first builds the singleton, so every post
   * here runs on that thread. Building it on a thread with no looper throws.
   */
  private final Handler mHandler = new Handler();
  /**
   * A plain list iterated in posted runnables: registering or unregistering from inside a callback
   * other than onScan throws ConcurrentModificationException.
   */
  private ArrayList<OnScanListener> mListeners;

  /**
   * Keys used: "BLE_SCANNER", "FENROFEN_SCANNER" and "GATEWARE_SCANNER".
   */
  private Map<String, Scanner> mScanners;
  /**
   * Keys of scanners treated as running; isCurrentBLEScanner reads it.
   */
  private HashSet<String> mCurrentScanners = new HashSet<String>();
  private GatewareScannerAbstract mGatewareScanner;
  /**
   * Checked only by onScan; onScanForce ignores it.
   */
  private boolean mDisableNormalScan = false;

  private DeviceScanner() {
    final Context ctx = SingletonApplication.INSTANCE.getApplicationContext();
    mListeners = new ArrayList<OnScanListener>();
    mScanners = new HashMap<>();

    // Bluetooth
    BluetoothScanner bluetoothScanner = new BluetoothScanner(ctx) {
      @Override
      public void onScan(Device dev) {
        DeviceScanner.this.onScan(dev);
      }

      @Override
      public void onScanForce(Device dev) {
      }
    };

    mScanners.put("BLE_SCANNER", bluetoothScanner);

    // Fenrofen
    if (BuildConfig.INCLUDE_CAMERA) {
      mScanners.put("FENROFEN_SCANNER", new FenrofenScanner(ctx) {
        @Override
        public void onScan(Device dev) {
          DeviceScanner.this.onScan(dev);
        }

        @Override
        public void onScanForce(Device dev) {
        }
      });
    }

    if (mGatewareScanner == null && ConfigHelper.isAwoX()) {
      // Passes this scanner as the last argument, so Gateware results reach this instance.
      mGatewareScanner = new GatewareScanner(ctx, null, this);
      mScanners.put("GATEWARE_SCANNER", mGatewareScanner);
    }
  }

  /**
   * Disables forwarding of normal scan results to the listeners.
   */
  public void setDisableNormalScan(boolean disableScan) {
    mDisableNormalScan = disableScan;
  }

  public static synchronized DeviceScanner getInstance() {
    if (sInstance == null) {
      // DeviceManager is initialised before the scanners are built.
      DeviceManager.getInstance().init();
      sInstance = new DeviceScanner();
    }
    return sInstance;
  }

  /**
   * Compatible only when both the cloud and the MQTT environment equal the argument; it logs
   * whichever one differs. For example, cloud "a", MQTT "b" and argument "a" give false. It needs
   * the Gateware scanner to exist.
   */
  public boolean isGatewareEnvironmentCompatible(String environment) {
    boolean l4HEnv = false;
    if (mGatewareScanner.getL4HCloudEnvironment().equals(environment)) {
      l4HEnv = mGatewareScanner.getL4HMQTTEnvironment().equals(environment);
      if (!l4HEnv) {
        Log.e(getClass().getName(), "isGatewareEnvironmentCompatible() ? NO : MQTTEnv = " + mGatewareScanner.getL4HMQTTEnvironment() + " appEnv = " + environment);
      }
    } else {
      Log.e(getClass().getName(), "isGatewareEnvironmentCompatible() ? NO : L4HCloudEnv = " + mGatewareScanner.getL4HCloudEnvironment() + " appEnv = " + environment);
    }
    return l4HEnv;
  }

  // -------------------------------------------------------------------------------------------------------
  //region : OnScanListener management

  /**
   * Interface used to listen device scan feedback.
   */
  public interface OnScanListener {

    /**
     * Indicates that an item of an application scan has been found
     */
    public void onScan(DeviceScanner scanner, Device dev);

    /**
     * Indicates that the application scan has started
     */
    public void onScanStarted(DeviceScanner scanner);

    /**
     * Indicates that the application scan has finished
     */
    public void onScanFinished(DeviceScanner scanner);
  }

  /**
   * Call this function to register a listener for application scans feedback
   *
   * @see #unregisterOnScanListener(OnScanListener)
   */
  public void registerOnScanListener(OnScanListener listener) {
    if (!mListeners.contains(listener)) {
      mListeners.add(listener);
    }
  }

  /**
   * Call this function to unregister a listener for application scans feedback
   *
   * @see #registerOnScanListener(OnScanListener)
   */
  public void unregisterOnScanListener(OnScanListener listener) {
    if (mListeners.contains(listener)) {
      mListeners.remove(listener);
    }
  }

  //endregion
  // -------------------------------------------------------------------------------------------------------
  // region // Scans
  public synchronized void startBLEScan() {
    Scanner scanner = mScanners.get("BLE_SCANNER");
    if (scanner != null) {
      mCurrentScanners.add("BLE_SCANNER");
      // Of the start methods, only the BLE and Fenrofen starts post onScanStarted; the Gateware
      // start and startScanAll post nothing.
      scanner.startScan();
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          for (OnScanListener listener : mListeners) {
            listener.onScanStarted(DeviceScanner.this);
          }
        }
      });
    }
  }

  public synchronized void startGatewareScan() {
    Scanner scanner = mScanners.get("GATEWARE_SCANNER");
    if (scanner != null) {
      mCurrentScanners.add("GATEWARE_SCANNER");
      scanner.startScan();
    }
  }

  public synchronized void startFenrofenScan() {
    if (BuildConfig.INCLUDE_CAMERA) {
      Scanner scanner = mScanners.get("FENROFEN_SCANNER");
      if (scanner != null) {
        mCurrentScanners.add("FENROFEN_SCANNER");
        scanner.startScan();
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            for (OnScanListener listener : mListeners) {
              listener.onScanStarted(DeviceScanner.this);
            }
          }
        });
      }
    }
  }

  /**
   * The single-scanner stop methods post no event; only stopScanAll posts onScanFinished.
   */
  public synchronized void stopBLEScan() {
    Scanner scanner = mScanners.get("BLE_SCANNER");
    if (scanner != null) {
      mCurrentScanners.remove("BLE_SCANNER");
      scanner.stopScan();
    }
  }

  public synchronized void stopGatewareScan() {
    Scanner scanner = mScanners.get("GATEWARE_SCANNER");
    if (scanner != null) {
      mCurrentScanners.remove("GATEWARE_SCANNER");
      scanner.stopScan();
    }
  }

  public synchronized void stopFenrofenScan() {
    if (BuildConfig.INCLUDE_CAMERA) {
      Scanner scanner = mScanners.get("FENROFEN_SCANNER");
      if (scanner != null) {
        mCurrentScanners.remove("FENROFEN_SCANNER");
        scanner.stopScan();
      }
    }
  }

  public synchronized void startScanAll() {
    // Marks Gateware and BLE as current even if not registered; Fenrofen starts but is not recorded,
    // and no onScanStarted is posted.
    mCurrentScanners.add("GATEWARE_SCANNER"); //add gateware scanner always
    mCurrentScanners.add("BLE_SCANNER"); //add ble scanner for bluetooth mesh
    for (Scanner scan : mScanners.values()) {
      scan.startScan();
    }
  }

  public synchronized void stopScanAll() {
    for (Scanner scan : mScanners.values()) {
      scan.stopScan();
    }
    // Clears every key, including ones that startScanAll recorded for scanners that were never
    // registered.
    mCurrentScanners.clear();
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        for (OnScanListener listener : mListeners) {
          listener.onScanFinished(DeviceScanner.this);
        }
      }
    });
  }

  public synchronized void stopBLEScanThenConnect(final BluetoothGattManager bluetoothGattManager, final BluetoothDevice mBluetoothDevice) {
    Scanner bleScanner = mScanners.get("BLE_SCANNER");
    if (bleScanner != null) {
      // Stopping and connecting run in that order on the handler thread. If no BLE scanner is
      // registered, neither happens.
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          try {
            mScanners.get("BLE_SCANNER").stopScan();
          } catch (NullPointerException e) {
            // A missing BLE scanner is recorded to Crashlytics under a marker message, and the
            // connect still goes ahead.
            FirebaseCrashlytics.getInstance().recordException(new NumberFormatException(
                    "AWOX_CAUGHT_EXCEPTION_NPE_CAUGHT_IN_STOPSCAN"));
            e.printStackTrace();
          }
          bluetoothGattManager.connect(mBluetoothDevice);
        }
      });
    }
  }

  public boolean isCurrentBLEScanner(){
    // True only while "BLE_SCANNER" is recorded, whether by startBLEScan or by startScanAll.
    return !mCurrentScanners.isEmpty() && mCurrentScanners.contains("BLE_SCANNER");
  }

  public synchronized void restoreBLEScanAfterConnect() {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        // Restarts BLE scanning without touching mCurrentScanners and without notifying listeners.
        mScanners.get("BLE_SCANNER").startScan();
      }
    });
  }

  /*
  * Forwards the device to the listeners even when normal scan is disabled.
  * */
  @Override
  public void onScanForce(final Device dev) {
    Log.v(DeviceScanner.class.getSimpleName(), "onScan  device : " + dev + " uuid:" + dev.uuid);
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        // Iterating a copy lets a listener register or unregister from inside onScan.
        for (OnScanListener listener : new ArrayList<OnScanListener>(mListeners)) {
          Log.v(DeviceScanner.class.getSimpleName(), "onScan  listener : "+ listener+"device : " + dev + " uuid:" + dev.uuid);

          listener.onScan(DeviceScanner.this, dev);

        }
      }
    });
  }

  // endregion
  @Override
  public void onScan(final Device dev) {
    // When normal scan is disabled, results are dropped here; only onScanForce still reaches
    // listeners.
    if (!mDisableNormalScan)
    {
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          for (OnScanListener listener : new ArrayList<OnScanListener>(mListeners)) {
            listener.onScan(DeviceScanner.this, dev);
          }
        }
      });
    }
  }
  //--------------------------------------------------------------------------------------------------------------------------

  // region // Restart scans
  public void restartBLEScan() {
    // Handler on the calling thread's looper. After one second it calls startBLEScan, which posts
    // onScanStarted again.
    Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        DeviceScanner.this.startBLEScan();
      }
    }, 1000);
  }

  /**
   * Part of the Scanner interface only: it starts nothing and returns false. Use startScanAll or
   * the per-scanner methods instead.
   */
  @Override
  public boolean startScan() {
    return false;
  }

  @Override
  public boolean stopScan() {
    return false;
  }

  // endregion
  // Gateware management
  // -------------------------------------------------------------------------------------------------------
  public List<Device> getGatewareDevicesConverted() {
    // Returns an empty list when no Gateware scanner exists; devices that fail to convert are
    // skipped.
    List<Device> result = new ArrayList<>();
    if (mGatewareScanner != null) {
      for (IGWDevice device : mGatewareScanner.getDevices().values()) {
        Device meshDevice = Device.getGatewareDevice(device);
        if (meshDevice != null) {
          result.add(meshDevice);
        }
      }
    }
    return result;
  }

  public IGWDevice getGatewareDevicesByKey(String key) {
    for (IGWDevice device : mGatewareScanner.getDevices().values()) {
      // Removes every "provider_" occurrence before comparing. ID "p_abc" with provider "p"
      // matches key "abc".
      String uuid = device.getID().replace(device.getProvider() + "_", "");
      if (uuid.equals(key)) {
        return device;
      }
    }
    return null;
  }

  public void unlinkBridgeAndShutdown() {
    if (mGatewareScanner != null) {
      mGatewareScanner.unlinkBridges();
    }
  }

  public static String getRefactorUuid(IGWDevice device) {
    String uuid = device.getID();
    // Strips only when the ID starts with "provider_". "p_12" gives "12", while "12" stays "12".
    if (uuid.startsWith(device.getProvider() + "_")) {
      uuid = uuid.replace(device.getProvider() + "_", "");
    }
    return uuid;
  }

  public GatewareScannerAbstract getGatewareScanner(){
    return mGatewareScanner;
  }

  public FenrofenScanner getFenrofenScanner() {
    Scanner scanner = mScanners.get("FENROFEN_SCANNER");
    // Returns null when no Fenrofen scanner is registered.
    if (scanner instanceof FenrofenScanner) {
      return (FenrofenScanner)scanner;
    }

    return null;
  }

  public BluetoothScanner getBleScanner() {
    Scanner scanner = mScanners.get("BLE_SCANNER");
    if (scanner instanceof BluetoothScanner) {
      return (BluetoothScanner)scanner;
    }

    return null;
  }

  //-------------------------------------------------------------------------
  //get homeMeshNetworkName from bleScanner
  public String getHomeMeshNetworkName() {
    // Casts without a check; the constructor always registers a BluetoothScanner under this key.
    return ((BluetoothScanner) mScanners.get("BLE_SCANNER")).getHomeMeshNetworkName();
  }

  public boolean isBluetoothOn() {
    Scanner bleScanner = mScanners.get("BLE_SCANNER");
    // Returns false if no BLE scanner is registered.
    return bleScanner != null && ((BluetoothScanner)bleScanner).isBluetoothOn();
  }
}
