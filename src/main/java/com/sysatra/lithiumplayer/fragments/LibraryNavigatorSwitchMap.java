/*
 * Lookup table indexed by Navigator.Category ordinal that gives ALBUMS, ARTISTS, FOLDERS, GENRES,
 * PLAYLISTS and TRACKS the numbers 1 to 6; any other slot stays 0.
 */
package com.sysatra.lithiumplayer.fragments;

import com.sysatra.lithiumplayer.views.librarynavigators.Navigator;

class LibraryNavigatorSwitchMap {

   /**
    * Sized from values().length so that every category ordinal is a valid index.
    */
   static final int[] $SwitchMap$com$sysatra$lithiumplayer$views$librarynavigators$LibraryNavigator$Category = new int[Navigator.Category.values().length];

   static {
      // Each entry has its own try, so a NoSuchFieldError for one constant leaves only that slot
      // at 0. For example, if GENRES failed, the others would still read 1, 2, 3, 5 and 6.
      try {
         $SwitchMap$com$sysatra$lithiumplayer$views$librarynavigators$LibraryNavigator$Category[Navigator.Category.ALBUMS.ordinal()] = 1;
      } catch (NoSuchFieldError error) {}

      try {
         $SwitchMap$com$sysatra$lithiumplayer$views$librarynavigators$LibraryNavigator$Category[Navigator.Category.ARTISTS.ordinal()] = 2;
      } catch (NoSuchFieldError error) {}

      try {
         $SwitchMap$com$sysatra$lithiumplayer$views$librarynavigators$LibraryNavigator$Category[Navigator.Category.FOLDERS.ordinal()] = 3;
      } catch (NoSuchFieldError error) {}

      try {
         $SwitchMap$com$sysatra$lithiumplayer$views$librarynavigators$LibraryNavigator$Category[Navigator.Category.GENRES.ordinal()] = 4;
      } catch (NoSuchFieldError error) {}

      try {
         $SwitchMap$com$sysatra$lithiumplayer$views$librarynavigators$LibraryNavigator$Category[Navigator.Category.PLAYLISTS.ordinal()] = 5;
      } catch (NoSuchFieldError error) {}

      try {
         $SwitchMap$com$sysatra$lithiumplayer$views$librarynavigators$LibraryNavigator$Category[Navigator.Category.TRACKS.ordinal()] = 6;
      } catch (NoSuchFieldError error) {}
   }

}
