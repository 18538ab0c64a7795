package com.sysatra.lithiumplayer.fragments;

import com.sysatra.lithiumplayer.library.AbstractLibraryFragment;

class LibraryUpdateCallback implements com.c.a.a.a.a_2.b_2 {

   final LibraryFragment fragment;
   final AbstractLibraryFragment source;

   LibraryUpdateCallback(LibraryFragment fragment, AbstractLibraryFragment source) {
      this.fragment = fragment;
      this.source = source;
   }

   @Override
   public void a() {
      // Does nothing unless action mode is active; then switches the source to selection mode
      // before reloading it.
      if (this.fragment.actionModeActive) {
         this.source.setSelectionMode(true);
         this.source.reload();
      }
   }

}
