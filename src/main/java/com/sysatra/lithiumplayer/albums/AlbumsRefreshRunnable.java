package com.sysatra.lithiumplayer.albums;

/**
 * Runs on the view's thread, posted by the albums observer. restartLoader ignores it while a load
 * is running.
 */
class AlbumsRefreshRunnable implements Runnable {

    final AlbumsFragment.AlbumsObserver observer;

    AlbumsRefreshRunnable(AlbumsFragment.AlbumsObserver observer) {
        this.observer = observer;
    }

    @Override
    public void run() {
        observer.albumsFragment.restartLoader();
    }
}
