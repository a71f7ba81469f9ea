package com.fenrofen.sdk.utils;

import com.fenrofen.sdk.bean.SleepTimeInfo;
import com.fenrofen.sdk.json.BaseJSONArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Stand-in for the camera SDK's JSON helpers.
 */
public class JsonUtil {

    /**
     * Reads sleep periods written as {"enable", "start_time", "stop_time", "repeat": [days]}. A null
     * array gives an empty list.
     */
    public static ArrayList<SleepTimeInfo> getSleepTimeInfos(BaseJSONArray array) throws JSONException {
        ArrayList<SleepTimeInfo> infos = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            SleepTimeInfo info = new SleepTimeInfo();
            info.setEnable(object.optBoolean("enable"));
            info.setStartTime(object.optString("start_time"));
            info.setEndTime(object.optString("stop_time"));
            ArrayList<Integer> days = new ArrayList<>();
            JSONArray repeat = object.optJSONArray("repeat");
            for (int d = 0; repeat != null && d < repeat.length(); d++) {
                days.add(repeat.getInt(d));
            }
            info.setRepeat(days);
            infos.add(info);
        }
        return infos;
    }

    /** The inverse of getSleepTimeInfos. */
    public static BaseJSONArray toJson(ArrayList<SleepTimeInfo> infos) {
        BaseJSONArray array = new BaseJSONArray();
        for (SleepTimeInfo info : infos) {
            JSONArray days = new JSONArray();
            for (Integer day : info.getRepeat()) {
                days.put(day);
            }
            array.put(new com.fenrofen.sdk.json.BaseJSONObject().put("enable", info.isEnable())
                    .put("start_time", info.getStartTime()).put("stop_time", info.getEndTime()).put("repeat", days));
        }
        return array;
    }
}
