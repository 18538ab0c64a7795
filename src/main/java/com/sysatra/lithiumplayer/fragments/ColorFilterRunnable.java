/*
 * Tints the player fragment's repeat toggle and shuffle button with its lastColor, then asks its
 * volume controls to apply the theme color.
 */
package com.sysatra.lithiumplayer.fragments;

class ColorFilterRunnable implements Runnable {

   final PlayerFragment fragment;

   ColorFilterRunnable(PlayerFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public void run() {
      this.fragment.repeatToggle.setColorFilter(this.fragment.lastColor);
      this.fragment.shuffleButton.setColorFilter(this.fragment.lastColor);

      this.fragment.volumeControls.applyThemeColor();
   }

}
