/*
 * WebViewClient that ties PrivacyActivity's progressBar1 to page loading. The bar becomes visible
 * when a page starts loading and is hidden when it finishes.
 */
package com.sysatra.lithiumplayer.activities;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sysatra.lithiumplayer.R;

class PrivacyWebViewClient extends WebViewClient {

  final PrivacyActivity activity;

  PrivacyWebViewClient(PrivacyActivity activity) {
    super();
    this.activity = activity;
  }

  @Override
  public void onPageStarted(WebView webview, String url, Bitmap bitmap) {
    super.onPageStarted(webview, url, bitmap);
    activity.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
  }

  @Override
  public void onPageFinished(WebView webview, String url) {
    super.onPageFinished(webview, url);
    // GONE rather than INVISIBLE also drops the bar from layout, so the page can use its space.
    activity.findViewById(R.id.progressBar1).setVisibility(View.GONE);
  }
}
