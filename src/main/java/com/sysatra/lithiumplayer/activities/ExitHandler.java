/*
 * Handler that, on each message it receives, makes its PagerActivity show the license error and
 * then finish.
 */
package com.sysatra.lithiumplayer.activities;

import android.os.Handler;
import android.os.Message;

class ExitHandler extends Handler {

  final PagerActivity activity;

  @Override
  public void handleMessage(Message msg) {
    super.handleMessage(msg);
    activity.showLicenseError();
    activity.finish();
  }

  ExitHandler(PagerActivity activity) {
    this.activity = activity;
  }
}
