/*
 * Collects schedules keyed by mesh address, so a later add for the same address replaces the
 * earlier one, and counts either all schedules or only the enabled ones.
 */
package com.melmelio.core.model;

import com.melmelio.core.model.schedules.PlugSchedule;
import com.melmelio.core.model.schedules.Schedule;

import java.util.HashMap;

public class MeshScheduleSet {

    HashMap<Integer, Schedule> scheduleMap = new HashMap<>();

    public void addSchedule(int address, Schedule schedule) {
        this.scheduleMap.put(address, schedule);
    }

    public void clear() {
        this.scheduleMap.clear();
    }

    public int activeProgramCount() {

        int result = 0;
        for (Schedule schedule : this.scheduleMap.values()) {
            // Each schedule is cast to PlugSchedule, so only plug schedules may be stored here.
            if (((PlugSchedule) schedule).enabled) {
                result++;
            }
        }
        return result;
    }

    public int programCount() {

        return this.scheduleMap.size();
    }
}
