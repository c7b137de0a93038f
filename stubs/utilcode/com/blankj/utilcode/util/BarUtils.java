/*
 * Stand-in for com.blankj:utilcode's BarUtils (the served release lacks this method for the support
 * DrawerLayout): a transparent status bar, with the fake status bar view given its height and alpha.
 */
package com.blankj.utilcode.util;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public final class BarUtils {
    public static void setStatusBarAlpha4Drawer(Activity activity, DrawerLayout drawer, View fakeStatusBar,
                                                int alpha, boolean isTop) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);
        drawer.setFitsSystemWindows(false);
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        fakeStatusBar.getLayoutParams().height = id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
        fakeStatusBar.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
    }
}
