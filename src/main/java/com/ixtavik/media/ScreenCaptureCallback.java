/* Receives the capture pipeline's encoded H.264 buffers and its end. */
package com.ixtavik.media;

public interface ScreenCaptureCallback {
    void onVideoCaptured(byte[] buffer, int size, long presentationTimeUs);

    void onCaptureStop();
}
