/*
 * Exposes an actuator device's commands and readings by searching the device's resource map, from
 * the inherited getResourceList(), for a resource of the needed class and forwarding the call to
 * it. Getters take the first match in the map's iteration order, or fall back to a fixed default
 * (Off, 0, false, an empty string or null) when no such resource exists. Most setters stop at the
 * first match and report error 10004 through the listener when none is found. The quiet mode and
 * open level setters stay silent in that case, and the thermostat setters forward to every
 * matching resource. Temperature methods split ThermoTemperatureResource instances by
 * isReadOnly(): read-only ones give measured values, and writable ones give desired values and
 * their limits.
 */
package com.melmelio.gateware.actuator;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.Log;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.IGWResource;
import com.melmelio.gateware.resource.device.GWHardwareDevice;
import com.melmelio.gateware.resource.device.IActuatorDevice;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.rswitch.CalibrationAction;
import com.melmelio.gateware.resource.rswitch.CalibrationResource;
import com.melmelio.gateware.resource.rswitch.CalibrationState;
import com.melmelio.gateware.resource.rswitch.EnergyOverloadResource;
import com.melmelio.gateware.resource.rswitch.EnergyUsageResource;
import com.melmelio.gateware.resource.rswitch.MovementAllowed;
import com.melmelio.gateware.resource.rswitch.MovementLinearResource;
import com.melmelio.gateware.resource.rswitch.OpenLevelResource;
import com.melmelio.gateware.resource.rswitch.QuietModeResource;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryResource;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryState;
import com.melmelio.gateware.resource.schedule.Schedules2Resource;
import com.melmelio.gateware.resource.schedule.SchedulesResource;
import com.melmelio.gateware.resource.thermostat.ThermoChildlockResource;
import com.melmelio.gateware.resource.thermostat.ThermoConfigResource;
import com.melmelio.gateware.resource.thermostat.ThermoModeResource;
import com.melmelio.gateware.resource.thermostat.ThermoStatusResource;
import com.melmelio.gateware.resource.thermostat.ThermoTemperatureResource;
import com.melmelio.gateware.resource.thermostat.ThermoWeekProgramResource;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Device of type power switch.
 * Functionality: manages a list of resources.
 */
public class ActuatorDevice extends GWHardwareDevice implements IActuatorDevice {
    private static final String TAG = "AGWActuatorDevice";

    /**
     * Builds the device without routes. The parent and manager go to the superclass chain, which
     * also provides the resource map that every method below scans.
     */
    public ActuatorDevice(JSONObject iotivityDevice, IGWDevice parent, GatewareManagerInterface gatewareManager) {
        super(iotivityDevice, parent, gatewareManager);
    }

    /**
     * Used when an event carries routes. The superclass takes routes before parent, unlike this
     * constructor's own parameter order, so the arguments are reordered on the way up.
     */
    public ActuatorDevice(JSONObject iotivityDevice, IGWDevice parent, GatewareManagerInterface gatewareManager, JSONObject routes) {
        super(iotivityDevice, routes, parent, gatewareManager);
    }

    /**
     * @see IActuatorDevice#powerOn(GWListener)
     */
    @Override
    synchronized public void powerOn(final GWListener listener) {
        Log.d(TAG, "powerOn");

        // Commands go through the inherited switchBinaryResource field rather than a scan of
        // getResourceList(). When that field is null, nothing is sent and the listener gets error
        // 10004.
        if (switchBinaryResource != null) {
            Log.d(TAG, "powerOn sent");
            switchBinaryResource.powerOn(listener);
        } else {
            // The listener must not be null on this path, since onError is called on it directly.
            listener.onError(10004, "powerOn, resource SwitchBinaryResource not found");
        }
    }

    /**
     * @see IActuatorDevice#powerOff(GWListener)
     */
    @Override
    synchronized public void powerOff(final GWListener listener) {
        Log.d(TAG, "powerOff");

        // Same lookup and failure path as powerOn. Both methods are synchronized on this device,
        // so a power-on and a power-off from different threads run one at a time.
        if (switchBinaryResource != null) {
            Log.d(TAG, "powerOff sent");
            switchBinaryResource.powerOff(listener);
        } else {
            listener.onError(10004, "powerOff, resource SwitchBinaryResource not found");
        }
    }

    /**
     * @see IActuatorDevice#getPowerState()
     */
	@Override
	public SwitchBinaryState getPowerState() {
		// Defaults to Off when the device has no SwitchBinaryResource, so callers cannot tell an
		// absent switch from one that is switched off.
		SwitchBinaryState result = SwitchBinaryState.Off;
		// Walks the map values in iteration order and takes the first SwitchBinaryResource; any
		// later ones are ignored.
		for (IGWResource resource : getResourceList().values()) {
			if (resource instanceof SwitchBinaryResource) {
				result = ((SwitchBinaryResource)resource).getState();
				break;
			}
		}
		return result;
	}

    /**
     * @see IActuatorDevice#getEnergyUsage()
     */
    @Override
    public int getEnergyUsage() {
        // Zero is returned both for a device without EnergyUsageResource and for a real zero
        // reading.
        int energyUsage = 0;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof EnergyUsageResource) {
                energyUsage = ((EnergyUsageResource)resource).getEnergyUsage();
                break;
            }
        }
        return energyUsage;
    }

    /**
     * @see IActuatorDevice#getActiveMonitoringDuration()
     */
    @Override
    public int getActiveMonitoringDuration() {
        // Reads the same first EnergyUsageResource that getEnergyUsage uses, and gives 0 when
        // there is none.
        int activeMonitoringDuration = 0;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof EnergyUsageResource) {
                activeMonitoringDuration = ((EnergyUsageResource)resource).getActiveDuration();
                break;
            }
        }
        return activeMonitoringDuration;
    }

    /**
     * @see IActuatorDevice#setActiveMonitoringDuration(int, GWListener)
     */
    @Override
    public void setActiveMonitoringDuration(int duration, GWListener listener) {
        // sent ensures the 10004 error below is raised only when no EnergyUsageResource took the
        // request.
        boolean sent = false;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof EnergyUsageResource) {
                ((EnergyUsageResource)resource).setActiveDuration(duration, listener);
                sent = true;
                break;
            }
        }
        if (!sent) {
            listener.onError(10004, "powerOff, resource EnergyUsageResource not found");
        }
    }

    /**
     * @see IActuatorDevice#getEnergyOverload()
     */
    @Override
    public int getEnergyOverload() {
        // Stays 0 when no EnergyOverloadResource is present.
        int energyOverload = 0;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof EnergyOverloadResource) {
                energyOverload = ((EnergyOverloadResource)resource).getEnergyOverload();
                break;
            }
        }
        return energyOverload;
    }

    /**
     * @see IActuatorDevice#setSchedule(String, boolean, JSONObject, GWListener)
     */
    @Override
    public void setSchedule(String dayOfWeek, boolean isDisabled, JSONObject schedule, GWListener listener) {
        // Either schedule resource type accepts the call. Whichever appears first in iteration
        // receives it, and only that one, even if the device has both types.
        boolean sent = false;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof SchedulesResource) {
                ((SchedulesResource)resource).setSchedule(dayOfWeek, isDisabled, schedule, listener);
                sent = true;
                break;
            } else if (resource instanceof Schedules2Resource) {
                ((Schedules2Resource)resource).setSchedule(dayOfWeek, isDisabled, schedule, listener);
                sent = true;
                break;
            }
        }
        // The error is raised only when neither schedule resource exists.
        if (!sent) {
            listener.onError(10004, "setSchedule(), resource SchedulesResource or Schedules2Resource not found");
        }
    }

    /**
     * @see IActuatorDevice#setPlugSchedule(int, boolean, JSONObject, GWListener)
     */
    @Override
    public void setPlugSchedule(int plug, boolean isDisabled, JSONObject schedule, GWListener listener) {
        // Same first-match rule as setSchedule, with the plug index passed through unchanged.
        boolean sent = false;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof SchedulesResource) {
                ((SchedulesResource)resource).setPlugSchedule(plug, isDisabled, schedule, listener);
                sent = true;
                break;
            } else if (resource instanceof Schedules2Resource) {
                ((Schedules2Resource)resource).setPlugSchedule(plug, isDisabled, schedule, listener);
                sent = true;
                break;
            }
        }
        if (!sent) {
            listener.onError(10004, "setPlugSchedule(), resource SchedulesResource or Schedules2Resource not found");
        }
    }

    /**
     * @see IActuatorDevice#deleteSchedule(int, GWListener)
     */
    @Override
    public void deleteSchedule(int scheduleId, GWListener listener){
        // Only Schedules2Resource handles deletion, so a device with just SchedulesResource gets
        // the 10004 error.
        boolean sent = false;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof Schedules2Resource) {
                ((Schedules2Resource)resource).deleteSchedule(scheduleId, listener);
                sent = true;
                break;
            }
        }
        if (!sent) {
            listener.onError(10004, "deleteSchedule(), resource Schedules2Resource not found");
        }
    }

    /**
     * @see IActuatorDevice#getSchedule(String)
     */
    @Override
    public JSONObject getSchedule(String dayOfWeek) {
        // Stays null when the device has neither schedule resource, so callers must check the
        // result before use.
        JSONObject result = null;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof SchedulesResource) {
                result = ((SchedulesResource)resource).getSchedule(dayOfWeek);
                break;
            } else if (resource instanceof Schedules2Resource) {
                result = ((Schedules2Resource)resource).getSchedule(dayOfWeek);
                break;
            }
        }
        return result;
    }

    /**
     * @see IActuatorDevice#supportSchedules()
     */
    @Override
    public boolean supportSchedules() {
        // True only for SchedulesResource. A device with just Schedules2Resource returns false
        // here and true from supportSchedules2.
        boolean result = false;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof SchedulesResource) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * @see IActuatorDevice#supportSchedules2()
     */
    @Override
    public boolean supportSchedules2() {
        // Checks only for Schedules2Resource and ignores the older SchedulesResource.
        boolean result = false;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof Schedules2Resource) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * @see IActuatorDevice#getSchedulesArray()
     */
    @Override
    public JSONArray getSchedulesArray() {
        // Null when no schedule resource exists; otherwise the array comes from the first schedule
        // resource found, of either type.
        JSONArray result = null;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof SchedulesResource) {
                result = ((SchedulesResource)resource).getSchedulesArray();
                break;
            } else if (resource instanceof Schedules2Resource) {
                result = ((Schedules2Resource)resource).getSchedulesArray();
                break;
            }
        }
        return result;
    }

    /**
     * @see IActuatorDevice#getQuietMode()
     */
    @Override
    public int getQuietMode(){
        // 0 is returned when no QuietModeResource is present.
        int quietMode = 0;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof QuietModeResource) {
                quietMode = ((QuietModeResource)resource).getQuietMode();
                break;
            }
        }
        return quietMode;
    }

    /**
     * @see IActuatorDevice#setQuietMode(int, GWListener)
     */
    @Override
    public void setQuietMode(int quietMode, GWListener listener){
        // When QuietModeResource is absent, the loop ends without any call to the listener, so no
        // error is reported.
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof QuietModeResource) {
                ((QuietModeResource)resource).setQuietMode(quietMode, listener);
                break;
            }
        }
    }
    
    /**
     * @see IActuatorDevice#doRequestedAction(MovementAllowed, GWListener)
     */
    @Override
    public void doRequestedAction(final MovementAllowed movementAllowed, final GWListener listener) {
        // Forwards the movement request to the first MovementLinearResource, or reports 10004 if
        // there is none.
        boolean sent = false;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof MovementLinearResource) {
                ((MovementLinearResource) resource).doRequestedAction(movementAllowed, listener);
                sent = true;
                break;
            }
        }
        if (!sent) {
            listener.onError(10004, "doRequestedAction, resource MovementLinearResource not found");
        }
    }

    /**
     * @see IActuatorDevice#getShutterState()
     */
    @Override
    public MovementAllowed getShutterState() {
        // Returns null, not a default state, when the device has no MovementLinearResource.
        MovementAllowed movementAllowed = null;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof MovementLinearResource) {
                movementAllowed = ((MovementLinearResource)resource).getState();
                break;
            }
        }
        return movementAllowed;
    }

    /**
     * @see IActuatorDevice#doRequestedAction(CalibrationAction, GWListener)
     */
    @Override
    public void doRequestedAction(final CalibrationAction calibrationAction, final GWListener listener) {
        // This overload is chosen by the argument type. A CalibrationAction goes to
        // CalibrationResource, while a MovementAllowed goes to MovementLinearResource.
        boolean sent = false;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof CalibrationResource) {
                ((CalibrationResource) resource).doRequestedAction(calibrationAction, listener);
                sent = true;
                break;
            }
        }
        if (!sent) {
            listener.onError(10004, "doRequestedAction, resource CalibrationResource not found");
        }
    }

    /**
     * @see IActuatorDevice#getCalibrationState()
     */
    @Override
    public CalibrationState getCalibrationState() {
        // Null when no CalibrationResource exists.
        CalibrationState calibrationState = null;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof CalibrationResource) {
                calibrationState = ((CalibrationResource)resource).getState();
                break;
            }
        }
        return calibrationState;
    }

    /**
     * @see IActuatorDevice#getShuterResetState()
     */
	@Override
	public boolean getShuterResetState() {
		// The reset flag, up time and down time are all read from the first CalibrationResource.
		// Each falls back to false or 0 when that resource is absent.
		boolean reset = false;
		for (IGWResource resource : getResourceList().values()) {
			if (resource instanceof CalibrationResource) {
				reset = ((CalibrationResource)resource).getReset();
				break;
			}
		}
		return reset;
	}

    /**
     * @see IActuatorDevice#getShuterUpTime()
     */
	@Override
	public int getShuterUpTime() {
		// Stays 0 without a CalibrationResource.
		int time = 0;
		for (IGWResource resource : getResourceList().values()) {
			if (resource instanceof CalibrationResource) {
				time = ((CalibrationResource)resource).getUpTime();
				break;
			}
		}
		return time;
	}

    /**
     * @see IActuatorDevice#getShuterDownTime()
     */
	@Override
	public int getShuterDownTime() {
		// Stays 0 without a CalibrationResource.
		int time = 0;
		for (IGWResource resource : getResourceList().values()) {
			if (resource instanceof CalibrationResource) {
				time = ((CalibrationResource)resource).getDownTime();
				break;
			}
		}
        return time;
	}

    /**
     * @see IActuatorDevice#getShuterOpenLevel()
     */
	@Override
	public int getShuterOpenLevel() {
		// The open level stays 0 when OpenLevelResource is absent.
		int openLevel = 0;
		for (IGWResource resource : getResourceList().values()) {
			if (resource instanceof OpenLevelResource) {
				openLevel = ((OpenLevelResource)resource).getOpenLevel();
				break;
			}
		}
		return openLevel;
	}

    /**
     * @see IActuatorDevice#setShuterOpenLevel(int, GWListener)
     */
	@Override
	public void setShuterOpenLevel(int openLevel, GWListener listener) {
        // The listener is not called when OpenLevelResource is absent.
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof OpenLevelResource) {
                ((OpenLevelResource)resource).setOpenLevel(openLevel, listener);
                break;
            }
        }
	}

    /**
     * @see IActuatorDevice#getReadOnlyThermoTemperature()
     */
	@Override
	public double getReadOnlyThermoTemperature() {
		// Only read-only temperature resources are considered here, the same kind that
		// getAllInfoMeasuredTemperature reads. The method returns from inside the loop at the
		// first match.
		for (IGWResource resource : getResourceList().values()) {
			if (resource instanceof ThermoTemperatureResource) {
				ThermoTemperatureResource temperatureResource = (ThermoTemperatureResource)resource;
				if (temperatureResource.isReadOnly()) {
					return temperatureResource.getTemperature();
				}
			}
		}
		// Reached only when no read-only ThermoTemperatureResource exists.
		return 0;
	}

    /**
     * @see IActuatorDevice#getThermoTemperature()
     */
	@Override
	public double getThermoTemperature() {
		// Reads the first writable resource. Min, max, step and the desired-temperature info all
		// read from the same resource.
		for (IGWResource resource : getResourceList().values()) {
			if (resource instanceof ThermoTemperatureResource) {
				ThermoTemperatureResource temperatureResource = (ThermoTemperatureResource)resource;
				if (!temperatureResource.isReadOnly()) {
					return temperatureResource.getTemperature();
				}
			}
		}
		return 0;
	}

    /**
     * @see IActuatorDevice#setThermoTemperature(double, GWListener)
     */
	@Override
	public void setThermoTemperature(final double temperature, final GWListener listener) {
		// There is no break, so the temperature is sent to every writable
		// ThermoTemperatureResource. With two of them the listener may be called twice; with none,
		// nothing is sent and the listener is never called.
		for (IGWResource resource : getResourceList().values()) {
			if (resource instanceof ThermoTemperatureResource) {
				ThermoTemperatureResource temperatureResource = (ThermoTemperatureResource)resource;
				if (!temperatureResource.isReadOnly()) {
					temperatureResource.setTemperature(temperature, listener);
				}
			}
		}
	}

    /**
     * @see IActuatorDevice#getMinThermoTemperature()
     */
	@Override
	public double getMinThermoTemperature() {
		// Limits of the first writable resource; 0 when the device has no writable temperature
		// resource.
		for (IGWResource resource : getResourceList().values()) {
			if (resource instanceof ThermoTemperatureResource) {
				ThermoTemperatureResource temperatureResource = (ThermoTemperatureResource)resource;
				if (!temperatureResource.isReadOnly()) {
					return temperatureResource.getMin();
				}
			}
		}
		return 0;
	}

    /**
     * @see IActuatorDevice#getMaxThermoTemperature()
     */
	@Override
	public double getMaxThermoTemperature() {
		// Same selection as getMinThermoTemperature, returning the upper limit or 0.
		for (IGWResource resource : getResourceList().values()) {
			if (resource instanceof ThermoTemperatureResource) {
				ThermoTemperatureResource temperatureResource = (ThermoTemperatureResource)resource;
				if (!temperatureResource.isReadOnly()) {
					return temperatureResource.getMax();
				}
			}
		}
		return 0;
	}

    /**
     * @see IActuatorDevice#getStepThermoTemperature()
     */
	@Override
	public double getStepThermoTemperature() {
		// Same selection as getMinThermoTemperature, returning the step or 0.
		for (IGWResource resource : getResourceList().values()) {
			if (resource instanceof ThermoTemperatureResource) {
				ThermoTemperatureResource temperatureResource = (ThermoTemperatureResource)resource;
				if (!temperatureResource.isReadOnly()) {
					return temperatureResource.getStep();
				}
			}
		}
		return 0;
	}

    /**
     * @see IActuatorDevice#getAllInfoMeasuredTemperature()
     */
	@Override
	public String getAllInfoMeasuredTemperature() {
		// Measured info comes from the first read-only resource; an empty string is returned when
		// there is none.
		for (IGWResource resource : getResourceList().values()) {
			if (resource instanceof ThermoTemperatureResource) {
				ThermoTemperatureResource temperatureResource = (ThermoTemperatureResource)resource;
				if (temperatureResource.isReadOnly()) {
					return temperatureResource.getAllInfo();
				}
			}
		}
		return "";
	}

    /**
     * @see IActuatorDevice#getAllInfoDesiredTemperature()
     */
	@Override
	public String getAllInfoDesiredTemperature() {
		// Desired info comes from the first writable resource; an empty string is returned when
		// there is none.
		for (IGWResource resource : getResourceList().values()) {
			if (resource instanceof ThermoTemperatureResource) {
				ThermoTemperatureResource temperatureResource = (ThermoTemperatureResource)resource;
				if (!temperatureResource.isReadOnly()) {
					return temperatureResource.getAllInfo();
				}
			}
		}
		return "";
	}

    /**
     * @see IActuatorDevice#getThermoMode()
     */
	@Override
	public String getThermoMode() {
		// Returns at the first ThermoModeResource, or an empty string when there is none.
		for (IGWResource resource : getResourceList().values()) {
			if (resource instanceof ThermoModeResource) {
				return ((ThermoModeResource) resource).getMode();
			}
		}
		return "";
	}

    /**
     * @see IActuatorDevice#setThermoMode(String, GWListener)
     */
	@Override
	public void setThermoMode(final String mode, final GWListener listener) {
		// Every ThermoModeResource receives the mode, all sharing one listener. When there is
		// none, no call is made and no error is reported.
		for (IGWResource resource : getResourceList().values()) {
			if (resource instanceof ThermoModeResource) {
				((ThermoModeResource) resource).setMode(mode, listener);
			}
		}
	}

    /**
     * @see IActuatorDevice#getThermoSchedule()
     */
	@Override
	public JSONObject getThermoSchedule() {
		// Null when no ThermoWeekProgramResource exists.
		for (IGWResource resource : getResourceList().values()) {
			if (resource instanceof ThermoWeekProgramResource) {
				return ((ThermoWeekProgramResource) resource).getThermoSchedule();
			}
		}
		return null;
	}

    /**
     * @see IActuatorDevice#setThermoSchedule(JSONObject, GWListener)
     */
	@Override
	public void setThermoSchedule(final JSONObject schedule, final GWListener listener) {
		// Like setThermoMode, this sends to every match without stopping at the first.
		for (IGWResource resource : getResourceList().values()) {
			if (resource instanceof ThermoWeekProgramResource) {
				((ThermoWeekProgramResource) resource).setThermoSchedule(schedule, listener);
			}
		}
	}

    /**
     * @see IActuatorDevice#getThermoConfig()
     */
	@Override
	public String getThermoConfig() {
		// Empty string when there is no ThermoConfigResource.
		for (IGWResource resource : getResourceList().values()) {
			if (resource instanceof ThermoConfigResource) {
				return ((ThermoConfigResource)resource).getConfig();
			}
		}
		return "";
	}

    /**
     * @see IActuatorDevice#setThermoConfig(String, GWListener)
     */
	@Override
	public void setThermoConfig(final String config, final GWListener listener) {
		// Forwards to each ThermoConfigResource, and stays silent when there are none.
		for (IGWResource resource : getResourceList().values()) {
			if (resource instanceof ThermoConfigResource) {
				((ThermoConfigResource)resource).setConfig(config, listener);
			}
		}
	}

    /**
     * @see IActuatorDevice#getThermoChildlock()
     */
	@Override
	public boolean getThermoChildlock() {
		// false is returned both for an unlocked thermostat and for one without
		// ThermoChildlockResource.
		for (IGWResource resource : getResourceList().values()) {
			if (resource instanceof ThermoChildlockResource) {
				return ((ThermoChildlockResource) resource).getState();
			}
		}
		return false;
	}

    /**
     * @see IActuatorDevice#setThermoChildlock(boolean, GWListener)
     */
	@Override
	public void setThermoChildlock(final boolean state, final GWListener listener) {
		// Every ThermoChildlockResource gets the new state, all sharing the same listener.
		for (IGWResource resource : getResourceList().values()) {
			if (resource instanceof ThermoChildlockResource) {
				((ThermoChildlockResource) resource).setState(state, listener);
			}
		}
	}

    /**
     * @see IActuatorDevice#getThermoStatus()
     */
	@Override
	public String getThermoStatus() {
		// Empty string when no ThermoStatusResource is present.
		for (IGWResource resource : getResourceList().values()) {
			if (resource instanceof ThermoStatusResource) {
				return ((ThermoStatusResource)resource).getStatus();
			}
		}
		return "";
	}

}
