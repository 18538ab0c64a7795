/*
 * Lookup table indexed by PlaybackQueue.RepeatMode ordinal that maps ALL, OFF and ONE to 1, 2 and
 * 3; unset slots read 0.
 */
package com.sysatra.lithiumplayer.fragments;

import com.sysatra.lithiumplayer.data.PlaybackQueue;

class RepeatModeSwitchMap {

   static final int[] $SwitchMap$com$sysatra$lithiumplayer$data$PlaybackQueue$RepeatMode = new int[PlaybackQueue.RepeatMode.values().length];

   static {
      // Separate try blocks mean a NoSuchFieldError for one constant leaves only that slot at 0,
      // while the others are still filled.
      try {
         $SwitchMap$com$sysatra$lithiumplayer$data$PlaybackQueue$RepeatMode[PlaybackQueue.RepeatMode.ALL.ordinal()] = 1;
      } catch (NoSuchFieldError error) {}

      try {
         $SwitchMap$com$sysatra$lithiumplayer$data$PlaybackQueue$RepeatMode[PlaybackQueue.RepeatMode.OFF.ordinal()] = 2;
      } catch (NoSuchFieldError error) {}

      try {
         $SwitchMap$com$sysatra$lithiumplayer$data$PlaybackQueue$RepeatMode[PlaybackQueue.RepeatMode.ONE.ordinal()] = 3;
      } catch (NoSuchFieldError error) {}
   }

}
