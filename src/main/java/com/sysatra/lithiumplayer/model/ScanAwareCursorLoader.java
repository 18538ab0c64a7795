package com.sysatra.lithiumplayer.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sysatra.lithiumplayer.data.MediaQueries;
import com.sysatra.lithiumplayer.loader.MediaLoaders;

public class ScanAwareCursorLoader extends android.support.v4.content.CursorLoader {

	/**
	 * Records the loader type given at construction.
	 */
	public MediaLoaders.LoaderType host;
	
	public ScanAwareCursorLoader(MediaLoaders.LoaderType host, Context context, Uri uri,
			String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		super(context, uri, projection, selection, selectionArgs, sortOrder);
		this.host = host;
	}
	
	@Override public Cursor loadInBackground() {
		// Poll every 200 ms while the volume check holds before running the query
		while (MediaQueries.isExternalVolumeReady(getContext())) {
			// wait needs this object's monitor; without the lock it throws
			// IllegalMonitorStateException.
			synchronized (this) {
				try {
					this.wait(200);
				} catch (InterruptedException e) {
					// An interrupt is logged and the loop keeps polling.
					e.printStackTrace();
				} 	
			}
		}
		return super.loadInBackground();
	}

}
