/*
 * Payload-free event that MediaService posts when the sender should stop.
 */
package com.ixtavik.screenclient.event;

/**
 * 停止sender事件
 */
public class StopSenderEvent {
    public StopSenderEvent() {
    }
}
