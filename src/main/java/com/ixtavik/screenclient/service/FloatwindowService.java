/*
 * Service that, from Android M onward and only when overlay permission is granted, adds a
 * one-pixel blue button above other apps that can be dragged around the screen. The window fields
 * are filled in showFloatingWindow and then shared with the inner touch listener, which moves the
 * window, and with onDestroy, which removes it. onBind returns null, so the service can only be
 * started, never bound.
 */
package com.ixtavik.screenclient.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

public class FloatwindowService extends Service {
    private static final String TAG = "FloatwindowService";
    WindowManager windowManager;
    WindowManager.LayoutParams layoutParams;
    Button button;

    @Override
    public void onCreate() {
        super.onCreate();
        showFloatingWindow();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand: ");
        return super.onStartCommand(intent, flags, startId);
    }

    private void showFloatingWindow() {
        // Below M, or without permission, no view is added and windowManager stays null; onDestroy
        // checks that before removing anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                // 1x1 像素的悬浮 button
                button = new Button(getApplicationContext());
                button.setBackgroundColor(Color.BLUE);
                button.setOnTouchListener(new FloatingOnTouchListener());

                layoutParams = new WindowManager.LayoutParams();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Android O, apps must use TYPE_APPLICATION_OVERLAY for overlay windows,
                    // because the system rejects TYPE_SYSTEM_ALERT for them.
                    layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                }
                layoutParams.format = PixelFormat.RGBA_8888;
                layoutParams.width = 1;
                layoutParams.height = 1;
                layoutParams.x = 0;
                layoutParams.y = 0;
                // With these flags the window never takes input focus, and touches outside its
                // pixel go to the windows underneath.
                layoutParams.flags = WindowManager.LayoutParams
                        .FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams
                        .FLAG_NOT_TOUCH_MODAL;
                windowManager.addView(button, layoutParams);
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // A null value here means showFloatingWindow added no view, so there is nothing to remove.
        if (windowManager != null) {
            windowManager.removeView(button);
        }
        super.onDestroy();

    }

    /**
     * Stores the last raw touch position and adds each move's change to the window position. For
     * example, a press at (100,200) and a move to (110,195) shift the window by +10 and -5.
     */
    private class FloatingOnTouchListener implements View.OnTouchListener {
        private int x;
        private int y;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    x = (int) event.getRawX();
                    y = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    int nowX = (int) event.getRawX();
                    int nowY = (int) event.getRawY();
                    int movedX = nowX - x;
                    int movedY = nowY - y;
                    x = nowX;
                    y = nowY;
                    layoutParams.x = layoutParams.x + movedX;
                    layoutParams.y = layoutParams.y + movedY;
                    windowManager.updateViewLayout(view, layoutParams);
                    break;
                default:
                    break;
            }
            // Returning false leaves the event unconsumed, so the Button's own touch handling
            // still runs.
            return false;
        }
    }
}
