/*
 * Stand-in for com.blankj:utilcode's LogUtils: the calls the app makes, written to android.util.Log
 * under the global tag and the log switch.
 */
package com.blankj.utilcode.util;

import android.util.Log;

public final class LogUtils {
    private static final Config CONFIG = new Config();

    public static final class Config {
        private String globalTag = "LogUtils";
        private boolean logSwitch = true;

        public Config setGlobalTag(String tag) {
            globalTag = tag;
            return this;
        }

        public Config setLogSwitch(boolean on) {
            logSwitch = on;
            return this;
        }
    }

    public static Config getConfig() {
        return CONFIG;
    }

    private static void log(int priority, String tag, Object msg) {
        if (CONFIG.logSwitch) {
            // Each message goes out as one plain line, unlike the library, which by default adds a
            // border and a head naming the thread and caller.
            Log.println(priority, tag, String.valueOf(msg));
        }
    }

    public static void d(Object msg) {
        log(Log.DEBUG, CONFIG.globalTag, msg);
    }

    public static void i(Object msg) {
        log(Log.INFO, CONFIG.globalTag, msg);
    }

    public static void dTag(String tag, Object msg) {
        log(Log.DEBUG, tag, msg);
    }

    public static void iTag(String tag, Object msg) {
        log(Log.INFO, tag, msg);
    }

    public static void wTag(String tag, Object msg) {
        log(Log.WARN, tag, msg);
    }

    public static void eTag(String tag, Object msg) {
        log(Log.ERROR, tag, msg);
    }
}
