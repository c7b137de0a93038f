/*
 * Long-running service that owns the cast sender. onCreate initialises BJCastSender with this
 * service as its listener, initialises WiFiStateManager, loads the stored settings through
 * ScreenClientBinder and registers the Wi-Fi receiver. onStartCommand loops a raw audio resource
 * and asks to be restarted if it is killed. The sender callbacks are forwarded to the interface as
 * EventBus events posted through ScreenApplication.instance.
 */
package com.ixtavik.screenclient.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.ixtavik.screenclient.R;
import com.ixtavik.screenclient.ScreenApplication;
import com.ixtavik.screenclient.base.ScreenClientBinder;
import com.ixtavik.screenclient.event.AddDeviceEvent;
import com.ixtavik.screenclient.event.BackMainPageEvent;
import com.ixtavik.screenclient.event.DestroySessionEvent;
import com.ixtavik.screenclient.event.ErrorEvent;
import com.ixtavik.screenclient.event.NotifyFullScreenEvent;
import com.ixtavik.screenclient.event.StopSenderEvent;
import com.ixtavik.screenclient.model.DeviceBean;
import com.ixtavik.screenclient.reveiver.WiFichangeReceiver;
import com.ixtavik.screenclient.ui.MainActivity;
import com.ixtavik.screenclient.util.WiFiStateManager;
import com.ixtavik.sender.BJCastSender;
import com.ixtavik.sender.BJCastSenderListener;
import com.blankj.utilcode.util.LogUtils;

/**
 * 发送器服务
 */
public class MediaService extends Service implements BJCastSenderListener {
    private WiFichangeReceiver receiver;
    private MediaPlayer mediaPlayer;
    private ScreenClientBinder mScreenClientBinder;

    @Override
    public void onCreate() {

        // readConf, called a few lines below, writes the bitrate and resolution into this same
        // singleton after it has been initialised here.
        BJCastSender.getInstance().init(this, this);
        WiFiStateManager.getInstance().init(ScreenApplication.getContext().getApplicationContext());
        receiver = new WiFichangeReceiver();
        mScreenClientBinder = new ScreenClientBinder(this);
        mScreenClientBinder.readConf();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // NETWORK_STATE_CHANGED_ACTION is a sticky broadcast, so the receiver gets the current
        // connection state as soon as it is registered; onDestroy unregisters it.
        registerReceiver(receiver, intentFilter);
        super.onCreate();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtils.dTag(ScreenApplication.TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.iTag(ScreenApplication.TAG, "ScreenShareService onStartCommand:");
        // The first start command builds a player from R.raw.slient and plays it on a loop; later
        // ones keep it. START_STICKY asks the system to recreate the service after it is killed.
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(this, R.raw.slient);
        }
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            mediaPlayer.setLooping(true);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is stopped only if it is playing, then released.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.release();
        unregisterReceiver(receiver);
        BJCastSender.getInstance().uninit();
        LogUtils.dTag(ScreenApplication.TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onCaptureStart() {

    }

    @Override
    public void onDiscoverRender(String szServerAddr, int port, String szDeviceName, int flags) {
        // 扫描到设备回调
        LogUtils.wTag(ScreenApplication.TAG, "onDiscoverRender :ip =>" + szServerAddr + "port =>" + port + " deviceName => " +
                szDeviceName + "mask =>" + flags);
        // Bit 0 of the flags sets pass: flags of 3 give true and flags of 2 give false.
        boolean pass = (flags & 1) == 1;
        ScreenApplication.instance.getEventBus().post(new AddDeviceEvent(1,
                new DeviceBean(szDeviceName, szServerAddr, port, pass)));

    }

    @Override
    public void onCreateCtrlSessionFailed(int errcode) {
        // 链接失败
        LogUtils.dTag(ScreenApplication.TAG, "onCreateCtrlSessionFailed" + errcode);
        // The error code is posted before StopSenderEvent, so subscribers see the failure reason
        // before being told to stop.
        ScreenApplication.instance.getEventBus().post(new ErrorEvent(errcode));
        ScreenApplication.instance.getEventBus().post(new StopSenderEvent());
    }


    @Override
    public void onCaptureStop() {

        //接收器断开连接时回调
        // 告知界面销毁session

        if (MainActivity.disconnect) {
            // These two events are posted only while the static MainActivity.disconnect flag is
            // set; StopSenderEvent below is posted on every capture stop.
            ScreenApplication.instance.getEventBus().post(new BackMainPageEvent(1));
            ScreenApplication.instance.getEventBus().post(new DestroySessionEvent(1));
        }

        LogUtils.dTag(ScreenApplication.TAG, "onCaptureStop");
        ScreenApplication.instance.getEventBus().post(new StopSenderEvent());
    }

    @Override
    public void onNotifyFullScreenStatus(int status) {
        ScreenApplication.instance.getEventBus().post(new NotifyFullScreenEvent(status));
    }
}
