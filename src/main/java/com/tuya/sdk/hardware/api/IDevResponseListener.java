package com.tuya.sdk.hardware.api;

import com.tuya.sdk.hardware.bean.HResponse;
import com.tuya.smart.android.hardware.bean.HgwBean;

/**
 * One listener gets both device messages and online state changes, so implement both.
 */
public interface IDevResponseListener {

    /**
     * IOT hardware message callback listener
     * @param hResponse
     */
    void onDevResponse(HResponse hResponse);

    /**
     * IOT hardware devices updating callback listener
     * @param hgwBean describe：IOT hardware bean
     * @param online:IOT hardware devices online state
     */
    void onDevUpdate(HgwBean hgwBean, boolean online);




}
