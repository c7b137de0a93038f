/*
 * Stand-in for com.blankj:utilcode's Utils (the served release needs AndroidX): keeps the
 * application that ToastUtils shows its toasts with.
 */
package com.blankj.utilcode.util;

import android.app.Application;

public final class Utils {
    private static Application app;

    public static void init(Application application) {
        app = application;
    }

    static Application getApp() {
        return app;
    }
}
