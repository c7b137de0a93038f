/*
 * Screen capture: a MediaProjection's virtual display drawn into an H.264 encoder's input surface;
 * a thread hands every encoded buffer (codec config included) to the callback.
 */
package com.ixtavik.media;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * start configures and starts the encoder, registers a projection stop callback, mirrors the
 * screen onto the encoder's surface, then starts the drain thread. stop tears these down and runs
 * once, whether it is called directly or through the projection's onStop.
 */
public class ScreenCapPipeline {
    private static final String TAG = "ScreenCapPipeline";
    private final int width, height, bitrate, frameRate, dpi;
    private final MediaProjection projection;
    private final ScreenCaptureCallback callback;
    /**
     * Makes stop() take effect once. The nested call that projection.stop() triggers through
     * onStop sees true and returns at once.
     */
    private final AtomicBoolean stopped = new AtomicBoolean();
    private volatile boolean running;
    private MediaCodec encoder;
    private VirtualDisplay display;
    private Thread drain;

    public ScreenCapPipeline(int width, int height, int bitrate, int frameRate, int dpi,
                             MediaProjection projection, ScreenCaptureCallback callback) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.frameRate = frameRate;
        this.dpi = dpi;
        this.projection = projection;
        this.callback = callback;
    }

    public boolean start() {
        try {
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            // Asks for a key frame every second, in addition to those requested through reqIFrame.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            encoder = MediaCodec.createEncoderByType("video/avc");
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The surface has to be created after configure and before start. The virtual display
            // below draws into it, so it is the encoder's only input.
            Surface surface = encoder.createInputSurface();
            encoder.start();
            // Android 14+ needs a callback before createVirtualDisplay; main looper, as the
            // caller's thread may have none.
            projection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    stop();
                }
            }, new Handler(Looper.getMainLooper()));
            display = projection.createVirtualDisplay(TAG, width, height, dpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC
                            | DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
            // Set before the thread starts so the drain loop's first check passes.
            running = true;
            drain = new Thread(TAG) {
                @Override
                public void run() {
                    drain();
                }
            };
            drain.start();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "start failed", e);
            return false;
        }
    }

    private void drain() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        byte[] out = new byte[0];
        try {
            while (running) {
                // Waits at most 10 ms (10000 µs), so running is rechecked often and stop()'s join
                // returns soon after it is cleared. Negative status codes are skipped.
                int i = encoder.dequeueOutputBuffer(info, 10000);
                if (i < 0) {
                    continue;
                }
                // out only grows and is reused for every buffer. Only the first info.size bytes
                // are valid, and they are overwritten by the next buffer after the callback
                // returns.
                if (out.length < info.size) {
                    out = new byte[info.size];
                }
                ByteBuffer buf = encoder.getOutputBuffer(i);
                buf.position(info.offset);
                buf.get(out, 0, info.size);
                // The codec buffer goes back to the encoder before the callback, so a slow
                // consumer does not hold encoder output buffers.
                encoder.releaseOutputBuffer(i, false);
                callback.onVideoCaptured(out, info.size, info.presentationTimeUs);
            }
        } catch (Exception e) {
            Log.e(TAG, "encoder failed", e);
        }
    }

    public void reqIFrame() {
        Log.i(TAG, "reqIFrame");
        Bundle params = new Bundle();
        params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        try {
            // Throws if the encoder is released or not yet created, which happens before start or
            // after stop; the error is only logged.
            encoder.setParameters(params);
        } catch (Exception e) {
            Log.w(TAG, "reqIFrame: " + e);
        }
    }

    /** Once only: the projection's onStop, which projection.stop() below fires, comes back here. */
    public void stop() {
        if (stopped.getAndSet(true)) {
            return;
        }
        // Teardown order: stop feeding the surface, wait for the drain thread, then stop and
        // release the encoder, so no dequeue runs on a released codec.
        running = false;
        if (display != null) {
            display.release();
        }
        try {
            if (drain != null) {
                drain.join();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (encoder != null) {
            try {
                encoder.stop();
            } catch (IllegalStateException e) {
                // never started
            }
            encoder.release();
        }
        // Fires onStop on the main looper, which calls stop() again. The stopped flag makes that
        // call return at once, so onCaptureStop is reported only once.
        projection.stop();
        callback.onCaptureStop();
    }
}
