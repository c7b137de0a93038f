/*
 * Application entry point that runs before any service or receiver and stores static handles to
 * the application context and to itself, which the rest of the code reads through getContext() and
 * instance. It sets up utility logging, takes the default EventBus, configures crash reporting and
 * upgrade checks, and creates a notification channel. Other classes post events through
 * instance.getEventBus(), so they depend on onCreate having already run. getconfBr is a static
 * helper that turns a bitrate preference label into bits per second.
 */
package com.ixtavik.screenclient;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.Utils;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;

import org.greenrobot.eventbus.EventBus;

/**
 * 手机应用持有者（单例）
 */
public class ScreenApplication extends Application {

    public static final String TAG = "ScreenClient";
    private static Context context;
    private EventBus eventBus;
    public static ScreenApplication instance;
    public static final String NOTIFICATION_CHANNEL_ID_SERVICE = "com.mypackage.service";


    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept in a static field so getContext() works from code with no Context of its own, such
        // as MediaService.onCreate.
        context = getApplicationContext();
        instance = this;
        Utils.init(this);
        LogUtils.getConfig().setGlobalTag("BJ_DEBUG");
        LogUtils.getConfig().setLogSwitch(true);
        // 获得事件总线
        eventBus = EventBus.getDefault();
        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        Beta.autoCheckUpgrade = true;
        Beta.upgradeCheckPeriod = 60 * 1000;
        Beta.enableHotfix = false;
        initChannel();
    }

    public void initChannel() {
        //创建通知通道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from Android O, so on older versions this method
            // does nothing.
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context
                    .NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                NotificationChannel notificationChannel = new NotificationChannel(ScreenApplication
                        .NOTIFICATION_CHANNEL_ID_SERVICE, "App Service", NotificationManager
                        .IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    /**
     * Labels map as "2M" to 2,000,000 and "1M" to 1,000,000; every other label, the default "4M"
     * included, falls through to 4,000,000. A null label throws, because equals is called on it.
     */
    public static int getconfBr(String confBr) {
        if (confBr.equals("2M")) {
            return 2 * 1000 * 1000;
        } else if (confBr.equals("1M")) {
            return 1000 * 1000;
        } else {
            return 4 * 1000 * 1000;
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public EventBus getEventBus() {
        return eventBus;
    }
}
