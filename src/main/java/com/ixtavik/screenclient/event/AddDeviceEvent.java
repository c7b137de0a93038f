/*
 * Event that MediaService posts with tag 1 for each device it discovers.
 */
package com.ixtavik.screenclient.event;

import com.ixtavik.screenclient.model.DeviceBean;

public class AddDeviceEvent {
    public int tag;//事件分类标识
    public DeviceBean mDeviceBean;//设备模型

    public AddDeviceEvent(int tag, DeviceBean mDeviceBean) {
        this.tag = tag;
        this.mDeviceBean = mDeviceBean;
    }
}
