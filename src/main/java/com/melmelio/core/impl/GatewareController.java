/*
 * Connects one app device to a gateware device object, which may be a bridge, light, actuator or
 * sensor. String-keyed property reads and writes become calls on the matching gateware interface.
 * writeInternal and readInternal both check first that the property is in the device's property
 * list. They then branch on the property name, cast the stored device to the interface that branch
 * needs, and report through the onWrite and onRead callbacks. Most writes are asynchronous:
 * onWrite fires only from a GWListener success callback, and failures are only logged. Nothing is
 * sent until setGatewareDevice has stored a device, and reset clears it again.
 */
package com.melmelio.core.impl;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.model.schedules.DawnSimulator;
import com.melmelio.core.model.schedules.Nightlight;
import com.melmelio.core.model.schedules.PlugSchedule;
import com.melmelio.core.model.schedules.PresenceSimulator;
import com.melmelio.core.model.schedules.Program;
import com.melmelio.core.model.schedules.Schedule;
import com.melmelio.core.model.schedules.ScheduleTimer;
import com.melmelio.core.model.schedules.ThermoSchedule;
import com.melmelio.gateware.light.LightDevice;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.connection.ConnectionState;
import com.melmelio.gateware.resource.device.ColorMode;
import com.melmelio.gateware.resource.device.IActuatorDevice;
import com.melmelio.gateware.resource.device.IBridgeDevice;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.device.ILightDevice;
import com.melmelio.gateware.resource.device.ISensorDevice;
import com.melmelio.gateware.resource.device.ISwitchableDevice;
import com.melmelio.gateware.resource.device.MeshGroupDevice;
import com.melmelio.gateware.resource.device.UpgradeStatus;
import com.melmelio.gateware.resource.rswitch.CalibrationAction;
import com.melmelio.gateware.resource.rswitch.CalibrationState;
import com.melmelio.gateware.resource.rswitch.MovementAllowed;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryState;
import com.melmelio.gateware.resource.zigbee.ZigbeeNetworkState;
import com.melmelio.smart.control.common.Log;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds at most one gateware device at a time; because one controller class serves bridges,
 * lights, actuators and sensors, each operation checks or casts the device type it needs.
 */
public class GatewareController extends DeviceController implements GatewareControllerInterface {

    /**
     * Fallback that getActiveMonitoringDuration returns when no gateware device is held; it is
     * public, static and not final, so any code can change it for all instances.
     */
    public static int DEFAULT_ACTIVE_MONITORING_DURATION = 60;

    /**
     * Set by setGatewareDevice and cleared by reset; while it is null, writeInternal logs and
     * returns and isConnected reports false.
     */
    private IGWDevice mGatewareDevice;
    /**
     * Bound to the main looper; the disconnect callbacks post onDisconnected through it so the
     * state change runs on the main thread.
     */
    final private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Last known light brightness in percent, refreshed when a light connects, after a successful
     * brightness write and on every brightness read.
     */
    private int mBrightness;
    /**
     * True while a color or white temperature write is pending; both properties share it, so a
     * color write issued during a temperature write is dropped, not queued, and the reverse.
     */
    private boolean mLockColor = false;
    /**
     * True while a brightness write is pending; further brightness writes are dropped until that
     * request's success or error callback clears it.
     */
    private boolean mLockBrightness = false;
    // Variable that keeps the current sequence's id
    private Integer currentSequenceId;
    // Variable that keeps the colors of the current sequence
    private static ArrayList<Integer> mCurrentSequence;
    /**
     * Only read and written through the accessors below; the power_energy_overload read asks the
     * actuator directly and does not touch this field.
     */
    private int energyOverload = 0;

    /**
     * The gateware device is not known at construction; it is attached later through
     * setGatewareDevice.
     */
    public GatewareController(Device device) {
        super(device);
    }

    public int getEnergyOverload() {
        return energyOverload;
    }

    public void setEnergyOverload(int energyOverload) {
        this.energyOverload = energyOverload;
    }

    /**
     * The device is stored before the descriptor check, so it stays attached even when the
     * descriptor is null and the property additions are skipped. An actuator that supports
     * schedules2 gains plug_add_schedule, and a bridge with Zigbee network support gains
     * z3_pairing. Other device types, and actuators without schedules2, add nothing.
     */
    @Override
    public void setGatewareDevice(IGWDevice inDevice) {
        mGatewareDevice = inDevice;
        final DeviceDescriptor deviceDescriptor = getDevice().getDeviceDescriptor();
        if (deviceDescriptor == null)
            return;

        if (mGatewareDevice instanceof IActuatorDevice) {
            // init plug properties
            final IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            // Test if the new scheduling system for plugs is supported
            if (actuator.supportSchedules2()) {
                deviceDescriptor.addProperty("plug_add_schedule");
            }
        } else if (mGatewareDevice instanceof IBridgeDevice && ((IBridgeDevice) mGatewareDevice).supportsZigbeeNetwork()) {
            deviceDescriptor.addProperty("z3_pairing");
        }
    }

    public IGWDevice getGatewareDevice() {
        return mGatewareDevice;
    }

    /**
     * Only lights have a master bridge here: the light's bridge is turned into a UUID by
     * DeviceScanner.getRefactorUuid and looked up in DeviceManager. Non-lights and lights without
     * a bridge return null.
     */
    @Override
    public Device getMasterBridgeDevice() {
        if (mGatewareDevice instanceof ILightDevice) {
            ILightDevice light = (ILightDevice) mGatewareDevice;
            if (light.getBridge() != null) {
                return DeviceManager.getInstance().getDeviceByUUID(DeviceScanner.getRefactorUuid(light.getBridge()));
            }
        }
        return null;
    }

    /**
     * Only bridges open a real connection, and its outcome arrives later as onConnected, or
     * onDisconnected with the library's status code. Lights and actuators are reported connected
     * at once, and a light's brightness is cached right after. Any other device type, including
     * null, gets neither callback.
     */
    @Override
    public void connectInternal() {
        if (mGatewareDevice instanceof IBridgeDevice) {
            ((IBridgeDevice) mGatewareDevice).connect(new GWListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    GatewareController.this.onConnected();
                }

                @Override
                public void onError(int statusCode, String s) {
                    Log.e(this, "Error on connect %d %s %s", statusCode, s, mGatewareDevice.getName());
                    GatewareController.this.onDisconnected(statusCode);
                }
            });
        } else if (mGatewareDevice instanceof ILightDevice) {
            onConnected();
            mBrightness = ((ILightDevice) mGatewareDevice).getBrightness();
        } else if (mGatewareDevice instanceof IActuatorDevice) {
            onConnected();
        }
    }

    /**
     * Both overrides delegate unchanged to the base class; they are the entry points the connect
     * and disconnect listeners call into.
     */
    @Override
    protected void onConnected() {
        super.onConnected();
    }

    @Override
    protected boolean onDisconnected(int eventCode) {
        return super.onDisconnected(eventCode);
    }

    /**
     * Only a bridge whose connection state is Connected gets a disconnect call. Lights, actuators
     * and bridges in any other state get no call and no onDisconnected. Success and error are
     * handled alike: both post onDisconnected(-1) to the main thread, so the controller ends up
     * disconnected even when the bridge reports a failure.
     */
    @Override
    public void disconnectInternal() {
        if (mGatewareDevice != null && mGatewareDevice instanceof IBridgeDevice) {
            IBridgeDevice bridge = ((IBridgeDevice) mGatewareDevice);
            if (bridge.getConnectionState() != null && bridge.getConnectionState() == ConnectionState.Connected) {
                bridge.disconnect(new GWListener() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                GatewareController.this.onDisconnected(-1);
                            }
                        });
                    }

                    @Override
                    public void onError(int statusCode, String s) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                GatewareController.this.onDisconnected(-1);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Matches case-insensitively, so "UP" gives MovementAllowed.Up; any other text, including
     * null, yields null, which movement_linear passes on to doRequestedAction as is.
     */
    MovementAllowed getMovementAllowedFromString(String str) {
        if ("up".equalsIgnoreCase(str)) {
            return MovementAllowed.Up;
        } else if ("down".equalsIgnoreCase(str)) {
            return MovementAllowed.Down;
        } else if ("stop".equalsIgnoreCase(str)) {
            return MovementAllowed.Stop;
        }
        return null;
    }

    /**
     * Writes one property; args holds property-specific values whose types are fixed by the casts
     * in each branch, for example an Integer for power_state and a String for movement_linear, so
     * a value of another type throws ClassCastException. Both guards run before any cast. Most
     * branches call onWrite only from the success callback, with the requested value, so a failed
     * write produces no onWrite.
     */
    @Override
    public void writeInternal(final String property, Object... args) {
        if (mGatewareDevice == null) {
            Log.e(this, "writeInternal() Cannot write parentProperty because gateware device is null %s" , property);
            return;
        }

        if (mDevice == null || !mDevice.getProperties().contains(property)) {
            Log.e(this, "mDevice null or Property to write not supported " + property + "; mGatewareDevice:" + mGatewareDevice + "; mDevice:" + mDevice);
            return;
        }
        // Default listener, used here only by power_state: it ignores success and logs errors, so
        // a power change is never confirmed through onWrite.
        GWListener listener = new GatewareControllerListener();
        if ("power_state".equals(property)) {
            // Only 1 powers on; every other value, not just 0, powers off. The cast assumes the
            // device implements ISwitchableDevice.
            int powerState = (int) args[0];
            ISwitchableDevice switchableDevice = (ISwitchableDevice) mGatewareDevice;
            if (powerState == 1) {
                switchableDevice.powerOn(listener);
            } else {
                switchableDevice.powerOff(listener);
            }
        } else if ("movement_linear".equals(property)) {
            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            final String mvt = (String) args[0];
            // onWrite echoes the original string, not the parsed MovementAllowed value.
            actuator.doRequestedAction(getMovementAllowedFromString(mvt), new GWListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    GatewareController.this.onWrite(property, mvt);
                }

                @Override
                public void onError(int code, String s) {
                    Log.e(this, "doRequestedAction() onError : s = " + s);
                }
            });
        } else if ("calibration_reset".equals(property)) {
            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            // The three calibration properties each map to one CalibrationAction (Reset, Down and
            // Up) and report onWrite with no value.
            actuator.doRequestedAction(CalibrationAction.Reset, new GWListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    GatewareController.this.onWrite(property);
                }

                @Override
                public void onError(int code, String s) {
                    Log.e(this, "doRequestedAction() 'reset'; onError : s = " + s);
                }
            });
        } else if ("start_calibration_down".equals(property)) {
            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            actuator.doRequestedAction(CalibrationAction.Down, new GWListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    GatewareController.this.onWrite(property);
                }

                @Override
                public void onError(int code, String s) {
                    Log.e(this, "doRequestedAction() 'down'; onError : s = " + s);
                }
            });
        } else if ("start_calibration_up".equals(property)) {
            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            actuator.doRequestedAction(CalibrationAction.Up, new GWListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    GatewareController.this.onWrite(property);
                }

                @Override
                public void onError(int code, String s) {
                    Log.e(this, "doRequestedAction() 'up'; onError : s = " + s);
                }
            });
        } else if ("calibration_open_level".equals(property)) {
            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            // levelPercent is sent without a range check and echoed unchanged to onWrite on
            // success.
            final int levelPercent = (int) args[0];
             actuator.setShuterOpenLevel(levelPercent, new GWListener() {
                @Override
                public void onSuccess(JSONObject result) {
                     GatewareController.this.onWrite(property, levelPercent);
                }
                @Override
                public void onError(int code, String s) {
                    Log.e(this, "setShuterOpenLevel() onError : s = " + s);
                }
            });
        } else if ("thermostat_temperature".equals(property)) {
            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            // args[0] must be a boxed Double, since the cast unboxes it; an Integer argument
            // throws ClassCastException.
            final double value = (double) args[0];
            actuator.setThermoTemperature(value, new GWListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    GatewareController.this.onWrite(property, value);
                }
                @Override
                public void onError(int code, String s) {
                    Log.e(this, "setThermoTemperature() onError : s = " + s);
                }
            });
        } else if ("thermostat_mode".equals(property)) {
            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            final String mode = (String) args[0];
            // thermostat_mode and thermostat_config both send the string from args[0] unchanged
            // and echo the same string to onWrite.
            actuator.setThermoMode(mode, new GWListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    GatewareController.this.onWrite(property, mode);
                }
                @Override
                public void onError(int code, String s) {
                    Log.e(this, "setThermoMode() onError : s = " + s);
                }
            });
        } else if ("thermostat_config".equals(property)) {
            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            final String mode = (String) args[0];
            actuator.setThermoConfig(mode, new GWListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    GatewareController.this.onWrite(property, mode);
                }
                @Override
                public void onError(int code, String s) {
                    Log.e(this, "setThermoConfig() onError : s = " + s);
                }
            });
        } else if ("thermostat_child_lock".equals(property)) {
            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            // args[0] must be a Boolean; the same value is echoed to onWrite.
            final boolean status = (boolean) args[0];
            actuator.setThermoChildlock(status, new GWListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    GatewareController.this.onWrite(property, status);
                }
                @Override
                public void onError(int code, String s) {
                    Log.e(this, "setThermoChildlock() onError : s = " + s);
                }
            });
        } else if ("thermostat_schedule".equals(property)) {
            // The schedule is serialized with encodeDescriptionAsJSON before sending, while
            // onWrite receives the original ThermoSchedule object.
            final ThermoSchedule thermoSchedule = (ThermoSchedule) args[0];
            JSONObject desc = thermoSchedule.encodeDescriptionAsJSON();
            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            actuator.setThermoSchedule(desc, new GWListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    GatewareController.this.onWrite(property, thermoSchedule);
                }

                @Override
                public void onError(int code, String s) {
                    Log.e(this, "error : %s", s);
                }
            });
        } else if ("white_brightness".equals(property) || "color_brightness".equals(property)) {
            // A brightness write that arrives while another is pending is dropped without logging
            // or onWrite; the lock is taken only after the type check, so a non-light never leaves
            // it set.
            if (mLockBrightness)
                return;
            if (!(mGatewareDevice instanceof ILightDevice)) {
                Log.e(this, "mGatewareDevice is not an ILightDevice => Cannot set brightness parentProperty of an instance of " + mGatewareDevice.getClass().getName() + " name = " + mGatewareDevice.getName());
                return;
            }
            mLockBrightness = true;
            ILightDevice light = (ILightDevice) mGatewareDevice;
            // Zero is raised to 1 so the request never sends 0 percent: 0 becomes 1 and 50 stays
            // 50, while negative values pass through. mBrightness and onWrite both get the
            // adjusted value, so a write of 0 is reported as 1.
            final int percent = ((int) args[0] == 0 ? 1 : (int) args[0]);
            light.setBrightness(percent, new GWListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    mLockBrightness = false;
                    mBrightness = percent;
                    GatewareController.this.onWrite(property, percent);
                }

                @Override
                public void onError(int code, String s) {
                    mLockBrightness = false;
                }
            });
        } else if ("white_temperature".equals(property)) {
            if (mLockColor)
                return; // wait for last request to be done
            if (!(mGatewareDevice instanceof ILightDevice)) {
                Log.e(this, "mGatewareDevice is not an ILightDevice => Cannot set white temperature parentProperty of an instance of " + mGatewareDevice.getClass().getName() + " name = " + mGatewareDevice.getName());
                return;
            }
            mLockColor = true;
            ILightDevice light = (ILightDevice) mGatewareDevice;
            final int temp = (int) args[0];
            // The app value is mirrored before sending: a write of 30 sends 70 to the light, and
            // onWrite reports the original 30. readInternal mirrors back, so a later read returns
            // 30.
            light.setTemperature(reverseTemperature(temp), new GWListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    mLockColor = false;
                    GatewareController.this.onWrite(property, temp);
                }

                @Override
                public void onError(int code, String s) {
                    mLockColor = false;
                    Log.e(this, "error : %s", s);
                }
            });
        } else if ("color".equals(property)) {
            // Shares mLockColor with white_temperature, so this write is dropped while a
            // temperature write is still pending.
            if (mLockColor)
                return; // wait for last request to be done
            if (!(mGatewareDevice instanceof ILightDevice)) {
                Log.e(this, "mGatewareDevice is not an ILightDevice => Cannot set color parentProperty of an instance of " + mGatewareDevice.getClass().getName() + " name = " + mGatewareDevice.getName());
                return;
            }
            mLockColor = true;
            ILightDevice light = (ILightDevice) mGatewareDevice;
            final int color = (int) args[0];
            // The color int is sent unchanged; only the read path changes it, by forcing full HSV
            // value. The error callback releases the lock without logging.
            light.setColor(color, new GWListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    mLockColor = false;
                    GatewareController.this.onWrite(property, color);
                }

                @Override
                public void onError(int code, String error) {
                    mLockColor = false;
                }
            });
        } else if ("color_sequence_colors".equals(property)) {
            // An explicit list takes precedence; a null list falls back to mCurrentSequence, and
            // when that is null too nothing is sent. args[1] must hold the cycle count as an
            // Integer.
            ArrayList<Integer> colorList = (ArrayList<Integer>) args[0];
            if (colorList == null) {
                if (mCurrentSequence == null)
                    return;

                colorList = mCurrentSequence;
            }
            final int cycles = (int) args[1];
            // The boxed list is copied into an int array for setColorAnimation; a null element
            // throws NullPointerException while unboxing.
            int[] colors = new int[colorList.size()];
            for (int i = 0; i < colorList.size(); i++) {
                colors[i] = (int) colorList.get(i);
            }
            ((ILightDevice) mGatewareDevice).setColorAnimation(colors, 8, cycles, new GWListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    GatewareController.this.onWrite(property);
                }

                @Override
                public void onError(int code, String s) {
                    Log.e(this, "error : %s", s);
                }
            });
        } else if ("color_sequence_preset".equals(property)) {

            if (!(mGatewareDevice instanceof ILightDevice)) {
                Log.e(this, "mGatewareDevice is not an ILightDevice => Cannot set sequence parentProperty of an instance of " + mGatewareDevice.getClass().getName() + " name = " + mGatewareDevice.getName());
                return;
            }

            int sequenceIndex;

            // If no sequence or preset id is provided, it means we keep the current sequence id
            if (args[0] != null) {
                int presetId = (int) args[0];

                // map the preset id to the gateware sequence index
                if (presetId == 1) {
                    sequenceIndex = 1;
                } else if (presetId == 4) {
                    sequenceIndex = 2;
                } else if (presetId == 2) {
                    sequenceIndex = 3;
                } else if (presetId == 6) {
                    sequenceIndex = 4;
                } else if (presetId == 3) {
                    sequenceIndex = 5;
                } else if (presetId == 5) {
                    sequenceIndex = 6;
                } else {
                    sequenceIndex = 0;
                }

                // The mapped index, not the preset id, is remembered, so a later write with a null
                // preset resends the same gateware index.
                this.currentSequenceId = sequenceIndex;
            } else {
                // A null preset with no earlier explicit preset on this instance sends nothing.
                if (currentSequenceId == null)
                    return;

                sequenceIndex = currentSequenceId;
            }

            final int cycles = (int) args[1];
            ((ILightDevice) mGatewareDevice).setColorAnimationWifiLight(sequenceIndex, 8000, cycles, new GWListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    GatewareController.this.onWrite(property);
                }

                @Override
                public void onError(int code, String s) {
                    Log.e(this, "error : %s", s);
                }
            });
        } else if ("power_active_monitoring_duration".equals(property)) {
            // Success is ignored, so this property never triggers onWrite; the duration is passed
            // on without a check.
            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            final int duration = (int) args[0];
            actuator.setActiveMonitoringDuration(duration, new GWListener() {
                @Override
                public void onSuccess(JSONObject result) {
                }

                @Override
                public void onError(int code, String s) {
                    Log.e(this, "setActiveMonitoringDuration() onError : s = " + s);
                }
            });
        } else if ("scenes".equals(property)) {
            ILightDevice light = (ILightDevice) mGatewareDevice;
            final boolean store = (boolean) args[0];
            final int presetId = (int) args[1] - 1; // ID of preset starts at 1, controller on 0
            // true calls storePreset and false restorePreset on the shifted slot; for example args
            // (true, 1) store into slot 0. onWrite receives the flag and the zero-based id, not
            // the id the caller passed.
            if (store) {
                light.storePreset(presetId, new GWListener() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        GatewareController.this.onWrite(property, store, presetId);
                    }

                    @Override
                    public void onError(int code, String s) {
                        Log.e(this, "storePreset() PROPERTY_SCENES onError : s = " + s);
                    }
                });
            } else {
                light.restorePreset(presetId, new GWListener() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        GatewareController.this.onWrite(property, store, presetId);
                    }

                    @Override
                    public void onError(int code, String s) {
                        Log.e(this, "restorePreset() PROPERTY_SCENES onError : s = " + s);
                    }
                });
            }
        } else if ("timer".equals(property)) {
            // The timer, nightlight, dawn_simulator and program branches share one pattern: encode
            // the schedule to JSON, hand its class's GATEWARE_SCHEDULE_TYPE and its enabled flag
            // to the light's setSchedule, and echo the schedule object to onWrite on success.
            final ScheduleTimer timerSched = (ScheduleTimer) args[0];
            JSONObject desc = timerSched.encodeDescriptionAsJSON();
            ILightDevice light = (ILightDevice) mGatewareDevice;
            light.setSchedule(ScheduleTimer.GATEWARE_SCHEDULE_TYPE, timerSched.enabled, desc, new GWListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    GatewareController.this.onWrite(property, timerSched);
                }

                @Override
                public void onError(int code, String s) {
                    Log.e(this, "error : %s", s);
                }
            });
        } else if ("nightlight".equals(property)) {
            final Nightlight nightLightSched = (Nightlight) args[0];
            JSONObject desc = nightLightSched.encodeDescriptionAsJSON();
            ILightDevice light = (ILightDevice) mGatewareDevice;
            light.setSchedule(Nightlight.GATEWARE_SCHEDULE_TYPE, nightLightSched.enabled, desc, new GWListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    GatewareController.this.onWrite(property, nightLightSched);
                }

                @Override
                public void onError(int code, String s) {
                    Log.e(this, "error : %s", s);
                }
            });
        } else if ("dawn_simulator".equals(property)) {
            final DawnSimulator colorWakeSched = (DawnSimulator) args[0];
            JSONObject desc = colorWakeSched.encodeDescriptionAsJSON();
            ILightDevice light = (ILightDevice) mGatewareDevice;
            light.setSchedule(DawnSimulator.GATEWARE_SCHEDULE_TYPE, colorWakeSched.enabled, desc, new GWListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    GatewareController.this.onWrite(property, colorWakeSched);
                }

                @Override
                public void onError(int code, String s) {
                    Log.e(this, "error : %s", s);
                }
            });
        } else if ("presence_simulator".equals(property)) {
            // Lights use the presence simulator's own schedule type and encoding; any other device
            // is cast to IActuatorDevice and written to the "switchpresence" slot.
            if (mGatewareDevice instanceof ILightDevice) {
                final PresenceSimulator presenceSched = (PresenceSimulator) args[0];
                JSONObject desc = presenceSched.encodeDescriptionAsJSON();
                ILightDevice light = (ILightDevice) mGatewareDevice;
                light.setSchedule(PresenceSimulator.GATEWARE_SCHEDULE_TYPE, presenceSched.enabled, desc, new GWListener() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        GatewareController.this.onWrite(property, presenceSched);
                    }

                    @Override
                    public void onError(int code, String s) {
                        Log.e(this, "error : %s", s);
                    }
                });
            } else {    // plug case
                final PresenceSimulator presenceSched = (PresenceSimulator) args[0];
                IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
                // Schedules2 devices get encodeDescriptionAsJSON2; older actuators get
                // encodeDescriptionAsJSONWithoutScene.
                JSONObject desc = actuator.supportSchedules2() ? presenceSched.encodeDescriptionAsJSON2() : presenceSched.encodeDescriptionAsJSONWithoutScene();

                actuator.setSchedule("switchpresence", presenceSched.enabled, desc, new GWListener() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        GatewareController.this.onWrite(property, presenceSched);
                    }

                    @Override
                    public void onError(int code, String s) {
                        Log.e(this, "error : %s", s);
                    }
                });
            }
        } else if ("program".equals(property)) {
            final Program colorTransitionSched = (Program) args[0];
            JSONObject desc = colorTransitionSched.encodeDescriptionAsJSON();
            ILightDevice light = (ILightDevice) mGatewareDevice;
            light.setSchedule(Program.GATEWARE_SCHEDULE_TYPE, colorTransitionSched.enabled, desc, new GWListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    GatewareController.this.onWrite(property, colorTransitionSched);
                }

                @Override
                public void onError(int code, String s) {
                    Log.e(this, "error : %s", s);
                }
            });
        } else if ("plug_mesh_schedule".equals(property)) {
            final PlugSchedule sched = (PlugSchedule) args[0];
            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            boolean sched2 = actuator.supportSchedules2();
            // On schedules2 devices, plug schedules start at slot 2, so schedule index 0 is
            // written to slot 2 and index 3 to slot 5; legacy devices use the index as is.
            // readInternal applies the opposite shift.
            int schedIdOffset = sched2 ? 2 : 0;
            // The nested choice picks encodeDescriptionAsJSON2 whenever schedules2 is supported;
            // isEmpty is consulted here only for legacy devices.
            JSONObject desc = sched2 ? sched.encodeDescriptionAsJSON2() : sched.isEmpty() ? new JSONObject() : sched.encodeDescriptionAsJSON();
            // With schedules2, an empty schedule deletes the device slot instead of writing an
            // empty description. Legacy devices always get a write, empty for an empty schedule.
            if (sched2 && sched.isEmpty()) {
                // Deleting still reports onWrite with the empty schedule, so callers get the same
                // callback as for a write.
                actuator.deleteSchedule(sched.index + schedIdOffset, new GWListener() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        GatewareController.this.onWrite(property, sched);
                    }

                    @Override
                    public void onError(int code, String s) {
                        Log.e(this, "error : %s", s);
                    }
                });
            } else {
                actuator.setPlugSchedule(sched.index + schedIdOffset, sched.enabled, desc, new GWListener() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        GatewareController.this.onWrite(property, sched);
                    }

                    @Override
                    public void onError(int code, String s) {
                        Log.e(this, "error : %s", s);
                    }
                });
            }
        } else if ("actuator_time".equals(property)) {
            final ScheduleTimer sched = (ScheduleTimer) args[0];
            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            // Always targets the actuator's "switchtimer" slot; the encoding follows
            // supportSchedules2, as in the presence_simulator branch.
            JSONObject desc = actuator.supportSchedules2() ? sched.encodeDescriptionAsJSON2() : sched.encodeDescriptionAsJSON();
            actuator.setSchedule("switchtimer", sched.enabled, desc, new GWListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    GatewareController.this.onWrite(property, sched);
                }

                @Override
                public void onError(int code, String s) {
                    Log.e(this.getClass().getName(), "PROPERTY_ACTUATOR_TIMER write error : %s", s);
                }
            });
        } else if ("plug_led".equals(property)) {
            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            int quietMode = (boolean) args[0] ? 0 : 1; // led == quiet mode, led activated => quiet mode at 0
            // Success is ignored, so plug_led never calls onWrite; the new state is only seen on a
            // later read.
            actuator.setQuietMode(quietMode, new GWListener() {
                @Override
                public void onSuccess(JSONObject result) {
                }

                @Override
                public void onError(int code, String s) {
                    Log.e(this, "error : %s", s);
                }
            });
        } else if ("dio1_pairing".equals(property)) {
            if (mGatewareDevice == null) {
                Log.e(this, "PROPERTY_DIO1_PAIRING() mGatewareDevice is null");
                return;
            }
            final String pairingMode = (String) args[0];
            final String deviceId = mGatewareDevice.getID();
            // Pairing goes through the gateware manager reached via DeviceScanner, not through the
            // device object, and is keyed by the device's ID; both outcomes are only logged.
            DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().dio1Provision(pairingMode, deviceId, new GWListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    Log.i(this.getClass().getName(), "dio1Provision() OK for " + pairingMode);
                }

                @Override
                public void onError(int code, String s) {
                    Log.e(this.getClass().getName(), "dio1Provision() error : " + s + " for " + pairingMode);
                }
            });
        } else if ("z3_pairing".equals(property)) {
            if (mGatewareDevice == null) {
                Log.e(this, "PROPERTY_Z3_PAIRING mGatewareDevice is null");
                return;
            }
            IBridgeDevice bridge = (IBridgeDevice) mGatewareDevice;
            final String pairingMode = (String) args[0];
            // Modes are compared case-sensitively, and "form" builds a network only when the
            // network is not already Up. A mode other than form, leave, open or close does
            // nothing, and a null mode throws NullPointerException. No branch here calls onWrite.
            if (pairingMode.equals("form")) {
                if (bridge.getZigbeeNetworkState() != ZigbeeNetworkState.Up) {
                    bridge.formZigbeeNetwork(new GWListener() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            Log.i(this.getClass().getName(), "formZigbeeNetwork() OK");
                        }

                        @Override
                        public void onError(int code, String s) {
                            Log.e(this.getClass().getName(), "formZigbeeNetwork() error : " + s);
                        }
                    });
                }
            } else if (pairingMode.equals("leave")) {
                bridge.leaveZigbeeNetwork(new GWListener() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        Log.i(this.getClass().getName(), "leaveZigbeeNetwork() OK");
                    }

                    @Override
                    public void onError(int code, String s) {
                        Log.e(this.getClass().getName(), "leaveZigbeeNetwork() error : " + s);
                    }
                });
            } else if (pairingMode.equals("open")) {
                // Passes 180 to openZigbeeNetwork; the result is only logged.
                bridge.openZigbeeNetwork(180, new GWListener() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        Log.i(this.getClass().getName(), "openZigbeeNetwork() OK");
                    }

                    @Override
                    public void onError(int code, String s) {
                        Log.e(this.getClass().getName(), "openZigbeeNetwork() error : " + s);
                    }
                });
            } else if (pairingMode.equals("close")) {
                bridge.closeZigbeeNetwork(new GWListener() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        Log.i(this.getClass().getName(), "closeZigbeeNetwork() OK");
                    }

                    @Override
                    public void onError(int code, String s) {
                        Log.e(this.getClass().getName(), "closeZigbeeNetwork() error : " + s);
                    }
                });
            }
        } else if ("pts".equals(property)) {
            final String pts = (String) args[0];
            // setPTS is declared on IGWDevice, so this branch needs no cast and accepts any device
            // type; success is ignored.
            mGatewareDevice.setPTS(pts, new GWListener() {
                @Override
                public void onSuccess(JSONObject result) {
                }

                @Override
                public void onError(int code, String s) {
                    Log.e(this, "error : %s", s);
                }
            });
        } else {
            // Reached only for a property that passed the support check but has no branch here.
            Log.e(this, "writeInternal() Property not found : %s for device %s", property, mGatewareDevice.getName());
        }
    }

    /**
     * Sends one of four light properties to a mesh group through the given bridge instead of to
     * mGatewareDevice. It does not check the property list, take the locks or call onWrite; the
     * caller's listener gets the result directly. A null bridge is recorded to Firebase
     * Crashlytics as a non-fatal exception and nothing is sent. Any other property is ignored
     * without a log.
     */
    public void writeInternalForMeshId(int meshGroupId, MeshGroupDevice bridge, GWListener listener, String property, Object... args) {
        if (bridge == null) {
            Exception e = new NullPointerException("AWOX_CAUGHT_EXCEPTION_GATEWARE_NO_MESH_GROUP");
            FirebaseCrashlytics.getInstance().recordException(e);
            return;
        }

        if ("power_state".equals(property)) {
            // Converted to a boolean, so only 1 means on, matching writeInternal.
            final boolean powerOn = (int) args[0] == 1;
            bridge.setPowerState(powerOn, meshGroupId, listener);
        } else if ("white_brightness".equals(property) || "color_brightness".equals(property)) {

            // Same conversions as the single-device writes: brightness 0 is sent as 1, and below,
            // a temperature of 30 is sent as 70.
            final int percent = ((int) args[0] == 0 ? 1 : (int) args[0]);
            bridge.setBrightness(percent, meshGroupId, listener);
        } else if ("white_temperature".equals(property)) {

            final int temp = (int) args[0];
            bridge.setTemperature(reverseTemperature(temp), meshGroupId, listener);
        } else if ("color".equals(property)) {

            final int color = (int) args[0];
            bridge.setColor(color, meshGroupId, listener);
        }
    }

    /**
     * These getters read cached actuator state and return a fixed fallback for any other type or
     * null: -1 for levels and temperatures, false, UpgradeStatus.Unknown, or an empty string.
     */
    public int getShutterOpenLevel() {
        if (mGatewareDevice instanceof IActuatorDevice) {
            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            return actuator.getShuterOpenLevel();
        }
        return -1;
    }

    public double getReadOnlyThermoTemperature() {
        if (mGatewareDevice instanceof IActuatorDevice) {
            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            return actuator.getReadOnlyThermoTemperature();
        }
        return -1;

    }

    /**
     * Returns null when the device is not an actuator or returns no schedule JSON; otherwise the
     * JSON is parsed by ThermoSchedule.getInstanceFromJSON.
     */
    public ThermoSchedule getThermoSchedule() {
        if (mGatewareDevice instanceof IActuatorDevice) {
            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            JSONObject json = actuator.getThermoSchedule();
            if (json != null)
                return ThermoSchedule.getInstanceFromJSON(json);
        }
        return null;
    }

    public double getThermoTemperature() {
        if (mGatewareDevice instanceof IActuatorDevice) {
            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            return actuator.getThermoTemperature();
        }
        return -1;
    }

    /**
     * No listener is passed, so neither success nor failure is reported and onWrite is not called;
     * non-actuators are ignored.
     */
    public void setThermoTemperature(double temperature) {
        if (mGatewareDevice instanceof IActuatorDevice) {
            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            actuator.setThermoTemperature(temperature, null);
        }
    }

    public boolean isUpgradeAutomatic() {
        if (mGatewareDevice instanceof IActuatorDevice) {
            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            return actuator.isUpgradeAutomatic();
        }
        return false;
    }

    public UpgradeStatus upgradeWifiStatus() {
        if (mGatewareDevice instanceof IActuatorDevice) {
            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            return actuator.upgradeWifiStatus();
        }
        return UpgradeStatus.Unknown;
    }

    public UpgradeStatus upgradeMCUStatus() {
        if (mGatewareDevice instanceof IActuatorDevice) {
            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            return actuator.upgradeMCUStatus();
        }
        return UpgradeStatus.Unknown;
    }

    /**
     * The state is turned into its string form by state(); a null state gives "", the same value
     * returned for non-actuators.
     */
    public String getShutterState() {
        if (mGatewareDevice instanceof IActuatorDevice) {
            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            MovementAllowed state = actuator.getShutterState();
            return state != null ? state.state() : "";
        }
        return "";
    }

    /**
     * The fallback here is true, unlike the other getters' false or -1.
     */
    public boolean getShutterResetState() {
        if (mGatewareDevice instanceof IActuatorDevice) {
            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            return actuator.getShuterResetState();
        }
        return true;
    }

    /**
     * Returns 1 only for SwitchBinaryState.On. Any other state gives 0, as does a device that is
     * neither an IActuatorDevice nor a LightDevice, null included. Actuators are checked first,
     * and the light check uses the concrete LightDevice class, whereas readInternal casts to
     * ILightDevice.
     */
    public int getPowerState() {
        SwitchBinaryState powerState;
        {
            IActuatorDevice actuator = null;
            LightDevice light = null;
            if (mGatewareDevice instanceof IActuatorDevice) {
                actuator = (IActuatorDevice) mGatewareDevice;
            } else if (mGatewareDevice instanceof LightDevice) {
                light = (LightDevice) mGatewareDevice;
            } else {
                Log.e(this.getClass().getName(), "getPowerState() GATEWARE DEVICE NOT IDENTIFIED gatewareDevice = " + mGatewareDevice);
                return 0;
            }

            if (actuator != null)
                powerState = actuator.getPowerState();
            else
                powerState = light.getPowerState();
        }

        return powerState == SwitchBinaryState.On ? 1 : 0;
    }

    /**
     * Returns true for On, false for Off, and null for any other state or when no device is held,
     * so callers must handle null before unboxing.
     */
    public Boolean getSensorState() {
        ISensorDevice sensor = (ISensorDevice) mGatewareDevice;

        if (sensor == null) {
            Log.e(this.getClass().getName(), "Sensor unknown as gateware device => CANNOT return state");
            return null;
        }

        Boolean isActive = null;
        if (sensor.getState() == SwitchBinaryState.On) {
            isActive = true;
        } else if (sensor.getState() == SwitchBinaryState.Off) {
            isActive = false;
        } else {
            Log.e(this.getClass().getName(), "Sensor state unknown for sensor " + sensor.getID());
        }
        return isActive;
    }

    /**
     * Reads one property and reports it through onRead, after the same support check as
     * writeInternal. Most branches read state the gateware device already holds and call onRead at
     * once. power_consumption_history_mesh instead loads data through the gateware manager and
     * calls onRead later. Schedule branches call onRead only when the device returns a non-null
     * schedule, so a missing schedule produces no callback.
     */
    @Override
    public void readInternal(final String property, Object... args) {
        if (mDevice == null || !mDevice.getProperties().contains(property)) {
            Log.e(this, "mDevice null or Property to read not supported " + property + "; mGatewareDevice:" + mGatewareDevice + "; mDevice:" + mDevice);
            return;
        }

        if ("power_state".equals(property)) {

            // Actuators are tried first, and every other device is cast to ILightDevice; both
            // paths report 1 for On and 0 otherwise.
            if (mGatewareDevice instanceof IActuatorDevice) {
                IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
                if (actuator == null) {
                    Log.e(this, "Cannot read parentProperty " + property + " Light device not found");
                    return;
                }
                onRead(property, actuator.getPowerState() == SwitchBinaryState.On ? 1 : 0);
            } else {
                ILightDevice light = (ILightDevice) mGatewareDevice;
                if (light == null) {
                    Log.e(this, "Cannot read parentProperty " + property + " Light device not found");
                    return;
                }
                onRead(property, light.getPowerState() == SwitchBinaryState.On ? 1 : 0);
            }
        } else if ("movement_linear".equals(property)) {

            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            MovementAllowed state = actuator.getShutterState();
            // A null shutter state is reported as an empty string.
            onRead(property, state != null ? state.state() : "");
        } else if ("calibration_reset".equals(property)) {

            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            onRead(property, actuator.getShuterResetState());
        } else if ("calibration_state".equals(property)) {

            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            CalibrationState state = actuator.getCalibrationState();
            // A null calibration state is reported as 0, otherwise as its value().
            onRead(property, state != null ? state.value() : 0);
        } else if ("calibration_down_time".equals(property)) {

            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            onRead(property, actuator.getShuterDownTime());
        } else if ("calibration_up_time".equals(property)) {

            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            onRead(property, actuator.getShuterUpTime());
        } else if ("calibration_open_level".equals(property)) {

            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            onRead(property, actuator.getShuterOpenLevel());
        } else if ("thermostat_measured_temperature".equals(property)) {

            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            onRead(property, actuator.getReadOnlyThermoTemperature());
        } else if ("thermostat_temperature".equals(property)) {

            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            onRead(property, actuator.getThermoTemperature());
        } else if ("thermostat_info_desired_temperature".equals(property)) {

            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            onRead(property, actuator.getAllInfoDesiredTemperature());
        } else if ("thermostat_mode".equals(property)) {

            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            onRead(property, actuator.getThermoMode());
        } else if ("thermostat_config".equals(property)) {

            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            onRead(property, actuator.getThermoConfig());
        } else if ("thermostat_status".equals(property)) {

            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            onRead(property, actuator.getThermoStatus());
        } else if ("thermostat_child_lock".equals(property)) {

            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            onRead(property, actuator.getThermoChildlock());
        } else if ("thermostat_schedule".equals(property)) {

            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            JSONObject jsonSchedule = actuator.getThermoSchedule();
            if (jsonSchedule != null) {
                ThermoSchedule thermoSchedule = ThermoSchedule.getInstanceFromJSON(jsonSchedule);
                onRead(property, thermoSchedule);
            }
        } else if ("white_brightness".equals(property) || "color_brightness".equals(property)) {
            // The value read also refreshes the cached mBrightness.
            onRead(property, mBrightness = ((ILightDevice) mGatewareDevice).getBrightness());

        } else if ("white_temperature".equals(property)) {
            // we invert temperature between the app and the gateware
            onRead(property, reverseTemperature(((ILightDevice) mGatewareDevice).getTemperature()));
        } else if ("color".equals(property)) {
            // Reported at full HSV value, so dimming does not change it: 0xFF800000 is reported as
            // 0xFFFF0000.
            onRead("color", getColorForAnyBrightness(((ILightDevice) mGatewareDevice).getColor(), 100));
        } else if ("power_consumption_mesh".equals(property)) {
            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            // Energy usage is multiplied by 100 before reporting, so a usage of 3 is reported as
            // 300; getPowerUsage applies the same scaling.
            onRead("power_consumption_mesh", actuator.getEnergyUsage() * 100);
        } else if ("power_active_monitoring_duration".equals(property)) {

            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            onRead(property, actuator.getActiveMonitoringDuration());
        } else if ("power_energy_overload".equals(property)) {
            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            onRead(property, actuator.getEnergyOverload());
        } else if ("timer".equals(property)) {

            // timer, nightlight, dawn_simulator and program each read the light's schedule under
            // their class's GATEWARE_SCHEDULE_TYPE and parse it with that class's
            // getInstanceFromJSON.
            JSONObject sched = ((ILightDevice) mGatewareDevice).getSchedule(ScheduleTimer.GATEWARE_SCHEDULE_TYPE);
            if (sched != null)
                onRead("timer", ScheduleTimer.getInstanceFromJSON(sched));
        } else if ("nightlight".equals(property)) {
            JSONObject sched = ((ILightDevice) mGatewareDevice).getSchedule(Nightlight.GATEWARE_SCHEDULE_TYPE);
            if (sched != null)
                onRead("nightlight", Nightlight.getInstanceFromJSON(sched));
        } else if ("dawn_simulator".equals(property)) {
            JSONObject sched = ((ILightDevice) mGatewareDevice).getSchedule(DawnSimulator.GATEWARE_SCHEDULE_TYPE);
            if (sched != null)
                onRead("dawn_simulator", DawnSimulator.getInstanceFromJSON(sched));
        } else if ("presence_simulator".equals(property)) {
            // Actuators read the "switchpresence" slot and pick the decoder from
            // supportSchedules2; lights read the presence simulator's own schedule type.
            if (mGatewareDevice instanceof IActuatorDevice) {
                IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
                JSONObject sched = actuator.getSchedule("switchpresence");

                if (sched != null)
                    onRead("presence_simulator", actuator.supportSchedules2() ? PresenceSimulator.getInstanceFromJSON2(sched) : PresenceSimulator.getInstanceFromJSON(sched, false));
            } else {
                JSONObject sched = ((ILightDevice) mGatewareDevice).getSchedule(PresenceSimulator.GATEWARE_SCHEDULE_TYPE);
                if (sched != null)
                    onRead("presence_simulator", PresenceSimulator.getInstanceFromJSON(sched));
            }
        } else if ("actuator_time".equals(property)) { // unlike "timer", targets actuators only
            // Non-actuators get no callback for this property.
            if (mGatewareDevice instanceof IActuatorDevice) {
                IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
                JSONObject sched = actuator.getSchedule("switchtimer");

                if (sched != null)
                    onRead("actuator_time", actuator.supportSchedules2() ? ScheduleTimer.getInstanceFromJSON2(sched) : ScheduleTimer.getInstanceFromJSON(sched));
            }
        } else if ("program".equals(property)) {
            JSONObject sched = ((ILightDevice) mGatewareDevice).getSchedule(Program.GATEWARE_SCHEDULE_TYPE);
            if (sched != null)
                onRead("program", Program.getInstanceFromJSON(sched));
        } else if ("plug_mesh_schedule".equals(property)) {
            // On schedules2 devices, slots from 2 to the end of the array are read, and slot i
            // becomes PlugSchedule index i-2, undoing the write offset: slot 4 reads as index 2.
            // On legacy devices, slots 0 to 6 are parsed without an explicit index. Each non-empty
            // schedule triggers its own onRead, and empty ones are skipped.
            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            JSONArray schedules = actuator.getSchedulesArray();
            if (schedules != null) {
                int firstIndex = actuator.supportSchedules2() ? 2 : 0;
                int lastIndex = actuator.supportSchedules2() ? schedules.length() : 7;
                for (int i = firstIndex; i < lastIndex; i++) {
                    // A slot that is missing or not a JSON object throws JSONException, which is
                    // printed and skipped so the remaining slots are still read.
                    try {
                        JSONObject sched = schedules.getJSONObject(i);
                        Schedule awoxSchedule = actuator.supportSchedules2() ? PlugSchedule.getInstanceFromJSON2(sched, i - firstIndex) : PlugSchedule.getInstanceFromJSON(sched);
                        if (!awoxSchedule.isEmpty())
                            onRead("plug_mesh_schedule", awoxSchedule);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if ("power_consumption_history_mesh".equals(property)) {
            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            // History is fetched by device ID; onRead runs from the success callback, with a null
            // array when the result has no "data" array. Errors are only logged.
            DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().loadConsumptionHistory(actuator.getID(), "data", new GWListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    JSONArray consumptionHistoryArray = null;
                    try {
                        consumptionHistoryArray = result.getJSONArray("data");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    GatewareController.this.onRead("power_consumption_history_mesh", consumptionHistoryArray);
                }

                @Override
                public void onError(int code, String s) {
                    Log.e(this.getClass().getName(), "readInternal() => loadConsumptionHistory() error : " + s);
                }
            });
        } else if ("light_mode".equals(property)) {
            // Reported as the integer from readLightMode: 1 for color, -1 for unknown, 0
            // otherwise.
            onRead(property, readLightMode());
        } else if ("plug_led".equals(property)) {
            IActuatorDevice actuator = (IActuatorDevice) mGatewareDevice;
            onRead("plug_led", actuator.getQuietMode() == 0); // led == quiet mode, led activated => quiet mode at 0
        } else  {
            // Logs the rejected name, then every property the device declares.
            ArrayList<String> list = mDevice.getProperties();
            Log.e(this, "Property not supported " + property + "; mGatewareDevice:" + mGatewareDevice + "; mDevice:" + mDevice);
            for (String prop : list) {
                Log.e(this, "Property : " + prop);
            }
        }
    }

    /**
     * These helpers cast straight to ILightDevice and apply the same conversions as readInternal,
     * but return the value instead of calling onRead.
     */
    public int readPowerState() {
        return ((ILightDevice) mGatewareDevice).getPowerState() == SwitchBinaryState.On ? 1 : 0;
    }

    public int readBrightness() {
        // Also refreshes the cached mBrightness.
        return mBrightness = ((ILightDevice) mGatewareDevice).getBrightness();
    }

    public int readColor() {
        return getColorForAnyBrightness(((ILightDevice) mGatewareDevice).getColor(), 100);
    }

    public int readTemperature() {
        return reverseTemperature(((ILightDevice) mGatewareDevice).getTemperature());
    }

    /**
     * Color maps to 1 and Unknown to -1. Every other ColorMode falls through to 0, which is also
     * returned, after a log, for devices that are not lights.
     */
    public int readLightMode() {
        if (mGatewareDevice instanceof ILightDevice) {
            ColorMode colorMode = ((ILightDevice) mGatewareDevice).getColorMode();
            switch (colorMode) {
                case Color:
                    return 1;

                case Unknown:
                    return -1; // NONE

                default:
                    break;
            }
        } else {
            Log.e(this.getClass().getName(), "readLightMode() CANNOT READ LIGHT MODE FROM THIS GATEWARE DEVICE : " + mGatewareDevice);
        }
        return 0;
    }

    /**
     * Keeps hue and saturation and replaces the HSV value with brightness / 100;
     * HSVToColor(float[]) returns an opaque color, so alpha is not carried over. With brightness
     * 100 the value becomes 1.0, so 0xFF800000 becomes 0xFFFF0000.
     */
    private int getColorForAnyBrightness(int color, int brightness) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = (float) brightness / 100;
        return Color.HSVToColor(hsv);
    }

    /**
     * reverse temperature for White colors => app lights and gw lights have opposite white temperature values
     *
     * @param temperature white temperature to reverse
     * @return the reverse white temperature
     */
    private int reverseTemperature(int temperature) {
        // Computes abs(t - 100): 30 becomes 70, 0 becomes 100 and 100 becomes 0. For inputs from 0
        // to 100, applying it twice returns the input; 120 gives 20, which maps back to 80.
        return Math.abs(temperature - 100);
    }

    @Override
    public String toString() {
        // Prefixes the full class name to the app device's own string form.
        return this.getClass().getName() + " of " + getDevice();
    }

    /**
     * Drops the gateware device; afterwards isConnected is false and writeInternal logs and
     * returns. Properties added by setGatewareDevice stay in the descriptor.
     */
    public void reset() {
        mGatewareDevice = null;
    }

    /**
     * Both subscription hooks do nothing for gateware devices.
     */
    @Override
    protected void unsubscribeInternal(String property) {
    }

    @Override
    protected void subscribeInternal(String property) {
    }

    @Override
    public boolean isConnected() {
        // Connected means a device is attached and reports itself reachable; a bridge's
        // ConnectionState is not consulted.
        return mGatewareDevice != null && mGatewareDevice.isReachable();
    }

    /**
     * Uses the attached device's provider and ID. With no device, both are rebuilt from the app
     * device: a DIO1 sensor gives protocol "DIO1Sensor" and ID "DIO1Sensor_" plus the UUID, a Z3
     * actuator gives "Z3Actuator", and all others start with "L4H". Protocols starting with DIO1
     * use dio1Unprovision, the rest unprovisionDevice. Both report to the listener with the app
     * device's UUID, and errors also pass the message.
     */
    @Override
    public void unprovision(final L4HUnprovisioningListener listener) {
        String protocol;
        String deviceId;
        if (mGatewareDevice != null) {
            protocol = mGatewareDevice.getProvider();
            deviceId = mGatewareDevice.getID();
        } else {
            // if mGatewareDevice is null, we build the info corresponding to the device
            Log.w(this, "unprovision() mGatewareDevice is null");
            String firstPart = getDevice().isDIO1Device() ? "DIO1" : (getDevice().isZ3Device() ? "Z3" : "L4H");
            protocol = firstPart + (getDevice().isSensor() ? "Sensor" : "Actuator");
            deviceId = protocol + "_" + getDevice().getUUID();
        }
        if (protocol.startsWith("DIO1")) {
            DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().dio1Unprovision(deviceId, new GWListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    listener.onUnprovisioningSuccess(getDevice().getUUID());
                }

                @Override
                public void onError(int code, String s) {
                    Log.e(this.getClass().getName(), "unprovision() error : " + s + " for " + getDevice().getUUID());
                    listener.onUnprovisioningError(s, getDevice().getUUID());
                }
            });
        } else {
            DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().unprovisionDevice(deviceId, new GWListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    listener.onUnprovisioningSuccess(getDevice().getUUID());
                }

                @Override
                public void onError(int code, String s) {
                    Log.e(this.getClass().getName(), "unprovision() error : " + s + " for " + getDevice().getUUID());
                    listener.onUnprovisioningError(s, getDevice().getUUID());
                }
            });
        }
    }

    @Override
    public boolean isWifiConnected() {
        // Answers with isConnected, so an attached, reachable device counts as Wi-Fi connected.
        return isConnected();
    }

    @Override
    public void resetProvisioningListener() {
        // do nothing
    }

    public boolean isSwitchable() {
        // we test if the device exposes the binary switch resource
        return mGatewareDevice.getResourceList().get("oic.r.switch.binary") != null;
    }

    @Override
    public void completeWifiProvisioning(WifiProvisioningListener listener) {
        // do nothing
    }

    /**
     * @return the active monitoring duration or DEFAULT_ACTIVE_MONITORING_DURATION if no GW device controlled
     */
    public int getActiveMonitoringDuration() {
        // A non-null device must be an IActuatorDevice, since it is cast without a check.
        return mGatewareDevice != null ? ((IActuatorDevice) mGatewareDevice).getActiveMonitoringDuration() : DEFAULT_ACTIVE_MONITORING_DURATION;
    }

    /**
     * Returns the requested duration at once, before the device answers; success is ignored and
     * failure only logged, so the value returned is not confirmed by the device.
     */
    public int setActiveMonitoringDuration(int duration) {
        final IActuatorDevice actuator = (IActuatorDevice) getGatewareDevice();
        actuator.setActiveMonitoringDuration(duration, new GWListener() {
            @Override
            public void onSuccess(JSONObject result) {
            }

            @Override
            public void onError(int code, String s) {
                Log.e(this.getClass().getName(), "setActiveMonitoringDuration() onError() s = " + s);
            }
        });
        return duration;
    }

    /**
     * A null device casts to null and yields 0 after logging; otherwise usage is scaled by 100, as
     * in the power_consumption_mesh read.
     */
    public int getPowerUsage() {
        IActuatorDevice actuator = (IActuatorDevice) getGatewareDevice();
        if (actuator == null) {
            Log.e(this.getClass().getName(), "getPowerUsage() device is null");
            return 0;
        }
        return actuator.getEnergyUsage() * 100;
    }

    /**
     * Listener for writes that need no confirmation: success is ignored and errors are logged with
     * their message.
     */
    class GatewareControllerListener implements GWListener {
        @Override
        public void onSuccess(JSONObject result) {
        }

        @Override
        public void onError(int code, String s) {
            Log.e(this.getClass().getName(), "onError() " + s);
        }
    }
}
