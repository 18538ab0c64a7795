/*
 * Runs reloadLibrary on the grid fragment held by the given LibraryObserver each time it is run.
 */
package com.sysatra.lithiumplayer.albums;

 class GridReloadRunnable implements Runnable {
    final LibraryGridFragment.LibraryObserver owner;

    GridReloadRunnable(LibraryGridFragment.LibraryObserver owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.gridFragment.reloadLibrary();
    }
}
