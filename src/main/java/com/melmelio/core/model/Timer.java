/*
 * A timer setting with an enabled flag, a power-on flag, a total time and the time remaining; it
 * can be copied with clone.
 */
package com.melmelio.core.model;

public class Timer implements Cloneable {
  public boolean enabled;
  public boolean powerOn;
  public int time;
  public int remainingTime;

  public Timer(boolean enabled, boolean powerOn, int time, int remainingTime) {
    this.enabled = enabled;
    this.powerOn = powerOn;
    this.time = time;
    this.remainingTime = remainingTime;
  }

  @Override
  public Timer clone() {
    // A shallow copy is a full copy here because every field is a primitive. The catch branch
    // cannot run, since the class implements Cloneable.
    try {
      return (Timer) super.clone();
    } catch (CloneNotSupportedException e) {
    }
    return null;
  }

  public static Timer getDefaultTimer() {
    Timer timer = new Timer(false, true, 60, 60);

    return timer;
  }
}
