/*
 * Stand-in for the cast receiver device (NOT the real receiver), for tests and manual runs:
 *   java stubs/receiver/CastReceiver.java <address> <name> [password]
 * Speaks the receiver side of com.ixtavik.ctrl.JetModule's protocol: answers "CAST?" on UDP
 * DISCOVERY_PORT with "CAST <ctrlPort> <flags> <name>" (flags bit 0 = password), takes one sender
 * at a time over TCP, opens two UDP media ports, rebuilds the RTP H.264 video (RFC 6184) into
 * Annex-B frames and prints one line per event. Typing "close" ends the session.
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;

public class CastReceiver {
    static final int DISCOVERY_PORT = 48321;
    static final byte[] SC = {0, 0, 0, 1};
    static String pw;
    static Socket current;

    static synchronized void log(String s) {
        System.out.println(s);
        System.out.flush();
    }

    static void send(Socket s, String line) throws IOException {
        s.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        InetAddress addr = InetAddress.getByName(args[0]);
        String name = args[1];
        pw = args.length > 2 ? args[2] : null;
        DatagramSocket disc = new DatagramSocket(new InetSocketAddress(addr, DISCOVERY_PORT));
        ServerSocket ss = new ServerSocket(0, 5, addr);
        byte[] answer = ("CAST " + ss.getLocalPort() + " " + (pw != null ? 1 : 0) + " " + name)
                .getBytes(StandardCharsets.UTF_8);
        thread(() -> {
            byte[] buf = new byte[1500];
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            while (true) {
                disc.receive(p);
                if (new String(buf, 0, p.getLength(), StandardCharsets.UTF_8).equals("CAST?")) {
                    disc.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
                    log("discovery answered " + p.getAddress().getHostAddress());
                }
            }
        });
        thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null) {
                Socket s = current;
                if (line.trim().equals("close") && s != null) {
                    send(s, "CLOSE");
                    s.close();
                }
            }
        });
        log("ready " + args[0] + " control " + ss.getLocalPort());
        while (true) {
            Socket s = ss.accept();
            thread(() -> session(s, addr));
        }
    }

    static void session(Socket s, InetAddress addr) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        String hello = in.readLine();
        String[] h = hello == null ? new String[0] : hello.split("\t", -1);
        int code = 0;
        synchronized (CastReceiver.class) {
            if (h.length < 3 || !h[0].equals("HELLO")) {
                s.close();
                return;
            } else if (current != null) {
                code = -14;
            } else if (pw != null && !pw.equals(h[1])) {
                code = -16;
            } else {
                current = s;
            }
        }
        if (code != 0) {
            log("session refused " + code);
            send(s, "REFUSE " + code);
            s.close();
            return;
        }
        log("session accepted " + h[2]);
        DatagramSocket video = new DatagramSocket(new InetSocketAddress(addr, 0));
        DatagramSocket audio = new DatagramSocket(new InetSocketAddress(addr, 0));
        thread(() -> video(video, s));
        try {
            send(s, "MEDIA " + video.getLocalPort() + " " + audio.getLocalPort());
            log("media ports " + video.getLocalPort() + " " + audio.getLocalPort());
            String line;
            while ((line = in.readLine()) != null && !line.equals("BYE")) {
                if (line.startsWith("FULL ")) {
                    int status = line.substring(5).trim().equals("0") ? 1 : 0;
                    send(s, "FULL " + status);
                    log("full screen " + status);
                }
            }
        } catch (IOException e) {
            // sender gone or session closed from stdin
        } finally {
            s.close();
            video.close();
            audio.close();
            synchronized (CastReceiver.class) {
                current = null;
            }
            log("session closed");
        }
    }

    /** Rebuilds Annex-B frames from RTP H.264: single NAL units, STAP-A, FU-A; marker ends a frame. */
    static void video(DatagramSocket sock, Socket ctrl) throws IOException {
        byte[] b = new byte[65536];
        DatagramPacket p = new DatagramPacket(b, b.length);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        boolean asked = false;
        while (true) {
            sock.receive(p);
            if (!asked) {
                asked = true;
                send(ctrl, "IFRAME");
                log("key frame asked");
            }
            int len = p.getLength();
            if (len < 12 || (b[0] & 0xc0) != 0x80) {
                continue;
            }
            int off = 12 + 4 * (b[0] & 0x0f);
            if ((b[0] & 0x10) != 0) {
                off += 4 + 4 * (((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff));
            }
            if ((b[0] & 0x20) != 0) {
                len -= b[len - 1] & 0xff;
            }
            int type = b[off] & 0x1f;
            if (type >= 1 && type <= 23) {
                frame.write(SC);
                frame.write(b, off, len - off);
            } else if (type == 24) {
                for (int i = off + 1; i + 2 <= len; ) {
                    int n = ((b[i] & 0xff) << 8) | (b[i + 1] & 0xff);
                    frame.write(SC);
                    frame.write(b, i + 2, n);
                    i += 2 + n;
                }
            } else if (type == 28) {
                if ((b[off + 1] & 0x80) != 0) {
                    frame.write(SC);
                    frame.write((b[off] & 0xe0) | (b[off + 1] & 0x1f));
                }
                frame.write(b, off + 2, len - off - 2);
            }
            if ((b[1] & 0x80) != 0 && frame.size() > 0) {
                log("frame " + frame.size());
                frame.reset();
            }
        }
    }

    interface Body {
        void run() throws Exception;
    }

    static void thread(Body body) {
        Thread t = new Thread(() -> {
            try {
                body.run();
            } catch (Exception e) {
                // socket closed: this part is done
            }
        });
        t.setDaemon(true);
        t.start();
    }
}
