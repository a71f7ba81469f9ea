/*
 * Declares everything an actuator offers: on and off from ISwitchableDevice, model and firmware
 * from IGWHardwareDevice, and getters and setters for energy, schedules, shutter movement and
 * calibration, thermostat and firmware upgrade. Each setter and action takes a GWListener for its
 * result. Callers can check supportSchedules and supportSchedules2 before using the schedule
 * methods.
 */
package com.melmelio.gateware.resource.device;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.rswitch.CalibrationAction;
import com.melmelio.gateware.resource.rswitch.CalibrationState;
import com.melmelio.gateware.resource.rswitch.MovementAllowed;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryState;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An actuator: plug or switch (power, energy, schedules), shutter (movement, calibration, open
 * level) or thermostat.
 */
public interface IActuatorDevice extends IGWHardwareDevice, ISwitchableDevice {

    /**
     * ILightDevice declares the same method, so a class implementing both interfaces needs only
     * one getPowerState.
     */
    SwitchBinaryState getPowerState();

    // Energy

    int getEnergyUsage();

    /**
     * EnergyOverloadResource gives 0 when there was no overload, otherwise the code the plug
     * reported.
     */
    int getEnergyOverload();

    /**
     * EnergyUsageResource keeps this duration in seconds and sets it by sending {"activeDuration":
     * duration}.
     */
    int getActiveMonitoringDuration();

    void setActiveMonitoringDuration(int duration, GWListener listener);

    int getQuietMode();

    void setQuietMode(int quietMode, GWListener listener);

    // Schedules

    boolean supportSchedules();

    boolean supportSchedules2();

    JSONObject getSchedule(String dayOfWeek);

    JSONArray getSchedulesArray();

    void setSchedule(String dayOfWeek, boolean isDisabled, JSONObject schedule, GWListener listener);

    void setPlugSchedule(int plug, boolean isDisabled, JSONObject schedule, GWListener listener);

    void deleteSchedule(int scheduleId, GWListener listener);

    // Shutter

    void doRequestedAction(MovementAllowed movementAllowed, GWListener listener);

    MovementAllowed getShutterState();

    /**
     * This overloads doRequestedAction by argument type, so a bare null argument does not compile
     * because both overloads match. CalibrationResource refuses Down unless "reset" is true, and
     * Up unless "reset" is true and the down time is above 0. It reports error 10009 to the
     * listener instead of sending.
     */
    void doRequestedAction(CalibrationAction calibrationAction, GWListener listener);

    /**
     * CalibrationState maps the "state" integers as Idle 0, Reset -1, Down -2 and Up 1, and
     * fromValue gives null for any other integer.
     */
    CalibrationState getCalibrationState();

    boolean getShuterResetState();

    /**
     * CalibrationResource gives both travel times in milliseconds, and 0 when a time is not
     * measured.
     */
    int getShuterUpTime();

    int getShuterDownTime();

    int getShuterOpenLevel();

    void setShuterOpenLevel(int openLevel, GWListener listener);

    // Thermostat

    double getReadOnlyThermoTemperature();

    double getThermoTemperature();

    void setThermoTemperature(double temperature, GWListener listener);

    double getMinThermoTemperature();

    double getMaxThermoTemperature();

    double getStepThermoTemperature();

    String getAllInfoMeasuredTemperature();

    String getAllInfoDesiredTemperature();

    String getThermoMode();

    void setThermoMode(String mode, GWListener listener);

    JSONObject getThermoSchedule();

    void setThermoSchedule(JSONObject schedule, GWListener listener);

    String getThermoConfig();

    void setThermoConfig(String config, GWListener listener);

    boolean getThermoChildlock();

    void setThermoChildlock(boolean state, GWListener listener);

    String getThermoStatus();

    // Firmware upgrade

    boolean isUpgradeAutomatic();

    /**
     * GWHardwareDevice has methods with these three signatures that read the "upgrade" object.
     * UpgradeStatus.fromString ignores case, so "available" gives Available, and it maps a missing
     * or unknown value to Unknown.
     */
    UpgradeStatus upgradeWifiStatus();

    UpgradeStatus upgradeMCUStatus();
}
