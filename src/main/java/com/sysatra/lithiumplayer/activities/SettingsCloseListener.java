/*
 * Click listener that finishes its BaseSettingsActivity; onCreate attaches it to a toolbar found
 * in the layout, if there is one.
 */
package com.sysatra.lithiumplayer.activities;

import android.view.View;

class SettingsCloseListener implements View.OnClickListener {

  final BaseSettingsActivity activity;

  SettingsCloseListener(BaseSettingsActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View view) {
    activity.finish();
  }
}
