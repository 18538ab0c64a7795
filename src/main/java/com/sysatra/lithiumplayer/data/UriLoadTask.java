/*
 * Turns a set of URIs into tracks on a background thread, then loads them into the playback queue
 * on the main thread. Network URIs become bare tracks holding only the URI, directories expand to
 * their audio files, and other paths are looked up through MediaQueries. A single result is
 * inserted before the current track and played; several replace the queue.
 */
package com.sysatra.lithiumplayer.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.sysatra.lithiumplayer.activities.LauncherActivity;
import com.sysatra.lithiumplayer.activities.PagerActivity;
import com.sysatra.lithiumplayer.loader.AudioFileFilter;
import com.sysatra.lithiumplayer.model.Track;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class UriLoadTask extends AsyncTask<Uri, Object, ArrayList<Track>> {
	
	private Context context = null;
	private Uri currentUri = null;
	private int startIndex = 0;
	
	public UriLoadTask(Context context, int startIndex) {
		this.context = context;
		this.startIndex = Math.max(0, startIndex);
	}
	
	protected ArrayList<Track> resolveUris(Uri... uris) {
		if (uris == null || uris.length == 0)
			return null;
		
		final ArrayList<Track> tracks = new ArrayList<Track>();
		
		for (int i=0; i < uris.length; ++i) {
			currentUri = uris[i];
			
			if (currentUri == null)
				continue;
			
			final String scheme = currentUri.getScheme();
			// Uppercasing with an English locale makes the scheme test case-insensitive, so Https
			// matches HTTPS; a missing scheme becomes empty and falls through to the path
			// branches.
			final String uppercaseScheme = scheme == null ? "" : scheme.toUpperCase(Locale.ENGLISH);
			
			if ("HTTP".equals(uppercaseScheme) || "FTP".equals(uppercaseScheme) || "HTTPS".equals(uppercaseScheme))  {
				Track track = new Track();
				track.setUri(currentUri);
				tracks.add(track);
				continue;
			} else if (currentUri.getPath() == null)
				continue;
			
			final File file = new File(currentUri.getPath());
			
			if (file.isDirectory()) {
				// Lists only the folder's direct entries that the filter accepts; each is looked
				// up by its file URI, and files the lookup does not resolve are dropped.
				File[] files = file.listFiles(new AudioFileFilter());
				
				if (files != null) {
					for (File folderItem : files) {
						Uri folderUri = Uri.fromFile(folderItem);
						
						if (folderUri != null) {
							Track track = MediaQueries.getTrackFromUri(context, folderUri);
							if (track != null)
								tracks.add(track);
						}
					}
				}
			} else {
				Track track = MediaQueries.getTrackFromUri(context, currentUri);
				if (track != null)
					tracks.add(track);
			}
			
		}
		
		return tracks;
	}
	
	public void enqueueTracks(ArrayList<Track> tracks) {
		// A null result, meaning no URIs were passed, or an empty one, meaning none resolved,
		// leaves the queue untouched but still navigates.
		if (tracks != null && tracks.size() > 0) {
			if (tracks.size() == 1) {
				// Insertion shifts the position up by one, so position minus one is the new track:
				// with position 4, the track lands at 4, position becomes 5, and index 4 plays.
				PlaybackQueue.getInstance().insertBeforeCurrent(tracks);
				PlaybackQueue.getInstance().playAt(Math.max(0, PlaybackQueue.getPosition() - 1));
			} else {
				PlaybackQueue.getInstance().replaceTracks(tracks, true);
				// startIndex is capped at the last index: three tracks with startIndex 5 play
				// index 2.
				PlaybackQueue.getInstance().playAt(Math.min(startIndex, PlaybackQueue.getInstance().size() - 1));
			}
		}
		
		// Only a launch from LauncherActivity opens PagerActivity, in a fresh task that replaces
		// the launcher's.
		if (this.context instanceof LauncherActivity) {
			Intent intent = new Intent(context, PagerActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(intent);
		}
	}
	
	@Override
	protected ArrayList<Track> doInBackground(Uri... params) {
		return resolveUris(params);
	}
	
	@Override
    public void onPostExecute(ArrayList<Track> result) {
		this.enqueueTracks(result);
	}
	
}
