/*
 * Event that asks the interface to return to the main page.
 */
package com.ixtavik.screenclient.event;

public class BackMainPageEvent {
    public int tag;//事件分类标识

    public BackMainPageEvent(int tag) {
        this.tag = tag;
    }
}
