/*
 * Discovery, manual add, casting, passwords, errors, full screen, key frames, stopping and the
 * stored settings, from MainActivity against the stand-in receivers:
 * 127.0.0.2 without a password, 127.0.0.3 with the password 1234.
 */
package com.ixtavik.screenclient;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtavik.screenclient.model.DeviceBean;
import com.ixtavik.screenclient.service.FloatwindowService;
import com.ixtavik.screenclient.service.MediaService;
import com.ixtavik.screenclient.ui.MainActivity;
import com.ixtavik.screenclient.util.CustomChooseEditDialog;
import com.ixtavik.sender.BJCastSender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test launches MainActivity through Phone, drives it by clicks, broadcasts and dialog input,
 * waits with Phone.until (ten seconds at most), and then checks the UI, the app's services or the
 * lines that a receiver process printed.
 */
@RunWith(RobolectricTestRunner.class)
public class CastTest {
    /**
     * Receiver.on reuses a process per address for the whole run, so these two outlive every test.
     */
    private Phone.Receiver living;
    private Phone.Receiver office;
    private ActivityController<MainActivity> app;
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        living = Phone.Receiver.on("127.0.0.2", "Living-room");
        office = Phone.Receiver.on("127.0.0.3", "Office", "1234");
        // said() searches every line a receiver ever printed, so clearing them here keeps one
        // test's output from satisfying the next test's waits.
        living.lines.clear();
        office.lines.clear();
    }

    @After
    public void tearDown() {
        // Phone.stop destroys the activity and the services and resets the BJCastSender singleton
        // and MainActivity.disconnect, so state does not carry into the next test.
        Phone.stop(app);
    }

    private void launch() {
        app = Phone.launch();
        a = app.get();
    }

    private List<DeviceBean> devices() {
        // This is the activity's own list read by reflection, so each call sees entries that
        // discovery or manual add made since.
        return ReflectionHelpers.getField(a, "deviceList");
    }

    private boolean listed(String name) {
        for (DeviceBean device : devices()) {
            if (device.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    private String select() {
        // The label doubles as a state signal: it reads select_dev on the main page, manual_add or
        // a device name otherwise.
        return ((TextView) a.findViewById(R.id.tv_select)).getText().toString();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        // Clicks are followed by 50 ms, five Phone steps, so posted work and any service the click
        // started get to run.
        Phone.idle(50);
    }

    private int image(View view) {
        // Yields the drawable resource the image was built from, for comparing against R.drawable
        // ids.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /** Opens the device page and taps the receiver's row. */
    private void pick(String name) {
        if (select().equals(a.getString(R.string.select_dev))) {
            click(R.id.tv_select);
        }
        // This waits until the name is in deviceList and the label shows a device rather than
        // either placeholder; only then does the next click bring up rv_device.
        Phone.until(name + " selectable", () -> listed(name) && !select().equals(a.getString(R.string.manual_add))
                && !select().equals(a.getString(R.string.select_dev)));
        click(R.id.tv_select);
        RecyclerView list = a.findViewById(R.id.rv_device);
        // Every row whose name matches is clicked; the list is reread through devices() on each
        // pass.
        for (int i = 0; i < devices().size(); i++) {
            if (devices().get(i).getName().equals(name)) {
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        // sharePrepare takes no press within a second of the last share.
        Phone.idle(1000);
    }

    /** Play on the picked receiver, then yes to the screen-capture prompt. */
    private void play() {
        click(R.id.iv_sign);
        // Phone.consent waits for the capture request and answers it with RESULT_OK and a
        // projection binder.
        Phone.consent(a);
    }

    private Object pipeline() {
        Object recorder = ReflectionHelpers.getField(BJCastSender.getInstance(), "recoder");
        // The recorder field stays null until capture starts, so this returns null before then.
        return recorder == null ? null : ReflectionHelpers.getField(recorder, "videoPipe");
    }

    /** Casts to Living-room until its encoder pipeline runs. */
    private void cast() {
        pick("Living-room");
        play();
        // The null check comes first; because of the short-circuiting `&&`, the running flag is
        // read only once the pipeline exists.
        Phone.until("encoder running", () -> pipeline() != null && ReflectionHelpers.<Boolean>getField(pipeline(), "running"));
        assertTrue(living.said("media ports"));
    }

    private void backToMainPage(int toast) {
        Phone.until("main page", () -> select().equals(a.getString(R.string.select_dev)));
        // The toast is checked only once the label is back at select_dev, so it is the one shown
        // for the failure that returned to the main page.
        assertEquals(a.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    private CustomChooseEditDialog dialog(String text) {
        // The newest dialog is the one the preceding click opened; it is returned so callers can
        // check whether confirming closed it.
        CustomChooseEditDialog dialog = (CustomChooseEditDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit)).setText(text);
        dialog.dialog_confirm.performClick();
        Phone.idle(50);
        return dialog;
    }

    @Test
    public void discoveryListsEveryReceiverOnceAndSelectsTheFirst() {
        launch();
        Phone.until("both listed", () -> listed("Living-room") && listed("Office"));
        // The first entry of the list becomes the selection.
        assertEquals(devices().get(0).getName(), select());
        assertTrue(a.findViewById(R.id.iv_sign).isEnabled());
        a.onBackPressed();
        click(R.id.tv_select);
        Phone.idle(1000);
        Set<String> addresses = new HashSet<>();
        for (DeviceBean device : devices()) {
            addresses.add(device.getIp());
        }
        assertTrue(listed("Living-room") && listed("Office"));
        // The addresses go into a set; if any receiver were listed twice, the set would be smaller
        // than the list and this would fail.
        assertEquals(devices().size(), addresses.size());
    }

    @Test
    public void manualAddChecksTheAddressAndProbesIt() throws Exception {
        // The Kitchen receiver is started before launch so that it can answer the probe that the
        // manual add makes.
        Phone.Receiver.on("127.0.1.2", "Kitchen");
        launch();
        pick("Office");
        click(R.id.tv_select);
        click(R.id.tv_select);
        // An empty entry gets input_ip_null, and a three-part address gets input_ip_exception; the
        // same dialog is reused for each try.
        dialog("");
        assertEquals(a.getString(R.string.input_ip_null), ShadowToast.getTextOfLatestToast());
        dialog("127.0.1");
        assertEquals(a.getString(R.string.input_ip_exception), ShadowToast.getTextOfLatestToast());
        // A well-formed address closes the dialog, after which Kitchen must appear in the list.
        assertFalse(dialog("127.0.1.2").isShowing());
        Phone.until("Kitchen listed", () -> listed("Kitchen"));
    }

    @Test
    public void pickingAReceiverSelectsIt() {
        launch();
        pick("Office");
        assertEquals("Office", select());
        assertTrue(a.findViewById(R.id.iv_sign).isEnabled());
        // After a pick the list is hidden and the button shows the play1 icon.
        assertEquals(View.GONE, a.findViewById(R.id.rv_device).getVisibility());
        assertEquals(R.drawable.play1, image(a.findViewById(R.id.iv_sign)));
    }

    @Test
    public void castSendsTheVideoAndBackTwiceEndsIt() {
        launch();
        cast();
        assertTrue(living.said("session accepted"));
        assertTrue(Phone.running(FloatwindowService.class));
        byte[] frame = new byte[5000];
        Arrays.fill(frame, (byte) 0x55);
        // The frame starts with the 00 00 00 01 start code and 0x65, an H.264 IDR slice header;
        // the 0x55 filler can never form another start code, so the receiver should see a single
        // frame of 5000 bytes.
        frame[0] = frame[1] = frame[2] = 0;
        frame[3] = 1;
        frame[4] = 0x65;
        BJCastSender.getInstance().onVideoCaptured(frame, frame.length, 0);
        Phone.until("whole frame", () -> living.said("frame 5000"));
        a.onBackPressed();
        // One back press alone must not end the cast; the second closes the session, finishes the
        // activity and stops both services.
        a.onBackPressed();
        Phone.until("session closed", () -> living.said("session closed"));
        assertTrue(a.isFinishing());
        Phone.until("services stopped", () -> !Phone.running(MediaService.class) && !Phone.running(FloatwindowService.class));
    }

    @Test
    public void passwordReceiverAsksForItsPassword() {
        launch();
        pick("Office");
        click(R.id.iv_sign);
        // The 600 ms give the password dialog time to open.
        Phone.idle(600);
        dialog("");
        assertEquals(a.getString(R.string.pwd_null), ShadowToast.getTextOfLatestToast());
        // A wrong password still reaches the capture prompt and then falls back with
        // call_pin_failed; "1234" below matches the password Office was started with.
        dialog("0000");
        Phone.consent(a);
        backToMainPage(R.string.call_pin_failed);
        pick("Office");
        click(R.id.iv_sign);
        Phone.idle(600);
        dialog("1234");
        Phone.consent(a);
        Phone.until("media ports", () -> office.said("media ports"));
    }

    @Test
    public void unreachableAndBusyReceiversSendBackToTheMainPage() throws Exception {
        Phone.Receiver garage = Phone.Receiver.on("127.0.0.7", "Garage");
        launch();
        pick("Garage");
        // Garage is switched off after it was picked, so the cast fails to connect.
        garage.off();
        play();
        backToMainPage(R.string.call_connect_failed);
        // Another client holds a session on Living-room while the socket is open, so the app's
        // attempt gets call_reject; the socket closes only after that check.
        try (Socket other = new Socket("127.0.0.2", living.port)) {
            other.getOutputStream().write("HELLO\t\tother\n".getBytes());
            Phone.until("other sender", () -> living.said("session accepted"));
            pick("Living-room");
            play();
            backToMainPage(R.string.call_reject);
        }
    }

    @Test
    public void fullScreenFollowsTheReceiversAnswer() {
        launch();
        cast();
        View magnify = a.findViewById(R.id.iv_magnify);
        click(R.id.iv_magnify);
        Phone.until("full screen", () -> living.said("full screen 1"));
        // The receiver answers full screen 1, and then the activity's icon changes to
        // icon_smaill1.
        Phone.until("full screen icon", () -> image(magnify) == R.drawable.icon_smaill1);
        NotificationManager notifications = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification with id 0x1235 is inflated from its RemoteViews, so its own magnify
        // icon can be checked.
        View notification = shadowOf(notifications).getNotification(0x1235).contentView.apply(RuntimeEnvironment.getApplication(), null);
        assertEquals(R.drawable.icon_big, image(notification.findViewById(R.id.iv_notif_magnify)));
        // This sends the same broadcast the notification button would, and it switches back to
        // full screen 0.
        a.sendBroadcast(new Intent(MainActivity.ACTION_BUTTON)
                .putExtra(MainActivity.INTENT_BUTTONID_TAG, MainActivity.BUTTON_MAGNIFY_ID));
        Phone.until("small screen", () -> living.said("full screen 0"));
        Phone.until("small screen icon", () -> image(magnify) == R.drawable.icon_big1);
    }

    @Test
    public void keyFrameRequestReachesTheEncoder() {
        launch();
        cast();
        // The six bytes are a start code, the 0x65 IDR header and a single payload byte.
        BJCastSender.getInstance().onVideoCaptured(new byte[]{0, 0, 0, 1, 0x65, 1}, 6, 0);
        Phone.until("key frame asked", () -> living.said("key frame asked"));
        // The encoder side reports the request only through the log, read here from ShadowLog.
        Phone.until("sync frame", () -> ShadowLog.getLogsForTag("ScreenCapPipeline").stream()
                .anyMatch(log -> log.msg.equals("reqIFrame")));
    }

    @Test
    public void stopEndsTheSessionAtBothEnds() {
        launch();
        cast();
        click(R.id.iv_sign);
        Phone.until("session closed", () -> living.said("session closed"));
        assertFalse(BJCastSender.getInstance().haveShareSession());
        assertFalse(Phone.running(FloatwindowService.class));
        // Clearing the lines makes the next waits match only the second session; the following
        // second passes the press guard before play.
        living.lines.clear();
        Phone.idle(1000);
        // No pick is needed, because Living-room is still the selected receiver.
        play();
        Phone.until("media ports", () -> living.said("media ports"));
        a.sendBroadcast(new Intent(MainActivity.ACTION_BUTTON)
                .putExtra(MainActivity.INTENT_BUTTONID_TAG, MainActivity.BUTTON_EXIT_ID));
        Phone.until("session closed", () -> living.said("session closed"));
        Phone.until("window stopped", () -> !Phone.running(FloatwindowService.class));
    }

    @Test
    public void receiverEndingTheSessionGoesBackToTheMainPage() throws Exception {
        launch();
        cast();
        // The receiver reads commands from its standard input, which type() writes to.
        living.type("close");
        Phone.until("main page", () -> select().equals(a.getString(R.string.select_dev)));
        Phone.until("window stopped", () -> !Phone.running(FloatwindowService.class));
        assertFalse(BJCastSender.getInstance().haveShareSession());
    }

    @Test
    public void storedSettingsShapeTheNextCastsEncoder() {
        // The values are stored before launch so the first cast reads them; "1M" is expected as
        // 1000000 bits per second, and "800*600" as width and height.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("bitrate_list_key", "1M").putString("resolution_list_key", "800*600").apply();
        launch();
        cast();
        MediaFormat format = ReflectionHelpers.<MediaCodec>getField(pipeline(), "encoder").getInputFormat();
        assertEquals(800, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(600, format.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(1000000, format.getInteger(MediaFormat.KEY_BIT_RATE));
    }
}
