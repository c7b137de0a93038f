/*
 * Rule tests of JetModule against two stand-in receivers (stubs/receiver) on 127.0.0.4 (no
 * password) and 127.0.0.5 (password "1234"): the /24 sweep, the refusal codes, the full-screen answer.
 */
package com.ixtavik.ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.*;
import java.util.concurrent.*;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class JetModuleTest {
    static final List<Process> receivers = new ArrayList<>();
    static int port4, port5;
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    final JetModule jm = JetModule.getInstance();

    static int startReceiver(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "stubs/receiver/CastReceiver.java"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        receivers.add(p);
        final BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String ready = out.readLine(); // "ready <addr> control <port>"
        new Thread() { // drains the rest
            public void run() {
                try {
                    while (out.readLine() != null) { }
                } catch (Exception e) { }
            }
        }.start();
        return Integer.parseInt(ready.split(" ")[3]);
    }

    @BeforeClass
    public static void startReceivers() throws Exception {
        port4 = startReceiver("127.0.0.4", "R4");
        port5 = startReceiver("127.0.0.5", "R5", "1234");
    }

    @AfterClass
    public static void stopReceivers() {
        JetModule.getInstance().uninit();
        for (Process p : receivers) p.destroy();
    }

    @Before
    public void setUp() {
        jm.init(null, new JetModuleCallback() {
            public int onOpenMediaChannel(String ip, int v, int a) { events.add("open " + ip); return 0; }
            public void onCloseMediaChannel() { events.add("close"); }
            public void onDiscoverRender(String ip, int port, String name, int flags) {
                events.add("found " + ip + " " + port + " " + name + " " + flags);
            }
            public void onCreateCtrlSessionFailed(int code) { events.add("failed " + code); }
            public void onReqIFrame() { events.add("iframe"); }
            public void onNotifyFullScreenStatus(int status) { events.add("full " + status); }
        });
    }

    /** The next event starting with prefix, others skipped. */
    String next(String prefix) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        for (String e; (e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (e.startsWith(prefix)) return e;
        }
        return "timeout waiting for " + prefix;
    }

    @Test
    public void sweepOfTheSlash24FindsBothReceivers() throws Exception {
        jm.discoverRender("127.0.0.1");
        List<String> want = Arrays.asList("found 127.0.0.4 " + port4 + " R4 0", "found 127.0.0.5 " + port5 + " R5 1");
        Set<String> got = new HashSet<>();
        for (String e = ""; !got.containsAll(want) && !e.startsWith("timeout"); got.add(e = next("found"))) { }
        assertTrue(got.toString(), got.containsAll(want));
    }

    @Test
    public void refusalCodes() throws Exception {
        jm.nativeCreateCtrlSession("127.0.0.5", port5, "wrong", "me");
        assertEquals("failed -16", next("failed"));
        jm.nativeCreateCtrlSession("127.0.0.9", port4, "", "me");
        assertEquals("failed -6", next("failed"));
        long h = jm.nativeCreateCtrlSession("127.0.0.4", port4, "", "me");
        assertEquals("open 127.0.0.4", next("open"));
        jm.nativeCreateCtrlSession("127.0.0.4", port4, "", "other");
        assertEquals("failed -14", next("failed"));
        jm.nativeDestroyCtrlSession(h);
    }

    @Test
    public void fullScreenAnswer() throws Exception {
        long h = jm.nativeCreateCtrlSession("127.0.0.5", port5, "1234", "me");
        assertEquals("open 127.0.0.5", next("open"));
        jm.modifyCtrlSession(h, 0);
        assertEquals("full 1", next("full"));
        jm.modifyCtrlSession(h, 1);
        assertEquals("full 0", next("full"));
        jm.nativeDestroyCtrlSession(h);
    }
}
