/*
 * On click, reads the player's repeat toggle state and sets the PlaybackQueue repeat mode: state 0
 * gives OFF, 1 gives ALL and 2 gives ONE.
 */
package com.sysatra.lithiumplayer.fragments;

import android.view.View;

import com.sysatra.lithiumplayer.data.PlaybackQueue;

class RepeatClickListener implements View.OnClickListener {

   final PlayerFragment fragment;

   RepeatClickListener(PlayerFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public void onClick(View v) {
      // Any other state matches no case and leaves the repeat mode unchanged.
      switch (this.fragment.repeatToggle.getState()) {
         case 0:
            PlaybackQueue.getInstance().setRepeatMode(PlaybackQueue.RepeatMode.OFF);
            break;
         case 1:
            PlaybackQueue.getInstance().setRepeatMode(PlaybackQueue.RepeatMode.ALL);
            break;
         case 2:
            PlaybackQueue.getInstance().setRepeatMode(PlaybackQueue.RepeatMode.ONE);
            break;
      }
   }

}
