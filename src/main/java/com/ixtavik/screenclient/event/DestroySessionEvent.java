/*
 * Event that asks the interface to destroy the current session.
 */
package com.ixtavik.screenclient.event;

public class DestroySessionEvent {
    public int tag;//事件分类标识

    public DestroySessionEvent(int tag) {
        this.tag = tag;
    }
}
