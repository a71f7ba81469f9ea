package com.tuya.sdk.hardware.api;

import com.tuya.smart.android.hardware.bean.HgwBean;

import java.util.List;

/**
 * Gets found devices as a list; register through the hardware service.
 */
public interface IDevFindListener {
    /**
     * call back from tuyahardwareservice with the found devices
     * @param devList
     */
    void onFind(List<HgwBean> devList);
}
