package com.sysatra.lithiumplayer.fragments;

import com.sysatra.lithiumplayer.library.AbstractLibraryFragment;

class DetailsShownFlipListener implements com.common.android.ui.anim.AnimationHelper.FlipListener {

   final LibraryFragment fragment;
   final AbstractLibraryFragment source;

   DetailsShownFlipListener(LibraryFragment fragment, AbstractLibraryFragment source) {
      this.fragment = fragment;
      this.source = source;
   }

   @Override
   public void onFlipDone() {
      // Does nothing unless action mode is active; then switches the source to selection mode
      // and enables its action mode.
      if (this.fragment.actionModeActive) {
         this.source.setSelectionMode(true);
         this.source.enableActionMode();
      }
   }

}
