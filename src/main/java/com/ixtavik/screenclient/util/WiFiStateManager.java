/*
 * Singleton holding the Wi-Fi state: on/off, connected and the local address. init reads the
 * radio state; WiFichangeReceiver keeps it up to date and MainActivity reads it before a scan.
 */
package com.ixtavik.screenclient.util;

import android.content.Context;
import android.net.wifi.WifiManager;

public class WiFiStateManager {
    private static final WiFiStateManager INSTANCE = new WiFiStateManager();
    private boolean enable;
    private boolean connected;
    private String localIP;

    public static WiFiStateManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        enable = wm.isWifiEnabled();
    }

    public void setConnectInfo(boolean connected, String ip) {
        this.connected = connected;
        localIP = ip;
    }

    public void setIsEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getLocalIP() {
        return localIP;
    }
}
