package com.fenrofen.sdk.json;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stand-in for the camera SDK's JSON array: an org.json array that hands out its objects as
 * BaseJSONObject.
 */
public class BaseJSONArray extends JSONArray {

    public BaseJSONArray() {
    }

    public BaseJSONArray(String json) throws JSONException {
        super(json);
    }

    @Override
    public BaseJSONObject getJSONObject(int index) throws JSONException {
        return new BaseJSONObject(super.getJSONObject(index).toString());
    }
}
