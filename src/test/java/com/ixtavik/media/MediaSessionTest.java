/* Packetization rules of MediaSession (RFC 6184), checked on a loopback receiver. */
package com.ixtavik.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

/**
 * Sends one buffer to a loopback socket, an SPS NAL followed by a 4000-byte IDR, and checks the
 * header, marker, sequence, timestamp and payload of each RTP packet.
 */
public class MediaSessionTest {
    @Test
    public void smallNalSingleLargeNalFuA() throws Exception {
        byte[] sps = {0x67, 1, 2, 3, 4, 5};
        byte[] idr = new byte[4000];
        for (int i = 0; i < idr.length; i++) {
            idr[i] = (byte) (i % 251 + 1); // no zero bytes, so no start code inside
        }
        idr[0] = 0x65;
        ByteBuffer frame = ByteBuffer.allocate(8 + sps.length + idr.length + 5);
        frame.put(new byte[]{0, 0, 0, 1}).put(sps).put(new byte[]{0, 0, 0, 1}).put(idr);
        int size = frame.position();
        // Bytes written past size check that send stops at size and does not read to the end of
        // the array.
        frame.put(new byte[]{9, 9, 9, 9, 9}); // past size: must not be sent

        DatagramSocket rx = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        rx.setSoTimeout(3000);
        MediaSession s = new MediaSession();
        // The audio stream only needs its socket to open; nothing is sent to port 9.
        assertTrue(s.create(new MediaStreamInfo(90000, 0, "127.0.0.1", rx.getLocalPort(), 96),
                new MediaStreamInfo(48000, 0, "127.0.0.1", 9, 37)));
        s.send(frame.array(), size, 2000000);

        ByteArrayOutputStream fu = new ByteArrayOutputStream();
        // One packet for the SPS plus the FU-A fragments: 3999 IDR bytes follow the header byte,
        // at 1398 per fragment (1400 minus indicator and header), giving 3 fragments, so n = 4.
        int n = 1 + (idr.length - 1 + 1397) / 1398;
        int seq0 = 0;
        for (int k = 0; k < n; k++) {
            DatagramPacket p = new DatagramPacket(new byte[2000], 2000);
            rx.receive(p);
            byte[] b = Arrays.copyOf(p.getData(), p.getLength());
            assertEquals(0x80, b[0] & 0xFF);
            assertEquals(k == n - 1 ? 0x80 | 96 : 96, b[1] & 0xFF); // marker only on the last
            int seq = (b[2] & 0xFF) << 8 | b[3] & 0xFF;
            if (k == 0) {
                seq0 = seq;
            }
            // Sequence numbers rise by one per packet; the mask keeps the check valid if they wrap
            // past 65535.
            assertEquals((seq0 + k) & 0xFFFF, seq);
            assertEquals(180000, ByteBuffer.wrap(b, 4, 4).getInt()); // 2 s at 90 kHz
            if (k == 0) {
                assertArrayEquals(sps, Arrays.copyOfRange(b, 12, b.length));
                continue;
            }
            // The FU indicator keeps the IDR's F and NRI bits (0x65 & 0xE0 = 0x60) with type 28,
            // giving 0x7C.
            assertEquals((0x65 & 0xE0) | 28, b[12] & 0xFF);
            // S is set only on the first fragment and E only on the last; the low bits carry type
            // 5, from 0x65 & 0x1F.
            int fuHeader = (k == 1 ? 0x80 : 0) | (k == n - 1 ? 0x40 : 0) | 5;
            assertEquals(fuHeader, b[13] & 0xFF);
            assertTrue(b.length <= 12 + 1400);
            fu.write(b, 14, b.length - 14);
        }
        byte[] rejoined = fu.toByteArray();
        assertEquals(idr.length - 1, rejoined.length);
        // The fragments joined together equal the IDR without its header byte, which travels only
        // in the indicator and FU header.
        assertArrayEquals(Arrays.copyOfRange(idr, 1, idr.length), rejoined);
        s.destroy();
        rx.close();
    }
}
