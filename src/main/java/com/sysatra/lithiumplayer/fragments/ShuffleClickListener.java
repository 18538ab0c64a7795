/*
 * Each click flips the PlaybackQueue shuffle flag and shows the matching on or off icon on the
 * player's shuffle button.
 */
package com.sysatra.lithiumplayer.fragments;

import android.view.View;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.data.PlaybackQueue;

class ShuffleClickListener implements View.OnClickListener {

   final PlayerFragment fragment;

   ShuffleClickListener(PlayerFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public void onClick(View v) {
      PlaybackQueue.getInstance().setShuffle(!PlaybackQueue.getInstance().isShuffle());

      // Reads the flag again after setting it, so the icon shows the value the queue holds.
      if (PlaybackQueue.getInstance().isShuffle()) {
         this.fragment.shuffleButton.setImageResource(R.drawable.ic_shuffle_on);
      } else {
         this.fragment.shuffleButton.setImageResource(R.drawable.ic_shuffle_off);
      }
   }

}
