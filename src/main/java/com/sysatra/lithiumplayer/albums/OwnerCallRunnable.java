package com.sysatra.lithiumplayer.albums;

 /**
  * Runnable that reloads the owner's grid fragment library when run, so the reload can be handed
  * off as a task.
  */
 class OwnerCallRunnable implements Runnable {
    final LibraryGridFragment.LibraryObserver owner;

    OwnerCallRunnable(LibraryGridFragment.LibraryObserver owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.gridFragment.reloadLibrary();
    }
}
