package com.sysatra.lithiumplayer.fragments;

/**
 * Reloads the play queue list; posted, so that it runs once the queue change that asked for it
 * is complete.
 */
class PlaylistReloadRunnable implements Runnable {

   final BasePlayListFragment fragment;

   PlaylistReloadRunnable(BasePlayListFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public void run() {
      fragment.reloadPlaylist();
   }

}
