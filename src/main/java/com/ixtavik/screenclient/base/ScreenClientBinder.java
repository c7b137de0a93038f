/*
 * Binder that copies the stored bitrate and resolution settings into the BJCastSender singleton;
 * MediaService calls readConf once, when it is created.
 */
package com.ixtavik.screenclient.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.preference.PreferenceManager;

import com.ixtavik.screenclient.ScreenApplication;
import com.ixtavik.sender.BJCastSender;
import com.blankj.utilcode.util.LogUtils;

public class ScreenClientBinder extends Binder {
    public Context context;

    public ScreenClientBinder(Context context) {
        this.context = context;
    }

    public void readConf() {
        // Missing keys fall back to "4M" and "1920*1080". The bitrate label goes through
        // getconfBr, so "4M" becomes 4,000,000, while the resolution string is passed on
        // unchanged.
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String confBr = defaultSharedPreferences.getString("bitrate_list_key", "4M");
        String resolution = defaultSharedPreferences.getString("resolution_list_key", "1920*1080");
        BJCastSender.getInstance().setConfBitrate(ScreenApplication.getconfBr(confBr));
        BJCastSender.getInstance().setConfResolution(resolution);
        LogUtils.dTag(ScreenApplication.TAG, "readConf: confBr:" + confBr + " frameRate: resolution:" + resolution
        );


    }
}
