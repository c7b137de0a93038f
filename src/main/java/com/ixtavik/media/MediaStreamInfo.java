/* One RTP stream's settings: clock rate, local port, destination, payload type, codec info. */
package com.ixtavik.media;

/**
 * Immutable stream settings that MediaSession reads directly, because the fields are
 * package-private. codecInfo and codecInfoSize are filled in later through setters.
 */
public class MediaStreamInfo {
    /**
     * clockRate scales presentation times into RTP timestamps: at 90000, 2,000,000 µs becomes
     * 180000.
     */
    final int clockRate, localPort, destPort, payloadType;
    final String destIp;
    byte[] codecInfo;
    int codecInfoSize;

    public MediaStreamInfo(int clockRate, int localPort, String destIp, int destPort, int payloadType) {
        this.clockRate = clockRate;
        this.localPort = localPort;
        this.destIp = destIp;
        this.destPort = destPort;
        this.payloadType = payloadType;
    }

    public void setCodecInfo(byte[] codecInfo) {
        this.codecInfo = codecInfo;
    }

    public void setCodecInfoSize(int codecInfoSize) {
        this.codecInfoSize = codecInfoSize;
    }
}
