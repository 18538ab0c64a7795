/*
 * License callback that acts only when b receives reason 561: it posts an empty message to the
 * activity's exitHandler, which shows the error and closes the activity. Every other value, and
 * both a and c, do nothing.
 */
package com.sysatra.lithiumplayer.activities;

import com.google.android.vending.licensing.LicenseCheckerCallback;

class LicenseCheckCallback implements LicenseCheckerCallback {

  final PagerActivity activity;


  @Override
  public void a(final int response) {
	switch (response) {
	  default:
		break;
	}
  }

  @Override
  public void b(final int reason) {
	switch (reason) {
	  case 561: // not licensed
		activity.exitHandler.sendEmptyMessage(0);
		break;
	  default:
		break;
	}
  }

  @Override
  public void c(final int reason) {
  }

  LicenseCheckCallback(PagerActivity activity) {
    this.activity = activity;
  }
}
