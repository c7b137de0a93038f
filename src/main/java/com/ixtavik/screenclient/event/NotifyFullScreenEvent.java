/*
 * Carries the status value reported through onNotifyFullScreenStatus.
 */
package com.ixtavik.screenclient.event;

/**
 * 投屏横竖屏事件
 */
public class NotifyFullScreenEvent {
    public NotifyFullScreenEvent(int status) {
        this.status = status;
    }

    public int status;
}
