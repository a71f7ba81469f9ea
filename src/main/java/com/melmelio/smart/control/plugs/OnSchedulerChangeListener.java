/*
 * Callback that receives a PlugSchedule after a schedule changes.
 */
package com.melmelio.smart.control.plugs;

import com.melmelio.core.model.schedules.PlugSchedule;

interface OnSchedulerChangeListener {
    void onScheduleChange(PlugSchedule schedule);
}
