/*
 * RTP sender over UDP: one socket per stream; send() packs an H.264 Annex-B buffer (one frame or
 * the codec config) into RFC 6184 single-NAL or FU-A packets, marker on its last packet.
 */
package com.ixtavik.media;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Random;

public class MediaSession {
    private static final int MAX_PAYLOAD = 1400;
    private final byte[] pkt = new byte[12 + MAX_PAYLOAD];
    private final int ssrc = new Random().nextInt();
    private DatagramSocket videoSock, audioSock;
    private DatagramPacket videoPkt;
    private int clockRate, payloadType, seq;

    public boolean create(MediaStreamInfo video, MediaStreamInfo audio) {
        try {
            videoSock = new DatagramSocket(video.localPort);
            audioSock = new DatagramSocket(audio.localPort);
            videoPkt = new DatagramPacket(pkt, 0, new InetSocketAddress(video.destIp, video.destPort));
            clockRate = video.clockRate;
            payloadType = video.payloadType;
            return true;
        } catch (Exception e) {
            destroy();
            return false;
        }
    }

    public void send(byte[] buffer, int size, long presentationTimeUs) {
        int ts = (int) (presentationTimeUs * clockRate / 1000000);
        pkt[0] = (byte) 0x80;
        for (int i = 0; i < 4; i++) {
            pkt[4 + i] = (byte) (ts >> (24 - 8 * i));
            pkt[8 + i] = (byte) (ssrc >> (24 - 8 * i));
        }
        int nal = startCode(buffer, 0, size);
        while (nal < size) {
            int next = startCode(buffer, nal, size);
            int end = next - 3;
            while (end > nal && buffer[end - 1] == 0) {
                end--; // zeros before a start code are not part of the NAL unit
            }
            sendNal(buffer, nal, end, next >= size);
            nal = next;
        }
    }

    /** Index just past the first start code at or after from, or size + 3 when there is none. */
    private static int startCode(byte[] b, int from, int size) {
        for (int i = from; i + 2 < size; i++) {
            if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) {
                return i + 3;
            }
        }
        return size + 3;
    }

    private void sendNal(byte[] b, int off, int end, boolean last) {
        if (end - off <= MAX_PAYLOAD) {
            System.arraycopy(b, off, pkt, 12, end - off);
            sendPacket(12 + end - off, last);
            return;
        }
        int hdr = b[off];
        pkt[12] = (byte) ((hdr & 0xE0) | 28); // FU indicator: F|NRI, type FU-A
        int s = 0x80;
        for (int p = off + 1; p < end; ) {
            int n = Math.min(MAX_PAYLOAD - 2, end - p);
            p += n;
            pkt[13] = (byte) (s | (p == end ? 0x40 : 0) | (hdr & 0x1F)); // FU header: S|E|type
            System.arraycopy(b, p - n, pkt, 14, n);
            sendPacket(14 + n, last && p == end);
            s = 0;
        }
    }

    private void sendPacket(int len, boolean marker) {
        pkt[1] = (byte) ((marker ? 0x80 : 0) | payloadType);
        pkt[2] = (byte) (seq >> 8);
        pkt[3] = (byte) seq++;
        videoPkt.setLength(len);
        try {
            videoSock.send(videoPkt);
        } catch (IOException e) {
            // socket closed by destroy() meanwhile, or a transient send error: drop the packet
        }
    }

    public void destroy() {
        if (videoSock != null) {
            videoSock.close();
        }
        if (audioSock != null) {
            audioSock.close();
        }
    }
}
