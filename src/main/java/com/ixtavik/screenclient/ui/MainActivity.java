/*
 * Main screen of a screen-casting sender. It finds receivers on the Wi-Fi network, lets the user
 * pick one, asks for screen capture permission and opens a control session through BJCastSender
 * with the chosen device's IP, port, password and MediaProjection. Devices arrive as
 * AddDeviceEvent and are stored by addDev, and choosing one fills remoteServiceIP,
 * remoteServicePort and deviceName. The play button probes the device, then sharePrepare either
 * prompts for a password or calls doShare, which starts capture (finished in onActivityResult) or
 * ends the session. checkState keeps isPlay, the views and the ongoing notification in step, and
 * the notification's buttons reach controlScreen and doShare through ButtonBroadcastReceiver.
 */
package com.ixtavik.screenclient.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.ixtavik.screenclient.R;
import com.ixtavik.screenclient.ScreenApplication;
import com.ixtavik.screenclient.base.BaseActivity;
import com.ixtavik.screenclient.dialog.FloatDialog;
import com.ixtavik.screenclient.event.AddDeviceEvent;
import com.ixtavik.screenclient.event.BackMainPageEvent;
import com.ixtavik.screenclient.event.DestroySessionEvent;
import com.ixtavik.screenclient.event.ErrorEvent;
import com.ixtavik.screenclient.event.NotifyFullScreenEvent;
import com.ixtavik.screenclient.event.SearchDeviceEvent;
import com.ixtavik.screenclient.event.StopSenderEvent;
import com.ixtavik.screenclient.event.WiFiChangeEvent;
import com.ixtavik.screenclient.model.DeviceBean;
import com.ixtavik.screenclient.service.FloatwindowService;
import com.ixtavik.screenclient.service.MediaService;
import com.ixtavik.screenclient.util.CustomChooseEditDialog;
import com.ixtavik.screenclient.util.DeviceAdapter;
import com.ixtavik.screenclient.util.SpaceItemDecoration;
import com.ixtavik.screenclient.util.WiFiStateManager;
import com.ixtavik.sender.BJCastSender;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.blankj.utilcode.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * onClick handles the drawer toggle, the device selector, the play/stop button and the full-screen
 * button, dispatching by view id.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for the screen capture permission intent, and the only request code
     * onActivityResult acts on.
     */
    private static final int REQUEST_CODE = 1;

    protected FrameLayout flActivityContainer;
    protected DrawerLayout rootLayout;

    /**
     * Values held in type and carried by NotifyFullScreenEvent.status. Full screen is 1 here but 0
     * as a modifyCtrlSession request, so the two pairs must not be swapped.
     */
    public static final int FULL_SCREEN = 1;
    public static final int NOT_FULL_SCREEN = 0;
    /**
     * Arguments for modifyCtrlSession; FULL_SCREEN_REQUEST is also used as the request code for
     * the overlay permission settings screen.
     */
    public static final int FULL_SCREEN_REQUEST = 0;
    public static final int EXIT_FULL_SCREEN_REQUEST = 1;
    private static final String TAG = "MainActivity";

    /**
     * Cleared when a device arrives and set again by firstDevice, WiFiChangeEvent and the
     * select-device branch of onClick; while it is set, tapping "select device" also opens the
     * device list page.
     */
    private boolean firstClick = true;//是不是第一次点击刷新按钮
    private DeviceAdapter adapter;
    /**
     * The same list object is handed to the adapter, so addDev and scanDevice change it in place
     * and each change must be followed by notifyDataSetChanged; entries are unique by IP.
     */
    private List<DeviceBean> deviceList = new ArrayList<>();
    /**
     * On Android O and later this builder is created once and reused; on older versions each
     * showButtonNotify call builds a new one.
     */
    private Notification.Builder mBuilder ;

    //通知栏按钮
    public static final String ACTION_BUTTON = "com.notifications.intent.action.ButtonClick";
    /**
     * Extra key whose value tells the receiver which notification button was tapped.
     */
    public static final String INTENT_BUTTONID_TAG = "ButtonId";
    /**
     * These ids are both the extra value and the PendingIntent request code, so the two button
     * intents stay distinct even though they share one action.
     */
    public static final int BUTTON_MAGNIFY_ID = 2;
    public static final int BUTTON_EXIT_ID = 3;
    private Notification notify;
    private Intent startFloatIntent;
    private String deviceName;
    private TextView mSelect;
    private RelativeLayout mWorld;
    private ImageView mMagnify;
    private ImageView mSign;
    private RecyclerView mDevices;
    /**
     * Index in deviceList of the device last chosen by a tap or by firstDevice.
     */
    public int position;
    private MediaProjectionManager mMediaProjectionManager;
    /**
     * True while sharing is treated as active; only checkState writes it, and the notification
     * layout and the button receiver read it.
     */
    public boolean isPlay = false;
    /**
     * FULL_SCREEN or NOT_FULL_SCREEN; flipped by controlScreen, reset when a share stops, and set
     * from NotifyFullScreenEvent.
     */
    int type = 0;
    //点击两次退出程序用
    private long firstTime = 0;
    /**
     * Target of the next createCtrlSession call, copied from the chosen DeviceBean.
     */
    private String remoteServiceIP;
    private int remoteServicePort;
    private TextView mTitle;
    /**
     * Set by scanDevice and cleared by the first AddDeviceEvent after it, so only the first device
     * found in a scan is auto-selected.
     */
    private boolean firstSearch=true;
    /**
     * "0" means no password has been entered and "" means the device needs none; sharePrepare
     * prompts on either value. Any other value is a typed password that goes to createCtrlSession.
     */
    private String mPass = "0";
    /**
     * Time of the last accepted share start. sharePrepare ignores calls within 1000 ms of it; for
     * example, with shareTime 10000 a call at 10600 gives 600 and does nothing. It starts at
     * construction time, so the first second is covered as well.
     */
    private long shareTime = System.currentTimeMillis();
    private Timer timer;
    private boolean Tag = false;
    /**
     * Non-null once registered, which stops onResume from registering a second request on every
     * resume.
     */
    private ConnectivityManager.NetworkCallback networkCallback;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContentView = LayoutInflater.from(this).inflate(R.layout.activity_drawer, null);
        setContentView(mContentView);
        // MediaService is both started and bound, so it keeps running after the binding goes; the
        // exit paths stop it and unbind it.
        startShareService();
        bindShareService();
        startFloatIntent = new Intent(this, FloatwindowService.class);
        rootLayout = findViewById(R.id.root_layout);
        flActivityContainer = findViewById(R.id.activity_container);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(mListener);
        // activity_main is inflated into the drawer's container here, so the findViewById calls in
        // initView only work after this line.
        flActivityContainer.addView(LayoutInflater.from(this).inflate(R.layout.activity_main, flActivityContainer, false));
        // Registered before initView so that no event is missed, and unregistered in onDestroy.
        EventBus.getDefault().register(this);
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On Android M and later, every start checks the draw-over-other-apps permission. The
        // dialog either opens the settings screen or quits the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                final FloatDialog dialog = new FloatDialog(this);
                dialog.setYesOnclickListener(new FloatDialog.onYesOnclickListener() {
                    @Override
                    public void onYesClick() {
                        dialog.dismiss();
                        // The permission's result is not read in onActivityResult, since only
                        // REQUEST_CODE is handled there; the next onStart checks the permission
                        // again instead.
                        startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName())), FULL_SCREEN_REQUEST);
                    }
                });
                dialog.setNoOnclickListener(new FloatDialog.onNoOnclickListener() {
                    @Override
                    public void onNoClick() {
                        // Declining does the same teardown as the double-back exit; because it
                        // already unbinds and finishes, onDestroy skips unbinding when isFinishing
                        // is true.
                        dialog.dismiss();
                        Intent svc = new Intent(MainActivity.this, MediaService.class);
                        stopService(svc);
                        unbindService(svcConnection);
                        finish();
                    }
                });
                dialog.show();
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && networkCallback == null) {
            final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            // Requests a Wi-Fi network and binds the whole process to it, so casting traffic goes
            // over Wi-Fi even when another network is the system default. The first resume
            // registers the callback, and onDestroy unregisters it.
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    Log.d(TAG, "onAvailable: network" + network);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Runs each time a matching Wi-Fi network becomes available, so the
                        // process binding follows the current Wi-Fi network.
                        connectivityManager.bindProcessToNetwork(network);
                    } else {
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }
                }
            };
            connectivityManager.requestNetwork(builder.build(), networkCallback);
        }
    }

    @Override
    protected void onDestroy() {
        LogUtils.d("onDestroy");
        // Cancels the ongoing notification that showButtonNotify posts.
        mNotificationManager.cancel(0x1235);
        EventBus.getDefault().unregister(this);
        if (bReceiver != null) {
            unregisterReceiver(bReceiver);
        }
        if (networkCallback != null) {
            ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        }
        // The exits that finish the activity have unbound already.
        if (!isFinishing()) {
            unbindService(svcConnection);
        }
        super.onDestroy();
    }

    /**
     * The notification manager is fetched before showButtonNotify and the receiver is registered
     * before it, because the notification is posted through that manager and its buttons broadcast
     * to that receiver. mSign stays disabled until a device is chosen.
     */
    public void initView() {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mMediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        initButtonReceiver();
        showButtonNotify();
        mSign = findViewById(R.id.iv_sign);
        mSign.setEnabled(false);
        mMagnify = findViewById(R.id.iv_magnify);
        mDevices = findViewById(R.id.rv_device);
        mTitle = findViewById(R.id.tv_toolbar_title);
        mWorld = findViewById(R.id.rl_world_bg);
        mSelect = findViewById(R.id.tv_select);
        View mToggle = findViewById(R.id.toggle);
        View view = findViewById(R.id.fake_status_bar);
        mToggle.setOnClickListener(this);
        mSelect.setOnClickListener(this);
        mMagnify.setOnClickListener(this);
        mSign.setOnClickListener(this);
        BarUtils.setStatusBarAlpha4Drawer(this, rootLayout, view, 0, false);
        getWindow().setNavigationBarColor(getResources().getColor(R.color.colorbg));
        mDevices.addItemDecoration(new SpaceItemDecoration(this, 1));
        mDevices.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DeviceAdapter(deviceList);
        // A tap copies the device's IP, port and name into the share target, enables play and goes
        // back to the world page with the name shown in the selector.
        adapter.setOnItemClickListener(new DeviceAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                MainActivity.this.position = position;
                remoteServiceIP = deviceList.get(position).getIp();
                remoteServicePort = deviceList.get(position).getPort();
                deviceName = deviceList.get(position).getName();
                mSign.setEnabled(true);
                mSelect.setText(deviceName);
                mWorld.setVisibility(View.VISIBLE);
                mDevices.setVisibility(View.GONE);
                mSign.setImageResource(R.drawable.play1);
            }
        });
        mDevices.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        LogUtils.wTag("ScreenClient", "onClick :" + view.getId());
        switch (view.getId()) {
            case R.id.toggle:
                rootLayout.openDrawer(Gravity.LEFT);
                break;
            case R.id.tv_select:
                // The selector's text is its mode. manual_add opens the IP dialog, under_way is
                // ignored and select_dev starts a scan. Any other text is a device name and
                // returns to the device list, unless a share is running.
                String select = mSelect.getText().toString();
                if (select.equals(getString(R.string.manual_add))) {
                    mSelect.setEnabled(true);
                    showCreatDialog();
                } else if (select.equals(getString(R.string.under_way))) {
                    //连接中不处理
                } else if (select.equals(getString(R.string.select_dev))) {
                    // scanDevice empties the list and sets firstSearch, so the next device found
                    // is auto-selected by onaddDevice; the list page is shown right away only
                    // while firstClick is set.
                    scanDevice();
                    if (firstClick) {
                        backDevicePage();
                    }
                    if (firstSearch){
                        firstClick=true;
                    }
                } else {
                    if (BJCastSender.getInstance().haveShareSession()) {
                        ToastUtils.showShort("投屏中无法切换设备");
                    } else {
                        // Resetting to "0" makes the next password-protected device prompt for its
                        // password again.
                        mPass = "0";
                        mSelect.setEnabled(true);
                        backDevicePage();
                    }
                }
                break;
            case R.id.iv_sign:
                // When playing, doShare ends the session. Otherwise the device is probed and
                // sharePrepare runs 500 ms later; the IP is held in a local so the delayed call
                // uses the device chosen at tap time.
                if (isPlay) {
                    doShare();
                    mSelect.setText(deviceName);
                    mSign.setImageResource(R.drawable.play1);
                } else {
                    String oldRemoteServiceIP = remoteServiceIP;
                    BJCastSender.getInstance().probe(oldRemoteServiceIP);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sharePrepare(oldRemoteServiceIP);
                        }
                    }, 500);
                }
                break;
            case R.id.iv_magnify:
                controlScreen();
                break;
        }
    }

    /**
     * Password devices with a running session are stopped. Without a session, a stored password is
     * used or the dialog is shown when mPass is "0" or "". Open devices get mPass "" and start at
     * once. For example, with needPass true, no session and mPass "0", the dialog opens.
     */
    public void sharePrepare(String oldRemoteServiceIP) {

        long mTime = System.currentTimeMillis();
        if ((mTime - shareTime) >= 1000) {
            if (needPass(oldRemoteServiceIP)) {
                if (BJCastSender.getInstance().haveShareSession()) {
                    doShare();
                } else {
                    if (mPass.equals("0") || mPass.equals("")) {
                        showScreenPassDialog();
                    } else {
                        doShare();
                    }
                }

            } else {
                mPass = "";
                shareTime = mTime;
                doShare();
            }
        }
    }

    private void showScreenPassDialog() {

        CustomChooseEditDialog passDialog = new CustomChooseEditDialog(this);
        passDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        passDialog.show();
        passDialog.setHintText(getString(R.string.input_pwd));
        passDialog.dialog_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty entry only shows a toast and leaves the dialog open. Otherwise the
                // password is stored, the throttle time is reset and doShare launches the capture
                // request.
                mPass = passDialog.getName();
                if (TextUtils.isEmpty(mPass)) {
                    ToastUtils.showShort(getString(R.string.pwd_null));
                } else {
                    try {
                        shareTime = System.currentTimeMillis();
                        doShare();
                        passDialog.dismiss();
                        mSign.setImageResource(R.drawable.stop1);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        ToastUtils.showShort(getString(R.string.pwd_exception));
                        passDialog.dismiss();
                    }

                }

            }
        });
    }

    /**
     * Checks every entry and keeps the flag of the last one whose IP matches; an IP not in the
     * list gives false, so no password is asked.
     */
    private boolean needPass(String oldRemoteServiceIP) {
        boolean status = false;
        for (DeviceBean deviceBean : deviceList) {
            if (oldRemoteServiceIP.equals(deviceBean.getIp())) {
                status = deviceBean.isNeedPass();
            }
        }
        return status;
    }

    private void showCreatDialog() {
        CustomChooseEditDialog ipDialog = new CustomChooseEditDialog(this);
        ipDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ipDialog.show();
        ipDialog.setHintText(getString(R.string.input_ip));
        ipDialog.dialog_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A valid IP is probed and the dialog closes. Empty and malformed input get
                // different toasts and leave the dialog open for another try; empty input fails
                // the IP check first.
                String ip = ipDialog.getName();
                if (RegexUtils.isIP(ip)) {
                    BJCastSender.getInstance().probe(ip);
                    ipDialog.dismiss();
                } else if (TextUtils.isEmpty(ip)) {
                    ToastUtils.showShort(R.string.input_ip_null);
                } else {
                    ToastUtils.showShort(R.string.input_ip_exception);
                }
            }
        });
    }

    /**
     * Flips type, sends the matching request to the receiver and ends with the icon for the
     * opposite action. For example, type 0 becomes 1, modifyCtrlSession(0) is sent and
     * icon_smaill1 is shown. The notification is then rebuilt so its icon matches.
     */
    private void controlScreen() {
        if (type == FULL_SCREEN) {
            type = NOT_FULL_SCREEN;
            mMagnify.setImageResource(R.drawable.icon_smaill1);
            BJCastSender.getInstance().modifyCtrlSession(EXIT_FULL_SCREEN_REQUEST);
            mMagnify.setImageResource(R.drawable.icon_big1);
        } else {
            type = FULL_SCREEN;
            mMagnify.setImageResource(R.drawable.icon_big1);
            BJCastSender.getInstance().modifyCtrlSession(FULL_SCREEN_REQUEST);
            mMagnify.setImageResource(R.drawable.icon_smaill1);
        }
        showButtonNotify();
    }

    /**
     * Toggles on the sender's session state. Starting sets disconnect, asks for capture permission
     * and marks the state as playing before any result; onActivityResult reverts that on refusal.
     * Stopping resets full-screen, destroys the session and marks the state as idle.
     */
    public void doShare() {
        //只有正在分享中的设备能断开链接
        if (!BJCastSender.getInstance().haveShareSession()) {
            LogUtils.i("CreateCtrlSession" + BJCastSender.getInstance().haveShareSession());
            disconnect = true;
            startActivityForResult(mMediaProjectionManager.createScreenCaptureIntent(), REQUEST_CODE);
            checkState(true);

        } else {
            LogUtils.i("CloseCtrlSession" + BJCastSender.getInstance().haveShareSession());
            disconnect = false;
            type = NOT_FULL_SCREEN;
            mMagnify.setImageResource(R.drawable.icon_big1);
            BJCastSender.getInstance().destroyCtrlSession();
            ToastUtils.showShort("分享屏幕结束");
            checkState(false);
        }
    }

    /**
     * Returns to the start page: play disabled, selector showing select_dev so the next tap scans,
     * and the password reset.
     */
    private void backMainPage() {
        checkState(false);
        mDevices.setVisibility(View.GONE);
        mMagnify.setVisibility(View.GONE);
        mWorld.setVisibility(View.VISIBLE);
        mSign.setImageResource(R.drawable.icon_app1);
        mSign.setEnabled(false);
        mSelect.setText(getString(R.string.select_dev));
        mPass = "0";
    }

    /**
     * Shows the device list; setting the selector text to manual_add makes its next tap open the
     * IP dialog.
     */
    private void backDevicePage() {
        mSelect.setText(R.string.manual_add);
        mWorld.setVisibility(View.GONE);
        mDevices.setVisibility(View.VISIBLE);
    }

    private void scanDevice() {
        firstSearch=true;
        deviceList.clear();
        adapter.notifyDataSetChanged();
        if (WiFiStateManager.getInstance().isEnable()) {
            if (WiFiStateManager.getInstance().isConnected() && WiFiStateManager.getInstance().getLocalIP() != null && !WiFiStateManager.getInstance().getLocalIP().equals("0.0.0.0")) {
                String localIP = WiFiStateManager.getInstance().getLocalIP();
                BJCastSender.getInstance().discoverRender(localIP);
            } else {
                ToastUtils.showShort("网络设置不正确");
            }
        } else {
            ToastUtils.showShort("WIFI不可用");
        }
    }


    /***********************通知栏相关************************/

    public void showButtonNotify() {
        // Rebuilds the whole ongoing notification from isPlay and type on each call and posts it
        // under id 0x1235, which onDestroy cancels. On O and later the channel is created again
        // with the same id on every call.
        NotificationChannel mChannel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "default";
            String name = "Primary Channel";
            // 实例化NotificationChannel时，要为其制定id和name，以及重要等级
            mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
            //通知灯颜色
            mChannel.setLightColor(Color.GREEN);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            mChannel.setVibrationPattern(new long[]{0});//不震动
            mNotificationManager.createNotificationChannel(mChannel);
            if (mBuilder == null) {
                mBuilder = new Notification.Builder(this, id);
            }
        } else {
            mBuilder = new Notification.Builder(this);
        }
        //API26及以上必须添加渠道ID 否则消息提示不了
        //初始化自定义通知栏
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification_custom_button);
        // While playing, the notification shows the device name, a stop icon and a magnify icon
        // for the current mode; when idle it shows the logo text and the inactive icons.
        if (isPlay) {
            //如果正在投影 初始化为停止投影按钮
            views.setTextViewText(R.id.tv_notif, deviceName);
            views.setImageViewResource(R.id.iv_notif_sign, R.drawable.icon_stop);
            if (type == FULL_SCREEN) {
                views.setImageViewResource(R.id.iv_notif_magnify, R.drawable.icon_big);
            } else {
                views.setImageViewResource(R.id.iv_notif_magnify, R.drawable.icon_small);
            }
        } else {
            views.setTextViewText(R.id.tv_notif, getString(R.string.logo_text));
            views.setImageViewResource(R.id.iv_notif_sign, R.drawable.icon_no_play);
            views.setImageViewResource(R.id.iv_notif_magnify, R.drawable.icon_no_small);
        }
        //为PendingIntent传递我们的拦截请求的Action
        Intent buttonIntent = new Intent(ACTION_BUTTON);
        // One intent object serves both buttons. Each PendingIntent keeps the extras present when
        // it is created, and the distinct request codes 2 and 3 keep the two from matching, since
        // PendingIntent matching ignores extras.
        buttonIntent.putExtra(INTENT_BUTTONID_TAG, BUTTON_MAGNIFY_ID);
        //这里加了广播 所及INTENT的必须用getBroadcast方法
        PendingIntent magnifyIntent = PendingIntent.getBroadcast(this, BUTTON_MAGNIFY_ID, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.iv_notif_magnify, magnifyIntent);
        buttonIntent.putExtra(INTENT_BUTTONID_TAG, BUTTON_EXIT_ID);
        PendingIntent playIntent = PendingIntent.getBroadcast(this, BUTTON_EXIT_ID, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.iv_notif_sign, playIntent);
        mBuilder.setContent(views)
                .setContentIntent(getDefalutIntent())
                .setWhen(System.currentTimeMillis())// 通知产生的时间，会在通知信息里显示
                .setPriority(Notification.PRIORITY_DEFAULT)// 设置该通知优先级
                .setOngoing(true)
                .setSmallIcon(R.drawable.logo)
                .setVibrate(new long[]{0});
        notify = mBuilder.build();
        // The same layout is used for the expanded notification, and the ongoing flag keeps it
        // from being swiped away.
        notify.bigContentView = views;
        notify.flags = Notification.FLAG_ONGOING_EVENT; //将此通知放到通知栏的"Ongoing"即"正在运行"组中
        if (mNotificationManager != null) {
            mNotificationManager.notify(0x1235, notify);
        }
    }


    /**
     * Tapping the notification body reopens this activity; CLEAR_TOP with SINGLE_TOP reuses the
     * running instance instead of stacking a new one.
     */
    public PendingIntent getDefalutIntent() {
        Intent intent = new Intent(this, MainActivity.class);//这里的activity为主activity，你点击通知想要跳到哪个activity。
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    //实现点击通知栏中的按钮，更新内容
    public class ButtonBroadcastReceiver extends BroadcastReceiver {
        @RequiresApi(api = Build.VERSION_CODES.O)
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_BUTTON)) {
                //通过传递过来的ID判断点击的按钮
                switch (intent.getIntExtra(INTENT_BUTTONID_TAG, 0)) {
                    // Both buttons do nothing unless a share is active.
                    case BUTTON_MAGNIFY_ID:
                        if (isPlay) {
                            controlScreen();
                        }
                        break;
                    case BUTTON_EXIT_ID:
                        if (isPlay) {
                            doShare();
                            mSelect.setText(deviceName);
                        }
                        break;
                }
            }
        }
    }

    public NotificationManager mNotificationManager;
    public ButtonBroadcastReceiver bReceiver;

    /**
     * Registered at runtime from the main thread, so onReceive runs on the main thread and may
     * update views directly.
     */
    public void initButtonReceiver() {
        bReceiver = new ButtonBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_BUTTON);
        registerReceiver(bReceiver, intentFilter);
    }


    /**
     * A device with a known IP replaces the old entry and moves to the end instead of being added
     * twice; the break right after remove keeps the for-each from continuing over the changed
     * list. For example, [A(ip1), B(ip2)] plus A'(ip1) becomes [B, A'].
     */
    private void addDev(DeviceBean mDeviceBean) {
        boolean contain = false;
        for (DeviceBean deviceBean : deviceList) {
            if (mDeviceBean.getIp().equals(deviceBean.getIp())) {
                deviceList.remove(deviceBean);
                deviceList.add(mDeviceBean);
                contain = true;
                break;
            }
        }
        if (!contain) {
            deviceList.add(mDeviceBean);
        }
        LogUtils.eTag("ScreenClient", "addDev :" + deviceList.size());
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A refused capture request yields a null projection, which reverts the state. On success
        // the floating window service starts and the session opens with the stored target, where
        // mPass is "" for devices that need no password.
        if (REQUEST_CODE == requestCode) {
            MediaProjection mediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, data);
            if (null == mediaProjection) {
                LogUtils.dTag("ScreenClient", "mediaProjection is null");
                checkState(false);
                return;
            }
            startService(startFloatIntent);
            LogUtils.wTag("ScreenClient", "onActivityResult" +
                    "remoteServiceIP =>" + remoteServiceIP +
                    "remoteServicePort =>" + remoteServicePort +
                    "deviceName =>" + deviceName +
                    "mPass =>" + mPass);
            BJCastSender.getInstance().createCtrlSession(remoteServiceIP, remoteServicePort, mPass, mediaProjection, deviceName);
            checkState(true);
        }
    }

    /**
     * The only writer of isPlay; it also rebuilds the notification so its buttons match the new
     * state.
     */
    private void checkState(boolean state) {
        isPlay = state;
        showButtonNotify();
        if (state) {
            mMagnify.setVisibility(View.VISIBLE);
            mSign.setImageResource(R.drawable.stop1);
            mWorld.setVisibility(View.VISIBLE);
            mDevices.setVisibility(View.GONE);
        } else {
            mSelect.setText(deviceName);
            mSign.setImageResource(R.drawable.play1);
            mMagnify.setVisibility(View.GONE);
        }
    }

    /**
     * Mirrors a full-screen change reported from elsewhere in the icon, type and notification
     * without sending a request back.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotifyFullScreenStatus(NotifyFullScreenEvent event) {
        if (event.status == NOT_FULL_SCREEN) {
            mMagnify.setImageResource(R.drawable.icon_big1);
            type = NOT_FULL_SCREEN;
            showButtonNotify();
        } else {
            mMagnify.setImageResource(R.drawable.icon_smaill1);
            type = FULL_SCREEN;
            showButtonNotify();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackMainPage(BackMainPageEvent event) {
        backMainPage();
    }

    /**
     * Each of the three known error codes shows its own toast and posts BackMainPageEvent on the
     * application's bus; other codes are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onError(ErrorEvent event) {
        if (event.err == NETWORK_FAILURE) {
            ToastUtils.showShort(R.string.call_connect_failed);
            ScreenApplication.instance.getEventBus().post(new BackMainPageEvent(1));
        } else if (event.err == CALL_REJECTED) {
            ToastUtils.showShort(R.string.call_reject);
            ScreenApplication.instance.getEventBus().post(new BackMainPageEvent(1));
        } else if (event.err == AUTH_FAILED) {
            ToastUtils.showShort(R.string.call_pin_failed);
            ScreenApplication.instance.getEventBus().post(new BackMainPageEvent(1));
        }
    }


    /**
     * Every device is added to the list, but only the first one after a scan is auto-selected
     * through firstDevice, which also sets firstClick back to true.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onaddDevice(AddDeviceEvent event) {
        firstClick = false;
        addDev(event.mDeviceBean);
        adapter.notifyDataSetChanged();
        if (firstSearch){
            firstDevice();
            firstSearch=false;
        }
    }

    /**
     * Destroys the session without calling checkState, so isPlay and the views are left unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDestroySession(DestroySessionEvent event) {
        BJCastSender.getInstance().destroyCtrlSession();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchDevice(SearchDeviceEvent event) {
        scanDevice();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStopSender(StopSenderEvent event){
        stopService(startFloatIntent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWiFiChange(WiFiChangeEvent event){
        firstClick = true;
    }

    /**
     * A second press within 2000 ms exits. For example, presses at 5000 and 6500 are 1500 apart
     * and exit, while one at 7200 would count as a new first press. The first press also resets to
     * the main page unless a share is running. Exiting ends any session and the floating window,
     * then stops and unbinds MediaService before finishing.
     */
    @Override
    public void onBackPressed() {
        long secondTime = System.currentTimeMillis();
        if (secondTime - firstTime > 2000) {
            if (!BJCastSender.getInstance().haveShareSession()) {
                backMainPage();
            }
            ToastUtils.showShort("再按一次退出程序");
            firstTime = secondTime;
        } else {
            if (BJCastSender.getInstance().haveShareSession()) {
                BJCastSender.getInstance().destroyCtrlSession();
                stopService(startFloatIntent);
            }
            Intent svc = new Intent(this, MediaService.class);
            stopService(svc);
            unbindService(svcConnection);
            finish();
        }
    }

    /**
     * Static, so its value outlives this instance; doShare sets it true when a share starts and
     * false when one stops.
     */
    public static boolean disconnect = true;
    /**
     * Error codes compared with ErrorEvent.err in onError.
     */
    public static final int AUTH_FAILED = -16;
    public static final int CALL_REJECTED = -14;
    public static final int NETWORK_FAILURE = -6;

    /**
     * Each item opens AboutActivity with a different title extra; returning false leaves the item
     * unmarked as selected.
     */
    NavigationView.OnNavigationItemSelectedListener mListener = new NavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            Intent intent = new Intent(MainActivity.this,AboutActivity.class);
            switch (item.getItemId()){
                case  R.id.action_help:
                    intent.putExtra("title","帮助");
                    startActivity(intent);
                    break;
                case R.id.action_about:
                        intent.putExtra("title","关于");
                        startActivity(intent);
                        break;
                case  R.id.action_setting:
                    intent.putExtra("title","媒体设置");
                    startActivity(intent);
                    break;

            }
            return false;
        }
    };

    /**
     * Selects index 0 the same way an item tap does. onaddDevice only calls it after addDev, so
     * the list has at least one entry there; an empty list falls back to the device page.
     */
    public void firstDevice(){
        firstClick = true;
        LogUtils.d("firstDevice : deviceListisEmpty =>"+deviceList.isEmpty());
        if (!deviceList.isEmpty()) {
            position = 0;
            remoteServiceIP = deviceList.get(position).getIp();
            remoteServicePort = deviceList.get(position).getPort();
            deviceName = deviceList.get(position).getName();
            mSign.setEnabled(true);
            mSelect.setText(deviceName);
            mWorld.setVisibility(View.VISIBLE);
            mDevices.setVisibility(View.GONE);
            mSign.setImageResource(R.drawable.play1);
        }else {
            backDevicePage();
        }
    }

    /****************MediaService*********************/

    private void startShareService() {
        Intent svc = new Intent(this, MediaService.class);
        startService(svc);
    }

    private void bindShareService() {
        Intent svc = new Intent(this, MediaService.class);
        bindService(svc, svcConnection, BIND_AUTO_CREATE);
    }

    /**
     * Both callbacks only log; the binder is not kept.
     */
    private ServiceConnection svcConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LogUtils.i("onServiceConnected: componentName:" + componentName.getShortClassName());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            LogUtils.i("onServiceDisconnected: componentName:" + componentName.getShortClassName());
        }
    };

}
