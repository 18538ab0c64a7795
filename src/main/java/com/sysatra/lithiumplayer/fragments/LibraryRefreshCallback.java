package com.sysatra.lithiumplayer.fragments;

import com.sysatra.lithiumplayer.library.BaseLibraryFragment;

class LibraryRefreshCallback implements com.c.a.a.a.a_2.b_2 {

   final LibraryFragment fragment;
   final BaseLibraryFragment library;

   LibraryRefreshCallback(LibraryFragment fragment, BaseLibraryFragment library) {
      this.fragment = fragment;
      this.library = library;
   }

   @Override
   public void a() {
      // Does nothing unless action mode is active; then enables it on the library before marking
      // it for refresh.
      if (this.fragment.actionModeActive) {
         this.library.enableActionMode();
         this.library.markForRefresh();
      }
   }

}
