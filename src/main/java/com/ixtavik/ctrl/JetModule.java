/*
 * Control module of the sender, in plain Java sockets. Discovery: one UDP datagram "CAST?" to
 * DISCOVERY_PORT, answered "CAST <ctrlPort> <flags> <name>". Control session: text lines over TCP,
 * sender "HELLO\t<passcode>\t<ownerId>", "FULL <0 enter|1 leave>", "BYE"; receiver
 * "REFUSE <code>", "MEDIA <videoPort> <audioPort>", "IFRAME", "FULL <1 full|0 not>", "CLOSE".
 * Callbacks come from the module's own threads; sending never runs on the caller's thread.
 */
package com.ixtavik.ctrl;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Singleton that drives discovery and control sessions. init opens one UDP socket, and a reader
 * thread turns each "CAST" reply on it into onDiscoverRender. Probes, FULL lines and BYE all go
 * through the single sender executor. Each control session is a Session running on its own daemon
 * thread, found in sessions by the handle it was given. Call init before probe or discoverRender,
 * because both send through the socket init stored in disc.
 */
public class JetModule {
    public static final int DISCOVERY_PORT = 48321;
    private static final byte[] QUESTION = "CAST?".getBytes(StandardCharsets.UTF_8);
    private static JetModule instance;
    /**
     * A single daemon thread runs every queued send in queue order, so the BYE and close of a
     * destroyed session follow any FULL line queued for it earlier.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "JetModule-send");
            t.setDaemon(true);
            return t;
        }
    });
    /**
     * Live sessions by handle. An entry leaves on destroy or when its thread ends, so modify or
     * destroy with a stale handle finds nothing and does nothing.
     */
    private final Map<Long, Session> sessions = new ConcurrentHashMap<>();
    /**
     * incrementAndGet starting from 0 makes the first handle 1, so 0 is never handed out.
     */
    private final AtomicLong nextHandle = new AtomicLong();
    private volatile JetModuleCallback cb;
    /**
     * The reader thread compares this field with its own socket, so replies read after a re-init
     * or uninit are not reported.
     */
    private volatile DatagramSocket disc;

    public static synchronized JetModule getInstance() {
        if (instance == null) {
            instance = new JetModule();
        }
        return instance;
    }

    public synchronized boolean init(Context context, JetModuleCallback callback) {
        // Closes any earlier discovery socket and ends all sessions first, so repeated init calls
        // leave one live reader.
        uninit();
        try {
            // Bound to an ephemeral port. Probes are sent from this same socket, so the replies
            // come back to it and reach the reader below.
            final DatagramSocket s = new DatagramSocket();
            // cb is set before the reader thread starts, so the first reply already has a callback
            // to go to.
            cb = callback;
            disc = s;
            start(new Runnable() {
                @Override
                public void run() {
                    byte[] buf = new byte[1500];
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    try {
                        while (true) {
                            s.receive(p);
                            // The split limit of 4 keeps spaces in the name: "CAST 7000 1 Living
                            // Room" gives port "7000", flags "1" and name "Living Room". These are
                            // passed to the callback in the order port, name, flags.
                            String[] a = new String(buf, 0, p.getLength(), StandardCharsets.UTF_8).split(" ", 4);
                            if (disc == s && a.length == 4 && a[0].equals("CAST")) {
                                cb.onDiscoverRender(p.getAddress().getHostAddress(),
                                        Integer.parseInt(a[1]), a[3], Integer.parseInt(a[2]));
                            }
                        }
                    } catch (Exception e) {
                        // socket closed by uninit
                    }
                }
            });
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public synchronized void uninit() {
        if (disc != null) {
            disc.close();
            disc = null;
        }
        // Each session is removed and marked closed, and its BYE is queued; its thread then ends
        // without reporting a callback.
        for (Long h : sessions.keySet()) {
            nativeDestroyCtrlSession(h);
        }
    }

    public void discoverRender(String ifip) {
        String net = ifip.substring(0, ifip.lastIndexOf('.') + 1);
        for (int i = 1; i < 255; i++) {
            probe(net + i);
        }
    }

    public void probe(final String ip) {
        // The socket is read on the caller's thread, so a queued probe uses the socket that was
        // current when probe was called.
        final DatagramSocket s = disc;
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    s.send(new DatagramPacket(QUESTION, QUESTION.length, InetAddress.getByName(ip), DISCOVERY_PORT));
                } catch (Exception e) {
                    // nothing there or module closed
                }
            }
        });
    }

    public long nativeCreateCtrlSession(String ip, int port, String passcode, String ownerId) {
        long h = nextHandle.incrementAndGet();
        Session s = new Session(h, ip, port, "HELLO\t" + passcode + "\t" + ownerId);
        // The entry is stored before the thread starts, so the thread's remove after a failed
        // connect always finds it.
        sessions.put(h, s);
        start(s);
        return h;
    }

    public void nativeDestroyCtrlSession(long handle) {
        final Session s = sessions.remove(handle);
        if (s != null) {
            // Set before BYE is queued, so a session thread still connecting or reading sees it
            // and reports neither a failure nor onCloseMediaChannel.
            s.closed = true;
            sender.execute(new Runnable() {
                @Override
                public void run() {
                    // Closing the socket after BYE unblocks the session thread's readLine, and
                    // that thread then exits.
                    s.send("BYE");
                    s.close();
                }
            });
        }
    }

    public void modifyCtrlSession(long handle, final int value) {
        final Session s = sessions.get(handle);
        if (s != null) {
            sender.execute(new Runnable() {
                @Override
                public void run() {
                    // Written from the sender thread. The receiver's answer arrives as a FULL line
                    // on the session thread and goes to onNotifyFullScreenStatus.
                    s.send("FULL " + value);
                }
            });
        }
    }

    private static void start(Runnable r) {
        Thread t = new Thread(r, "JetModule");
        t.setDaemon(true);
        t.start();
    }

    /** One control session; its thread connects, sends HELLO and reads the receiver's lines. */
    private class Session implements Runnable {
        /**
         * Created unconnected, so send and close can be called from the sender thread at any time.
         * A send made before the connect completes throws, and send swallows the exception.
         */
        final Socket sock = new Socket();
        final long handle;
        final String ip;
        final int port;
        final String hello;
        volatile boolean closed;

        Session(long handle, String ip, int port, String hello) {
            this.handle = handle;
            this.ip = ip;
            this.port = port;
            this.hello = hello;
        }

        void send(String line) {
            try {
                sock.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                // connection gone: the reader reports it
            }
        }

        void close() {
            try {
                sock.close();
            } catch (Exception e) {
                // already closed
            }
        }

        @Override
        public void run() {
            try {
                // Waits up to 3000 ms. On failure the handle is unregistered and -6 is reported,
                // unless the session was destroyed meanwhile.
                sock.connect(new InetSocketAddress(ip, port), 3000);
            } catch (Exception e) {
                sessions.remove(handle);
                if (!closed) {
                    cb.onCreateCtrlSessionFailed(-6);
                }
                return;
            }
            boolean refused = false;
            try {
                // HELLO is the one line this thread writes itself, so it is always the first line
                // on the connection.
                send(hello);
                BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
                String line;
                // The loop ends at end of stream, on a CLOSE line, or once the session is
                // destroyed. closed is tested again after each read because destroy can happen
                // while readLine blocks.
                while (!closed && (line = in.readLine()) != null && !line.equals("CLOSE")) {
                    String[] a = line.split(" ");
                    if (closed) {
                        break;
                    } else if (a[0].equals("REFUSE")) {
                        // Setting refused suppresses onCloseMediaChannel, so a refusal yields only
                        // onCreateCtrlSessionFailed carrying the receiver's code.
                        refused = true;
                        cb.onCreateCtrlSessionFailed(Integer.parseInt(a[1]));
                        break;
                    } else if (a[0].equals("MEDIA")) {
                        // The media destination is the control connection's peer address, not a
                        // value from the line: "MEDIA 5004 5006" gives video port 5004 and audio
                        // port 5006 at that peer.
                        cb.onOpenMediaChannel(sock.getInetAddress().getHostAddress(),
                                Integer.parseInt(a[1]), Integer.parseInt(a[2]));
                    } else if (a[0].equals("IFRAME")) {
                        cb.onReqIFrame();
                    } else if (a[0].equals("FULL")) {
                        cb.onNotifyFullScreenStatus(Integer.parseInt(a[1]));
                    }
                }
            } catch (Exception e) {
                // connection dropped
            }
            // Every way out of the loop reaches this point. onCloseMediaChannel fires only when
            // the session ended on its own (CLOSE, end of stream or an error) and was neither
            // refused nor destroyed.
            close();
            sessions.remove(handle);
            if (!closed && !refused) {
                cb.onCloseMediaChannel();
            }
        }
    }
}
