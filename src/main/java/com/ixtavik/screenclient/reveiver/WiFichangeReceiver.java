/*
 * Receiver that converts Wi-Fi broadcasts into WiFiStateManager updates and EventBus events. When
 * the network connects, it records the address and asks for a device search. When it disconnects,
 * it clears the address and sends the interface back to the main page. When Wi-Fi is switched on
 * or off, it records that state, and switching off also returns the interface to the main page.
 */
package com.ixtavik.screenclient.reveiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;

import com.ixtavik.screenclient.ScreenApplication;
import com.ixtavik.screenclient.event.BackMainPageEvent;
import com.ixtavik.screenclient.event.SearchDeviceEvent;
import com.ixtavik.screenclient.event.WiFiChangeEvent;
import com.ixtavik.screenclient.util.WiFiStateManager;
import com.blankj.utilcode.util.LogUtils;

/**
 * Wi-Fi 广播改变接收者
 */
public class WiFichangeReceiver extends BroadcastReceiver {

    //输入ip地址的整型，输出字符串。
    private String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The network-state extra carries connection status; the Wi-Fi-state branch below handles
        // the radio being switched on or off.
        if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            LogUtils.dTag(ScreenApplication.TAG, "onReceive: " + "NETWORK_STATE_CHANGED_ACTION");
            Parcelable parc = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (parc != null) {
                // Only the CONNECTED state counts as connected, so CONNECTING and the other
                // in-between states go through the disconnect branch.
                boolean isConnected = ((NetworkInfo) parc).getState() == NetworkInfo.State
                        .CONNECTED;
                LogUtils.eTag(ScreenApplication.TAG, "onReceive: " + "NETWORK_STATE_CHANGED_ACTION" + " " +
                        "isConnected" + isConnected);
                //网络连接时获取ip
                if (isConnected) {
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager != null) {
                        LogUtils.eTag(ScreenApplication.TAG, "onReceive: " + "NETWORK_STATE_CHANGED_ACTION" + " " +
                                "isConnected ip:" + intToIp(wifiManager.getConnectionInfo().getIpAddress()));
                        // The state is stored before SearchDeviceEvent is posted, so a subscriber
                        // that reads WiFiStateManager while handling it finds the new address.
                        WiFiStateManager.getInstance().setConnectInfo(true, intToIp(wifiManager.getConnectionInfo
                                ().getIpAddress()));
                        ScreenApplication.instance.getEventBus().post(new SearchDeviceEvent(1));
                    }
                } else {
                    ScreenApplication.instance.getEventBus().post(new WiFiChangeEvent(1));
                    WiFiStateManager.getInstance().setConnectInfo(false, "0.0.0.0");
                    // 告知界面销毁session
                    ScreenApplication.instance.getEventBus().post(new BackMainPageEvent(1));
                }
            }
        } else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            LogUtils.dTag(ScreenApplication.TAG, "onReceive: " + "NETWORK_STATE_CHANGED_ACTION");
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                // Only the ENABLED and DISABLED states are handled; transitional and unknown
                // states are ignored.
                switch (wifiManager.getWifiState()) {
                    case WifiManager.WIFI_STATE_ENABLED:
                        LogUtils.dTag(ScreenApplication.TAG, "onReceive: " + "getWifiState is WIFI_STATE_ENABLED");
                        WiFiStateManager.getInstance().setIsEnable(true);
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        LogUtils.dTag(ScreenApplication.TAG, "onReceive: " + "getWifiState is WIFI_STATE_DISABLED");
                        WiFiStateManager.getInstance().setIsEnable(false);
                        ScreenApplication.instance.getEventBus().post(new BackMainPageEvent(1));
                        break;
                }
            }

        }
    }
}
