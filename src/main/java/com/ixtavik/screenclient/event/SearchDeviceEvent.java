/*
 * Event, posted with tag 1, that starts a new device search.
 */
package com.ixtavik.screenclient.event;

public class SearchDeviceEvent {
    public int tag;//事件分类标识

    public SearchDeviceEvent(int tag) {
        this.tag = tag;
    }
}
