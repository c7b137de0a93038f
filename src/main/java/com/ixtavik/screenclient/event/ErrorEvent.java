/*
 * Carries the error code from a failed control session.
 */
package com.ixtavik.screenclient.event;

public class ErrorEvent {
    public int err;

    public ErrorEvent(int err) {
        this.err = err;
    }
}
