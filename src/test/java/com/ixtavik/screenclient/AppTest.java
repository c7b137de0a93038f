/*
 * Start, overlay prompt, Wi-Fi changes, drawer, floating window and exit through MainActivity, and
 * the media settings page storing a choice.
 */
package com.ixtavik.screenclient;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixtavik.screenclient.dialog.FloatDialog;
import com.ixtavik.screenclient.service.FloatwindowService;
import com.ixtavik.screenclient.service.MediaService;
import com.ixtavik.screenclient.ui.AboutActivity;
import com.ixtavik.screenclient.ui.MainActivity;
import com.ixtavik.sender.BJCastSender;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric tests that drive MainActivity through the controller Phone.launch returns; end()
 * hands that controller to Phone.stop after each test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> app;
    private MainActivity a;

    @After
    public void end() {
        Phone.stop(app);
    }

    private void launch(boolean wifi) {
        app = Phone.launch(wifi);
        a = app.get();
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static AboutActivity page(Intent intent) {
        return Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
    }

    private Menu menu() {
        return ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
    }

    private Intent tap(int item) {
        menu().performIdentifierAction(item, 0);
        // Returns the intent the menu action started and takes it off the shadow's queue, so each
        // tap is checked on its own.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void start() {
        // The preferences are written before launch, because they are read when MediaService is
        // created; BJCastSender's configured bitrate and resolution are compared with them below.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("bitrate_list_key", "2M")
                .putString("resolution_list_key", "1280*720").commit();
        launch(false);
        assertEquals(ctx.getString(R.string.select_dev), text(a, R.id.tv_select));
        a.findViewById(R.id.toggle).performClick();
        // The drawer opens with an animation: idle time and a draw pass let the slide run before
        // isDrawerOpen is checked.
        Phone.idle(700);
        a.getWindow().getDecorView().draw(new Canvas()); // the drawer slides as it is drawn
        Phone.idle(10);
        assertTrue(((DrawerLayout) a.findViewById(R.id.root_layout)).isDrawerOpen(Gravity.LEFT));

        // The notification with this id must be ongoing; its custom view, inflated here, must show
        // logo_text and give both icons click handlers.
        Notification n = shadowOf(a.mNotificationManager).getNotification(0x1235);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        View v = n.contentView.apply(ctx, new FrameLayout(ctx));
        assertEquals(ctx.getString(R.string.logo_text), ((TextView) v.findViewById(R.id.tv_notif)).getText());
        assertTrue(v.findViewById(R.id.iv_notif_sign).hasOnClickListeners()
                && v.findViewById(R.id.iv_notif_magnify).hasOnClickListeners());

        // MediaService's private player is read by reflection; launch must leave it playing and
        // looping.
        MediaPlayer loop = ReflectionHelpers.getField(Phone.service(MediaService.class), "mediaPlayer");
        assertTrue(loop.isPlaying() && loop.isLooping());
        assertEquals("2M", BJCastSender.getInstance().getConfBitrate());
        assertEquals("1280*720", BJCastSender.getInstance().getConfResolution());

        app.pause().resume();
        // Recreating the page starts the service again; the same player keeps playing and exactly
        // one network callback stays registered.
        app.recreate(); // rotated: the page starts the service again
        Phone.runServices();
        assertSame(loop, ReflectionHelpers.getField(Phone.service(MediaService.class), "mediaPlayer"));
        assertTrue(loop.isPlaying());
        assertEquals(1, shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getNetworkCallbacks().size());
    }

    @Test
    public void overlayPrompt() {
        launch(true);
        // Overlay permission is withdrawn after launch, so the next restart and resume must show
        // the FloatDialog.
        ShadowSettings.setCanDrawOverlays(false);
        app.pause().stop().restart().resume();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof FloatDialog && d.isShowing());
        d.findViewById(R.id.float_yes).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        // Yes opens the system overlay permission screen scoped to this package through the
        // "package:" data URI.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, i.getAction());
        assertEquals("package:" + ctx.getPackageName(), i.getDataString());

        // Coming back still without the permission shows the prompt again; No then finishes the
        // page and stops MediaService.
        app.pause().stop().restart().resume(); // back from the settings, still not granted
        ShadowDialog.getLatestDialog().findViewById(R.id.float_no).performClick();
        Phone.runServices();
        assertTrue(a.isFinishing());
        assertFalse(Phone.running(MediaService.class));
    }

    @Test
    public void wifiLostAndBack() throws Exception {
        // The receiver is set up before launch so that discovery can find it and fill in the
        // selection.
        Phone.Receiver.on("127.0.0.6", "Study");
        launch(true);
        String select = ctx.getString(R.string.select_dev);
        Phone.until("a receiver selected", () -> !text(a, R.id.tv_select).equals(select));
        // Losing Wi-Fi must reset the selection text and disable iv_sign, with no waiting.
        Phone.wifi(false);
        assertEquals(select, text(a, R.id.tv_select));
        assertFalse(a.findViewById(R.id.iv_sign).isEnabled());

        Phone.wifi(true);
        Phone.until("a receiver selected", () -> !text(a, R.id.tv_select).equals(select));
        a.findViewById(R.id.tv_select).performClick(); // the list
        View list = a.findViewById(R.id.rv_device);
        ArrayList<View> rows = new ArrayList<>();
        Phone.until("Study listed", () -> {
            list.findViewsWithText(rows, "Study", View.FIND_VIEWS_WITH_TEXT);
            return !rows.isEmpty();
        });

        Phone.wifi(true, "0.0.0.0"); // connected again without an address yet: nothing to scan
        assertEquals("网络设置不正确", ShadowToast.getTextOfLatestToast());
        rows.clear();
        list.findViewsWithText(rows, "Study", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(rows.isEmpty());
    }

    @Test
    public void drawerMenu() {
        launch(true);
        // Each drawer item must open AboutActivity with its own menu title as the "title" extra,
        // and the page must show that title.
        for (int item : new int[]{R.id.action_help, R.id.action_about, R.id.action_setting}) {
            String title = menu().findItem(item).getTitle().toString();
            Intent i = tap(item);
            assertEquals(AboutActivity.class.getName(), i.getComponent().getClassName());
            assertEquals(title, i.getStringExtra("title"));
            assertEquals(title, text(page(i), R.id.about_title));
        }
    }

    @Test
    public void floatingWindowDrag() {
        launch(true);
        FloatwindowService service = Robolectric.buildService(FloatwindowService.class).create().get();
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(
                service.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // The most recently added window view is the floating window, laid out 1 pixel wide.
        View pixel = views.get(views.size() - 1);
        assertEquals(1, pixel.getLayoutParams().width);
        // A drag from (100, 200) to (110, 195) must move the window by the same offset, to x 10
        // and y -5.
        pixel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        pixel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 110, 195, 0));
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) pixel.getLayoutParams();
        assertEquals(10, lp.x);
        assertEquals(-5, lp.y);
    }

    @Test
    public void backTwiceExits() {
        launch(true);
        MediaPlayer loop = ReflectionHelpers.getField(Phone.service(MediaService.class), "mediaPlayer");
        // The first back press only shows the toast. The second finishes the page, stops
        // MediaService, ends the player and unregisters the Wi-Fi state receiver.
        a.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        Phone.runServices();
        assertTrue(a.isFinishing());
        assertFalse(Phone.running(MediaService.class));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(loop).getState());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(
                new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)));
    }

    @Test
    public void mediaSettings() {
        launch(true);
        PreferenceFragment prefs = (PreferenceFragment) page(tap(R.id.action_setting)).getFragmentManager()
                .findFragmentById(R.id.about_root);
        // Row 0 is the bitrate list, where item 2 picks "1M"; row 1 is the resolution list, where
        // item 3 picks "800*600".
        choose(prefs, 0, "bitrate_list_key", 2, "4M", "2M", "1M");
        choose(prefs, 1, "resolution_list_key", 3, "1920*1080", "1280*720", "960*720", "800*600");
    }

    /**
     * Checks the entry values and that the first one is the default, opens the list dialog by
     * clicking its row on the preference screen, taps item pick, and expects values[pick] stored
     * under key.
     */
    private void choose(PreferenceFragment prefs, int row, String key, int pick, String... values) {
        ListPreference list = (ListPreference) prefs.findPreference(key);
        assertArrayEquals(values, list.getEntryValues());
        assertEquals(values[0], list.getValue());
        prefs.getPreferenceScreen().onItemClick(null, null, row, 0);
        Phone.idle(10); // the list dialog laid out
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(pick);
        Phone.idle(10);
        assertEquals(values[pick], PreferenceManager.getDefaultSharedPreferences(ctx).getString(key, null));
    }
}
