/*
 * Callback for the end of a flip animation: if the library fragment is in action mode, it enables
 * action mode on the given library fragment and marks it for refresh.
 */
package com.sysatra.lithiumplayer.fragments;

import com.sysatra.lithiumplayer.library.BaseLibraryFragment;

class ContentShownFlipListener implements com.common.android.ui.anim.AnimationHelper.FlipListener {

   final LibraryFragment fragment;
   final BaseLibraryFragment library;

   ContentShownFlipListener(LibraryFragment fragment, BaseLibraryFragment library) {
      this.fragment = fragment;
      this.library = library;
   }

   @Override
   public void onFlipDone() {
      if (this.fragment.actionModeActive) {
         this.library.enableActionMode();
         this.library.markForRefresh();
      }
   }

}
