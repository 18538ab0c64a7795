/*
 * Runs a cursor query in the background, but first waits for the media scanner to finish the
 * external volume so that results are not read mid-scan. It also carries a loader type for
 * callers.
 */
package com.sysatra.lithiumplayer.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sysatra.lithiumplayer.data.MediaQueries;
import com.sysatra.lithiumplayer.loader.MediaLoaders;

public class ScanAwareCursorLoader extends android.support.v4.content.CursorLoader {

	public MediaLoaders.LoaderType loaderType;
	
	public ScanAwareCursorLoader(MediaLoaders.LoaderType loaderType, Context context, Uri uri,
			String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		super(context, uri, projection, selection, selectionArgs, sortOrder);
		this.loaderType = loaderType;
	}
	
	@Override public Cursor loadInBackground() {
		// Poll every 200 ms while the media scanner scans the external volume, then run the query
		while (MediaQueries.isScanningExternalVolume(getContext())) {
			// wait needs this object's monitor, hence the synchronized block; a notify on this
			// loader would end a wait early.
			synchronized (this) {
				try {
					this.wait(200);
				} catch (InterruptedException e) {
					// An interrupt is logged and polling continues.
					e.printStackTrace();
				} 	
			}
		}
		return super.loadInBackground();
	}

}
