/*
 * Event, posted with tag 1, that reports a Wi-Fi disconnect.
 */
package com.ixtavik.screenclient.event;

public class WiFiChangeEvent {
    public int tag;//事件分类标识

    public WiFiChangeEvent(int tag) {
        this.tag = tag;
    }
}
