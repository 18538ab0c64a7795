/*
 * Green slider listener for ColorPickerPreference: each progress change, whether from a drag or
 * from setProgress, sets the green channel and refreshes the preview and theme color.
 */
package com.sysatra.lithiumplayer.util;

import android.widget.SeekBar;

class GreenSliderListener
  implements SeekBar.OnSeekBarChangeListener {

  final ColorPickerPreference preference;

  GreenSliderListener(ColorPickerPreference preference) {
    this.preference = preference;
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    preference.green = progress;
    preference.updatePreview();
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) { /* Ignore: Not in action */ }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    // The color saved on release is the one updatePreview last composed.
    preference.persistInt(preference.color);
    preference.notifyChanged();
  }

}
