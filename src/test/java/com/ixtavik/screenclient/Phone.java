/*
 * The phone's part under Robolectric, the app's host here: Wi-Fi on and connected with the address
 * of -Dphone.ip (default 127.0.0.1, this machine), overlay permission granted, each service that the
 * app starts or stops created, started and destroyed as Android would, the silent clip's media info,
 * and the screen-capture consent answered with a binder standing for the system's IMediaProjection.
 * Run alone (`mvn -B test -Dtest=Phone`) it starts the app, lets discovery answer and saves a
 * screenshot to target/phone.png; the tests reuse its parts.
 */
package com.ixtavik.screenclient;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.view.View;

import com.ixtavik.screenclient.service.MediaService;
import com.ixtavik.screenclient.ui.MainActivity;
import com.ixtavik.sender.BJCastSender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    static final String IP = System.getProperty("phone.ip", "127.0.0.1");
    private static final Map<ComponentName, ServiceController<?>> services = new HashMap<>();

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> app = launch();
        idle(Long.getLong("phone.seconds", 5) * 1000);
        View window = app.get().getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        try (OutputStream out = new FileOutputStream("target/phone.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + new File("target/phone.png").getAbsolutePath());
        stop(app);
    }

    /** The app as the launcher starts it, on a phone whose Wi-Fi is on and connected. */
    public static ActivityController<MainActivity> launch() {
        return launch(true);
    }

    /** The same; with wifi false, Wi-Fi is not connected until wifi(true). */
    public static ActivityController<MainActivity> launch(boolean wifi) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class), null);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + app.getPackageName() + "/" + R.raw.slient), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        runServices();
        if (wifi) {
            wifi(true);
        }
        return activity;
    }

    /** Exits the app and ends what it left running, so the next test starts clean. */
    public static void stop(ActivityController<MainActivity> activity) {
        if (!activity.get().isDestroyed()) {
            activity.pause().stop().destroy();
        }
        // The app's process ends with it: what it held is closed and its singletons start anew.
        BJCastSender.getInstance().destroyCtrlSession();
        for (ServiceController<?> service : services.values()) {
            service.destroy();
        }
        services.clear();
        shadowOf(Looper.getMainLooper()).idle();
        ReflectionHelpers.setStaticField(BJCastSender.class, "instance", null);
        MainActivity.disconnect = true;
    }

    /** Wi-Fi switched on and connected with IP, or switched off, with the broadcasts Android sends. */
    public static void wifi(boolean on) {
        wifi(on, on ? IP : "0.0.0.0");
    }

    /** The same, the connection holding the given address. */
    public static void wifi(boolean on, String address) {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(on);
        WifiInfo info = ShadowWifiInfo.newInstance();
        try {
            shadowOf(info).setInetAddress(InetAddress.getByName(address));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        app.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
        idle(100);
    }

    /** Answers the screen-capture prompt: yes, with a projection binder. */
    public static void consent(Activity activity) {
        until("capture prompt", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        final IBinder binder = new Binder();
        final IMediaProjectionCallback[] callback = new IMediaProjectionCallback[1];
        IInterface projection = (IInterface) Proxy.newProxyInstance(Phone.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("start")) {
                        callback[0] = (IMediaProjectionCallback) args[0];
                    } else if (method.getName().equals("stop") && callback[0] != null) {
                        callback[0].onStop();
                    }
                    Class<?> type = method.getReturnType();
                    return type == IBinder.class ? binder : type == boolean.class ? false
                            : type == int.class ? 0 : null;
                });
        ((Binder) binder).attachInterface(projection, IMediaProjection.class.getName());
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder));
    }

    /** Creates, starts and destroys the services that the app started or stopped since last time. */
    public static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<?> service = services.get(intent.getComponent());
            if (service == null) {
                service = Robolectric.buildService(serviceClass(intent), intent).create();
                services.put(intent.getComponent(), service);
            }
            service.startCommand(0, 1);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<?> service = services.remove(intent.getComponent());
            if (service != null) {
                service.destroy();
            }
        }
    }

    public static boolean running(Class<?> service) {
        return services.containsKey(new ComponentName(RuntimeEnvironment.getApplication(), service));
    }

    /** The running instance of a service that the app started, or null. */
    public static Object service(Class<?> service) {
        ServiceController<?> c = services.get(new ComponentName(RuntimeEnvironment.getApplication(), service));
        return c == null ? null : c.get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends android.app.Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends android.app.Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper and the services for ms milliseconds, as the phone would meanwhile. */
    public static void idle(long ms) {
        for (long t = 0; t < ms; t += 10) {
            step();
        }
    }

    /** Runs the phone until the condition holds; fails after ten seconds. */
    public static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            step();
        }
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        runServices();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A stand-in receiver from stubs/, started once per test run and left running until its end. */
    public static class Receiver {
        private static final Map<String, Receiver> running = new HashMap<>();
        public final List<String> lines = new CopyOnWriteArrayList<>();
        public int port;
        private final Process process;

        private Receiver(String... args) throws Exception {
            String[] command = new String[args.length + 2];
            command[0] = System.getProperty("java.home") + "/bin/java";
            command[1] = "stubs/receiver/CastReceiver.java";
            System.arraycopy(args, 0, command, 2, args.length);
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        System.out.println("receiver " + args[0] + ": " + line);
                        lines.add(line);
                    }
                } catch (Exception ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        public static synchronized Receiver on(String... args) throws Exception {
            Receiver receiver = running.get(args[0]);
            if (receiver == null) {
                receiver = new Receiver(args);
                running.put(args[0], receiver);
                long end = System.currentTimeMillis() + 30000;
                while (!receiver.said("ready") && System.currentTimeMillis() < end) {
                    Thread.sleep(50);
                }
                for (String line : receiver.lines) {
                    if (line.startsWith("ready")) {
                        receiver.port = Integer.parseInt(line.split(" ")[3]);
                    }
                }
            }
            return receiver;
        }

        /** Switches the receiver off. */
        public void off() {
            process.destroy();
            synchronized (Receiver.class) {
                running.values().remove(this);
            }
        }

        public boolean said(String text) {
            for (String line : lines) {
                if (line.contains(text)) {
                    return true;
                }
            }
            return false;
        }

        public void type(String line) throws Exception {
            process.getOutputStream().write((line + "\n").getBytes());
            process.getOutputStream().flush();
        }
    }
}
