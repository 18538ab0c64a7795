/*
 * Builds a music player's alphabetical track list and runs an album-art download pass, both as
 * Runnables that report back through the activity's Handler with message codes. The track loader
 * rebuilds the shared m_bufferList from MediaStore and inserts letter, digit and symbol separator
 * rows. It signals once after the first nPreloadTracks tracks and again when the rest are loaded.
 * The art pass walks the albums and skips those the albumart provider already serves; for the rest
 * it fetches an image from a web search results page, writes it as a JPEG under external storage
 * and registers it with the albumart provider. The static isArtGrabberRunning flag is set by the
 * pass and checked between albums, so clearing it ends the loop.
 */
package com.sysatra.lithiumplayer;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class ZPlayer 
extends Activity 
implements SharedPreferences.OnSharedPreferenceChangeListener, MediaScannerConnection.MediaScannerConnectionClient 
{

	/**
	 * Count of real tracks after which the loader sends HANDLE_MESSAGE_LIST_HEAD_READY, so a first
	 * screen can be shown before the whole query is read; with 75 and a 200-song library, the head
	 * message comes at track 75 and the tail message after track 200.
	 */
	private static int nPreloadTracks = 75;
	
	/*
	 * Helper Classes
	 */
	private class updateListAllTracks implements Runnable {
		/**
		 * Checked after each row; it starts false, so setRunning(true) must be called before
		 * run(), or the do-while stops after the first track.
		 */
		private boolean isRunning = false;
		
		public void setRunning(boolean running) {
			isRunning=running;
		}

		/**
		 * Clears m_bufferList and refills it from the external audio table sorted by upper-cased
		 * title, so rows sharing an initial are adjacent and a separator is only needed when the
		 * initial changes.
		 */
		public void run() {
			int playlistPos = 0;
			// Initial of the last separator emitted, compared with each track's head to decide
			// whether a new separator is due.
			char lastHead = '0';
			boolean hasFirstSeparator = false;
			boolean hasDigitSeparator = false;
			boolean hasPlaylistHead = false;
			boolean hasSymbolSeparator = false;
			
			m_bufferList.clear();			
	        // get the track list
			String [] projection = {
					MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.Media.ARTIST,
					MediaStore.Audio.Media._ID,
					MediaStore.Audio.Media.DURATION,
					MediaStore.Audio.Media.DATA,
					MediaStore.Audio.Media.IS_MUSIC };
			
			String selection = null;
			String [] selectionArgs = null;
			
			// The LIKE pattern wraps musicFolder in % wildcards, so any path containing it
			// matches: Music matches /sdcard/Music/a.mp3 and also /sdcard/OldMusic/b.mp3.
			if (doRestrictFolder) {
				selection = MediaStore.Audio.Media.DATA + " LIKE ? AND " + MediaStore.Audio.Media.IS_MUSIC + " > 0";
				selectionArgs = new String[] { "%" + musicFolder + "%" };
			}
			else
				selection = MediaStore.Audio.Media.IS_MUSIC + " > 0";
			
			
			Cursor extManagedCursor = getContentResolver().query
			(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
				projection, 
				selection, 
				selectionArgs,
				"UPPER(" + MediaStore.Audio.Media.TITLE + ") ASC");
			
			// A null cursor sends no message at all; with 60 or more matching rows separators are
			// switched on, overriding any earlier doShowSeparators value.
			if (extManagedCursor != null) {
				// force separators for many files
				if (extManagedCursor.getCount() >= 60) doShowSeparators = true;
				else doShowSeparators = false;
				
				if (extManagedCursor.moveToFirst()) {
					int nameColumn = extManagedCursor.getColumnIndex(MediaStore.Audio.Media.TITLE); 
					int artistColumn = extManagedCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
					int durColumn = extManagedCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
					int idColumn = extManagedCursor.getColumnIndex(MediaStore.Audio.Media._ID);
					
					// Missing titles or artists become the unknown-denominator string, as does a
					// title that is empty after trimming, so charAt(0) below always has a
					// character.
					do {
						newItem = new songItem();
	
						newItem.Track = extManagedCursor.getString(nameColumn);
						if (newItem.Track == null) newItem.Track = getString(R.string.denominator_unknown); 
						else newItem.Track = newItem.Track.trim();
						
						newItem.Artist = extManagedCursor.getString(artistColumn);
						if (newItem.Artist == null) newItem.Artist = getString(R.string.denominator_unknown);
						else newItem.Artist = newItem.Artist.trim();
						
						newItem.resID = extManagedCursor.getLong(idColumn);
						newItem.duration = extManagedCursor.getLong(durColumn);
						
						if (newItem.Track.length() <= 0)
							newItem.Track = getString(R.string.denominator_unknown);
	
						// head is the first character of the upper-cased title, e.g. "abba" gives
						// 'A'.
						newItem.head = newItem.Track.toUpperCase().charAt(0);
						// playlistPos counts only real tracks, not separator rows, so it follows
						// cursor order rather than positions in m_bufferList.
						newItem.playlistPos = playlistPos;
						
						if (doShowSeparators) {
							// create a separator entry whenever the initial character changes
							String abc = "" + newItem.head;						
							if (newItem.head != lastHead || (hasFirstSeparator == false)) {
								synchronized (m_bufferList) {
									// Heads below 'A' go to the "0..9" row until hasDigitSeparator
									// is set; after that every head change takes the inner
									// branches, where a head in myDigits adds nothing. Heads above
									// 'Z' get one "*" row in total. For "10 Years", "Abba",
									// "Beck", provided myDigits holds none of those letters, the
									// list becomes "0..9", "10 Years", "A", "Abba", "B", "Beck".
									if (((myDigits.contains(abc) == false) && (newItem.head >= 'A')) || (hasDigitSeparator == true)) {
										if ((newItem.head > 'Z') && (hasSymbolSeparator == false)) {
											newABCItem = new songItem();
											abc = "*";										
											newABCItem.head = newItem.head;									
											newABCItem.Track = abc;
											lastHead = newItem.head;
											// Every separator row carries resID -2 and a label in
											// Track instead of a song title.
											newABCItem.resID = -2;
											m_bufferList.add(newABCItem);
											
											hasFirstSeparator = true;
											hasSymbolSeparator = true;
										}
										else if ((myDigits.contains(abc) == false) && (newItem.head <= 'Z')) {
											// else: add 'A...'Z'
											newABCItem = new songItem();
											
											newABCItem.head = newItem.head;									
											newABCItem.Track = abc;
											lastHead = abc.charAt(0);
											
											newABCItem.resID = -2;
											m_bufferList.add(newABCItem);
											
											hasFirstSeparator = true;
										}
									}
									else {
										// 0..9 entry
										newABCItem = new songItem();
										abc = "0..9";										
										newABCItem.head = newItem.head;									
										newABCItem.Track = abc;
										lastHead = newItem.head;
										newABCItem.resID = -2;
										m_bufferList.add(newABCItem);
										
										hasDigitSeparator = true;
										hasFirstSeparator = true;
									}
								}									 
							}
						}
						
						// Each add is made while holding the list's monitor, so it is serialized
						// with any other code that locks m_bufferList.
						synchronized(m_bufferList) {
							m_bufferList.add(newItem);
						}
						
						playlistPos++;
						
						// Equality makes this fire once, when the real-track count reaches
						// nPreloadTracks.
						if (playlistPos == nPreloadTracks) {
							handler.sendEmptyMessage(HANDLE_MESSAGE_LIST_HEAD_READY);
							hasPlaylistHead = true;
						}
					} while ((extManagedCursor.moveToNext() == true) && (isRunning == true));
				}
				
				// An empty result, a library shorter than nPreloadTracks, or a run stopped before
				// that count gets only the head message; longer runs already sent it from the loop
				// and get the tail message here.
				if (hasPlaylistHead == false) 
					handler.sendEmptyMessage(HANDLE_MESSAGE_LIST_HEAD_READY);
				else { 
					handler.sendEmptyMessage(HANDLE_MESSAGE_LIST_TAIL_READY);
				}
				
				extManagedCursor.close();
				extManagedCursor = null;
			}
		}		
	}

	/**
	 * Maps the option keys artists, albums, alltracks, playlists and genres to localized titles;
	 * an unknown key leaves whatever text a recycled view already showed.
	 */
	private class viewSwitchAdapter extends ArrayAdapter<String> {
		private ArrayList<String> items;

		public viewSwitchAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// display strings
			View v = convertView;
			if (v == null) {
				// Rows are inflated with a null parent, and only a recycled convertView avoids a
				// new inflation.
				v = inflater.inflate(R.layout.view_switcher_item, null);
			}
			
			TextView _text = (TextView) v.findViewById(R.id.displayText);
			String option = items.get(position);
	
			if (option != null && _text != null){
				if(option.equals("artists")) {
					_text.setText(getResources().getString(R.string.denominator_title_artists));
				}
				if(option.equals("albums")) {
					_text.setText(getResources().getString(R.string.denominator_title_albums));
				}
				if(option.equals("alltracks")) {
					_text.setText(getResources().getString(R.string.denominator_title_alltracks));
				}
				if(option.equals("playlists")) {
					_text.setText(getResources().getString(R.string.denominator_title_playlists));
				}
				if(option.equals("genres")) {
					_text.setText(getResources().getString(R.string.denominator_title_genres));
				}
				
				// The entry at clickedIndex is drawn at size 20 in white and the others at 14 in
				// gray; with clickedIndex at -1 no entry is highlighted.
				if (position == clickedIndex) { 
					_text.setTextSize(20);
					_text.setTextColor(Color.WHITE);
				}
				else {
					_text.setTextSize(14);
					_text.setTextColor(0xFF999999); 
				}
			}
	
			return v;
		}
	}
	
	private class downloadAllArtwork implements Runnable {
		public void run() {
			// A connection failure inside getArtFromGoogle clears isArtGrabberRunning and sets
			// artGrabberConnectionError, which ends the album loop.
			isArtGrabberRunning = true;
			artGrabberConnectionError = false;
			Uri artworkUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
			
			Message msg = new Message();
			msg.what = HANDLE_MESSAGE_START_ART_GRABBER;
			handler.sendMessage(msg);
			
			String [] projection = { 
					MediaStore.Audio.Albums.ALBUM,
					MediaStore.Audio.Albums.ARTIST,
					MediaStore.Audio.Albums._ID }; 
			
			// managedQuery leaves the cursor's lifecycle to the activity, which is why it is not
			// closed here.
			Cursor managedCursor = managedQuery(artworkUri, 
					projection, // Which columns to return 
					null, // return all rows 
					null, // selection args (none)
					null // null sort order
			);
			
			projection = null;
			
			if (managedCursor != null) {
				Bundle progressData = null;
				String _artist = null;
				String _album = null;
				long _id = 0l;
				
				Bitmap bmp = null;
				
				if (managedCursor.moveToFirst()) {
					do {
						// Only albums that hasCoverArt reports as lacking art are searched, and
						// only those produce a progress message.
						if (!hasCoverArt(managedCursor.getLong(managedCursor.getColumnIndex(MediaStore.Audio.Albums._ID)))) {
							_artist = managedCursor.getString(managedCursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST));
							_album = managedCursor.getString(managedCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM));
							_id = managedCursor.getLong(managedCursor.getColumnIndex(MediaStore.Audio.Albums._ID));
							bmp = getArtFromGoogle(_artist, _album, 0);
							// If the flag was cleared during the search, the loop breaks before
							// any progress message, leaving only the STOP message.
							if (isArtGrabberRunning == true) {
								if (bmp != null) {
									// A 160x160 copy is kept for the PREVIEW message handler,
									// while the full-size bitmap is what gets saved.
									artGrabberPreviewBmp = Bitmap.createScaledBitmap(bmp, 160, 160, true);
									Message previewMsg = new Message();
									previewMsg.what = HANDLE_MESSAGE_PREVIEW_ART_GRABBER;
									handler.sendMessage(previewMsg);
									
									FileOutputStream output = null;
									ContentValues initialValues = new ContentValues();
									File f = null;
			
									// Write file
									try {
										ContentValues values = null;
										// With empty ContentValues, ensureFile always generates a
										// new path of the form <external>/albumthumbs/<millis>
										// with no extension; storeArtworkUri registers that path
										// for the album before the file is written.
										values = ensureFile(initialValues, "", "albumthumbs");
										storeArtworkUri(values, _id);
										f = new File(values.getAsString(MediaStore.MediaColumns.DATA));
	
									} catch (IllegalStateException e) {
										
									}
				
									// Any exception while writing is swallowed and the stream
									// still closed, so one failed album does not stop the pass;
									// JPEG quality is 75.
									try {
										output = new FileOutputStream(f);
			
										if (output != null) {
											bmp.compress(Bitmap.CompressFormat.JPEG, 75, output);
											output.flush();
										}
									} catch (Exception e) {
										// do nothing
									} finally {
										if (output != null) {
											try {
												output.close();
											} catch (IOException e) {
												// do nothing
											}
										}
									}
								}							
							}
							else break; // stop if canceled
							
							// One Bundle is reused for every progress message and holds the artist
							// and album on two lines.
							msg = new Message();
							msg.what = HANDLE_MESSAGE_UPDATE_ART_GRABBER; // progress
							if (progressData == null) progressData = new Bundle();
							progressData.putString("txt", _artist+"\n"+_album);
							msg.setData(progressData);
							handler.sendMessage(msg);
						}
					} while ((managedCursor.moveToNext() == true) && (isArtGrabberRunning == true));
				}
				msg = new Message();
				msg.what = HANDLE_MESSAGE_STOP_ART_GRABBER;
				handler.sendMessage(msg);
				
			}
		}
		
		/**
		 * Tests for art by opening the albumart provider stream for the id: an openable stream
		 * counts as existing art, while FileNotFoundException or IllegalStateException counts as
		 * none. Negative ids are reported as having art, so they are skipped.
		 */
		private boolean hasCoverArt(long albumID) {
			if (albumID < 0) {
				return true;
			}
			Uri albumart_uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart/"), albumID);
			
			InputStream in = null;
			
			try {
				in = getContentResolver().openInputStream(albumart_uri);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;					
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return false;					
			}

			try {
				in.close();
			} catch (IOException e) {
				// not possible					
			}
			in = null;
			
			return true;
		}
		
		/**
		 * Downloads the results page for artist and album, then walks up to 20 imgurl entries,
		 * each URL taken from the first http: after imgurl up to &imgrefurl, and tries to decode
		 * the entry at position index. A failed download or decode moves the target to the next
		 * entry. Returns null for null input, a non-200 status, a page without imgurl, an index
		 * above 9, or when the entries run out.
		 */
		private Bitmap getArtFromGoogle(String _artist, String _album, int index) {

	    	if ((_artist == null) || (_album == null))
	    		return null;
	    	
	    	int nextIndex = index;
			Bitmap img = null;
			InputStream is = null;
			HttpURLConnection http_connection = null;
			StringBuffer sb = new StringBuffer();

			String _response = null;

			// load the html data of the google image search results
			String searchUrl = "http://www.google.com/images?hl=de&source=imghp&q=";
			// For example, "Pink Floyd" and "The Wall" give Pink+Floyd+The+Wall.
			_artist = _artist.replace(' ', '+');
			_album = _album.replace(' ', '+');
			String searchString = _artist+"+"+_album;
			searchUrl += searchString+"&isz:m&source=lnt&sa=X#q=";
			searchUrl += searchString+"&hl=de&tbs=isch:1,isz:m&source=lnt&sa=X";
			
			URL website = null;
			try {
				website = new URL(searchUrl);
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
				return null;
			}
			
			URLConnection connection = null;
			try {
				connection = website.openConnection();
			} 
			catch (IOException e) {
				// A failed connection both stops the grabber and flags a connection error; a read
				// failure below only stops it.
				isArtGrabberRunning = false;
				artGrabberConnectionError = true;
			    return null;
			}
			http_connection = (HttpURLConnection)connection;

			try {
				int response = http_connection.getResponseCode();
				if (response != HttpURLConnection.HTTP_OK) {
					// no usable response
				} else {
					is = http_connection.getInputStream();
					while(true) {
						// Reads 4096-byte chunks until read returns 0 or -1, converting each chunk
						// with the default charset.
						byte[] buffer = new byte[4096];
						int cnt = is.read(buffer);
						if(cnt <= 0)
							break;
						sb.append(new String(buffer,0,cnt));
					}
					
					_response = sb.toString();
					sb = null;
				}
			} catch (IOException e) {
				isArtGrabberRunning = false;
				return null;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						// is already closed
					}
				}
				if (http_connection != null) {
					http_connection.disconnect();
				}
			}

			if (_response != null) {
				if (_response.indexOf("imgurl") >= 0) {
					_response = _response.substring(_response.indexOf("imgurl"));
				}
				else return null;
			}
			else return null;
			
			String imgSearchResults = _response;
			
			if (index > 9) return null;
			
			for (int i = 0; i < 20; i++) {
				if 	(imgSearchResults != null) {
					int idx = imgSearchResults.indexOf("imgurl");
					if (idx >= 0) {
						imgSearchResults = imgSearchResults.substring(idx);
					}
					else return null;
					
					idx = imgSearchResults.indexOf("http:");
					if (idx >= 0) {
						imgSearchResults = imgSearchResults.substring(idx);
					}
					else return null;
					
					idx = imgSearchResults.indexOf("&imgrefurl");
					String myURL = "";
					if (idx >= 0) {
						myURL = imgSearchResults.substring(0, idx);
					}
					else return null;
					
					// The remainder is cut at &imgrefurl, so the next iteration finds the
					// following imgurl.
					if (imgSearchResults != null) 
						imgSearchResults = imgSearchResults.substring(idx);

					// With index 0 the first URL is tried; if it decodes to null, nextIndex
					// becomes 1 and the second URL is tried on the next iteration.
					if (i == nextIndex) {
						
						URL myFileUrl = null;
						try {
							myFileUrl= new URL(myURL);
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
						try {
							HttpURLConnection conn = null;
							conn = (HttpURLConnection)myFileUrl.openConnection();
							boolean _success = true;
							try {
								conn.connect();
							} catch (IOException e) {
								e.printStackTrace();
								_success = false;
							}
							if (_success == true) {
				        		img = BitmapFactory.decodeStream(conn.getInputStream());
								conn.disconnect();
								conn = null;
								if (img != null) return img;
								else nextIndex++;
							}
							else nextIndex++;
							// nextIndex wraps to 0 after 19, the last entry the loop visits.
							if (nextIndex > 19) nextIndex = 0;
							
						} catch (IOException e) {
							nextIndex++;
							if (nextIndex > 19) nextIndex = 0;
						}
					}
				}
			}
			
			return null;
		}

		/**
		 * Returns initialValues itself if it already has a DATA path; otherwise it returns a copy
		 * with a generated path, so callers must use the returned object.
		 */
		private ContentValues ensureFile(ContentValues initialValues, String preferredExtension, String directoryName) {
			String file = initialValues.getAsString(MediaStore.MediaColumns.DATA);
			ContentValues values = initialValues;
			
			if (file == null) {
				file = generateFileName(preferredExtension, directoryName);
				values = new ContentValues(initialValues);
				values.put(MediaStore.MediaColumns.DATA, file);
			} 
			
			return values;
		}
	
		/**
		 * The path is the external storage root, the directory, the current time in milliseconds
		 * and the extension; two calls in the same millisecond produce the same name.
		 */
		private String generateFileName(String preferredExtension, String directoryName) {
			return Environment.getExternalStorageDirectory() + "/" + directoryName + "/" + String.valueOf(System.currentTimeMillis()) + preferredExtension;
		}
		
		/**
		 * Puts ALBUM_ID into values, then uses the same stream-open test as hasCoverArt: an
		 * openable albumart entry for the id is updated, otherwise a new row is inserted into the
		 * albumart table.
		 */
		private void storeArtworkUri(ContentValues values, long albumID) {
			InputStream in = null;
			boolean hasCover = true;
			values.put(MediaStore.Audio.Media.ALBUM_ID, Long.valueOf(albumID));
	        
	        Uri albumart_uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart/"), albumID);
	        
	        try {
				in = getContentResolver().openInputStream(albumart_uri);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				hasCover = false;					
			} catch (IllegalStateException e) {
				e.printStackTrace();
				hasCover = false;					
			}

	        if (hasCover == true) {
		        try {
					in.close();
				} catch (IOException e) {
					// not possible					
				}
		        
		        in = null;
	        	getContentResolver().update(albumart_uri, values, null, null);
	        }
	        else {
	        	albumart_uri = Uri.parse("content://media/external/audio/albumart/");
	        	getContentResolver().insert(albumart_uri, values);
	        }

		}
		
    }
	/*
	 * end helper classes
	 */
	
	/*
	 * Member variables
	 */  
	private ArrayList<songItem> m_bufferList = null;
	
	/**
	 * Used by viewSwitchAdapter to inflate option rows.
	 */
	private LayoutInflater inflater = null;
	private Handler handler = null;

	private boolean doShowSeparators = false;
	private boolean doRestrictFolder = false;
	private int clickedIndex = -1;
	
	/**
	 * Characters looked up for the digit separator; the loader calls contains on it whenever
	 * separators are on, so it must be non-null by then.
	 */
	private String myDigits = null;
	/**
	 * Path fragment matched with LIKE when doRestrictFolder is set.
	 */
	private String musicFolder = null;
	
    /**
     * Scratch items the track loader reuses for the row and the separator it is currently
     * building.
     */
    private songItem newItem = null;
    private songItem newABCItem = null;

	/**
	 * Static, so the flags are shared across instances of the activity; the art pass sets them and
	 * checks isArtGrabberRunning between albums.
	 */
	static boolean isArtGrabberRunning = false;
	static boolean artGrabberConnectionError = false;
	/**
	 * Scaled preview of the last downloaded cover, written by the art pass before it sends the
	 * preview message.
	 */
	private Bitmap artGrabberPreviewBmp = null;
}
