/*
 * Contract for objects whose start and end times are read and set as Hour values.
 */
package com.melmelio.core.model.schedules;

import com.melmelio.core.util.Hour;

public interface StartAndEndTime {
	public Hour getStartTime();
	public void setStartTime(Hour startTime);
	public Hour getEndTime();
	public void setEndTime(Hour endTime);
}
