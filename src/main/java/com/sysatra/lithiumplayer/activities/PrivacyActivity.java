/*
 * Loads the bundled page once in onCreate and closes the screen on the up button.
 */
package com.sysatra.lithiumplayer.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

import com.sysatra.lithiumplayer.R;

/**
 * Shows the privacy policy, a page bundled with the app, in a WebView; PrivacyWebViewClient
 * shows the progress bar while it loads.
 */
public class PrivacyActivity extends BaseActivity {
    static final String PRIVACY_PAGE = "file:///android_asset/privacy.html";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        // getSupportActionBar is used only after setupToolbar has installed the toolbar as the
        // action bar.
        setupToolbar((Toolbar) findViewById(R.id.my_awesome_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.privacy_policy);

        final WebView webView = (WebView) findViewById(R.id.webView1);
        // The client is set before loadUrl, so it sees this load from its start.
        webView.setWebViewClient(new PrivacyWebViewClient(this));
        webView.loadUrl(PRIVACY_PAGE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen rather than opening a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
