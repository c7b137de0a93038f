/*
 * Page opened from the drawer; the extra "title" picks it: 帮助 (how to cast), 关于 (app name and
 * version) or 媒体设置 (bitrate and resolution lists stored in the default SharedPreferences,
 * read when MediaService is next created).
 */
package com.ixtavik.screenclient.ui;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import com.ixtavik.screenclient.BuildConfig;
import com.ixtavik.screenclient.R;
import com.ixtavik.screenclient.base.BaseActivity;

public class AboutActivity extends BaseActivity {

    public static class MediaPrefs extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_media);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        String title = getIntent().getStringExtra("title");
        ((TextView) findViewById(R.id.about_title)).setText(title);
        TextView text = findViewById(R.id.about_text);
        if ("帮助".equals(title)) {
            text.setText(R.string.about_help);
        } else if ("关于".equals(title)) {
            text.setText(getString(R.string.app_name) + "\n" + getString(R.string.about_version, BuildConfig.VERSION_NAME));
        } else if ("媒体设置".equals(title) && savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.about_root, new MediaPrefs()).commit();
        }
    }
}
