package com.sysatra.lithiumplayer.albums;

/**
 * Runs on the view's thread, posted by the list's observer when the media store changes.
 */
class ReloadRunnable implements Runnable {

    final LibraryListFragment.LibraryObserver observer;

    ReloadRunnable(LibraryListFragment.LibraryObserver observer) {
        this.observer = observer;
    }

    @Override
    public void run() {
        observer.listFragment.reloadContent();
    }
}
