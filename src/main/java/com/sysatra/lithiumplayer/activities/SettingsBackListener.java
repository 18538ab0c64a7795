/*
 * Click listener that finishes its BaseSettingsActivity; onPostCreate attaches it to the inflated
 * toolbar's navigation button.
 */
package com.sysatra.lithiumplayer.activities;

import android.view.View;

class SettingsBackListener implements View.OnClickListener {

  final BaseSettingsActivity activity;

  @Override
  public void onClick(View v) {
    activity.finish();
  }

  SettingsBackListener(BaseSettingsActivity activity) {
    this.activity = activity;
  }
}
