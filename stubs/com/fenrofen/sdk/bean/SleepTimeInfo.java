package com.fenrofen.sdk.bean;

import java.util.ArrayList;

/**
 * Stand-in for the camera SDK's sleep period: start and end as H:M, and the days it repeats on
 * (1 to 7, 7 for Sunday). Its JSON form is {"enable", "start_time", "stop_time", "repeat"}.
 */
public class SleepTimeInfo {

    private boolean enable;
    private String startTime;
    private String endTime;
    private ArrayList<Integer> repeat = new ArrayList<>();

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public ArrayList<Integer> getRepeat() {
        return repeat;
    }

    public void setRepeat(ArrayList<Integer> repeat) {
        this.repeat = repeat;
    }
}
