/*
 * Base activity that gives subclasses a 300 ms click debounce check.
 */
package com.ixtavik.screenclient.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * ActivityForm基类<br>
 *     <p>封装了一些Activity基本操作；</p>
 */
public class BaseActivity extends AppCompatActivity {
    private long lastClick = 0;
    protected View mContentView;//界面View

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Clicks at 1000, 1200 and 1400 ms return false, true, false, because a rejected click leaves
     * lastClick at 1000.
     */
    protected boolean isFastClick() {
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - lastClick >= 300) {
            lastClick = currentTimeMillis;
        } else {
            return true;
        }
        return false;
    }
}
