package com.sysatra.lithiumplayer.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.data.UriLoadTask;

/**
 * Entry point of the app. An audio file, folder or stream opened from another app is loaded by
 * UriLoadTask, which then opens the main screen; otherwise the main screen opens at once.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        final Intent intent = getIntent();
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            new UriLoadTask(this, 0).execute(intent.getData());
        } else {
            startActivity(new Intent(this, PagerActivity.class));
        }
        finish();
    }
}
