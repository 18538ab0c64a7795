/*
 * Runs on the UI thread after the media observer posts it, and asks the details fragment to reload
 * its list.
 */
package com.sysatra.lithiumplayer.albums;

class ObserverReloadRunnable implements Runnable {

	final LibraryDetailsFragment.MediaObserver observer;
	
	ObserverReloadRunnable(LibraryDetailsFragment.MediaObserver observer) {
		this.observer = observer;
	}
	
	@Override
	public void run() {
		observer.fragment.reloadData();
	}

}
