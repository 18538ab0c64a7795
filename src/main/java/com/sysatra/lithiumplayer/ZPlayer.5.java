/*
 * Builds this activity's browsing list from the Android MediaStore: all tracks, artists, albums,
 * genres and playlists, plus sub-lists for one artist, album or genre. fillList picks a display
 * mode, clears the album background and calls one updateList method. Each of those methods clears
 * and refills the shared m_listItems and sets titleBarString and isMinorView. When a result has
 * more than 60 rows, letter separator rows (resID -2) are mixed in. startMediaPlayer later sends
 * every row with a non-negative resID to the playback service through mpInterface and then opens
 * playerControl.
 */
package com.sysatra.lithiumplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.MediaStore.Audio;
import android.util.Log;
import android.widget.ListView;
import java.util.ArrayList;

public class ZPlayer extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener, MediaScannerConnection.MediaScannerConnectionClient{
	
	/**
	 * Shared row list behind the screen. Every updateList method clears it before refilling it,
	 * and it mixes real rows with separator rows (resID -2) and the artist's all-tracks row (resID
	 * -3).
	 */
	private ArrayList<songItem> m_listItems = null;
	private ListView myView = null;
	private FPSInterface mpInterface = null;
	/**
	 * Background thread that fills the list in display mode 1. It runs trackLister.
	 */
	private Thread allTracksFiller = null;
	/**
	 * Set again by each query, and true only when that query returned more than 60 rows.
	 */
	private boolean doShowSeparators = false;
	/**
	 * Set to true for an album's track view: fillList mode 11 and the single-album shortcut in
	 * updateListAlbums.
	 */
	private boolean sortByTrackNr = false;
	/**
	 * True for the sub-lists (modes 6, 7, 11, 12 and the single-album shortcut), false for the
	 * top-level lists.
	 */
	private boolean isMinorView = false;
	/**
	 * Changed to 11 here only when an artist's album list collapses straight into its one album's
	 * tracks. 11 is the same number fillList uses for album tracks.
	 */
	private int typeID = -1;
	/**
	 * In mode 11 a positive value also restricts the album's tracks to this ARTIST_ID, while zero
	 * or less lists the whole album.
	 */
	private int extraID = 0;
	/**
	 * Screen size in pixels, used only to size and place the album background.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * -1 except in mode 11, where it holds the album ID shown.
	 */
	private long currentAlbumID;
	private updateListAllTracks trackLister;
	private String titleBarString;
	/**
	 * Tested with contains() against a row's first character to decide whether that row belongs
	 * under the "0..9" separator.
	 */
	private String myDigits;
	private songItem newItem;
	
	
	/**
	 * listPos is an index into m_listItems, or negative to open the player without choosing a row.
	 * The intent gets "position" (the row's playlistPos, or the negative listPos itself) and
	 * "trackID", which stays -4 unless the queue was rebuilt.
	 */
	private void startMediaPlayer(int listPos){
		long currentTrackID = -4;
		// The queue is rebuilt from the list only for a real row and only when flag value 4 of the
		// launching intent's flags is clear. Otherwise the service keeps its current queue and
		// currentTrackID stays -4.
		if (listPos >= 0 && (getIntent().getFlags() & 4) == 0){
			try { 	
				mpInterface.clearPlaylist();
				// Only rows with resID >= 0 are queued, so separators (-2) and the all-tracks row
				// (-3) are skipped. The queue order follows the list order.
				for (int ps = 0; ps < m_listItems.size(); ps++){
					songItem item = m_listItems.get(ps);
					if (item.resID >= 0){
						mpInterface.addSongPlaylist(item.resID);
					}
				}
				// playlistPos counts only rows added as items, so it matches the queue index.
				// Example: rows [sep A, t0 pos0, t1 pos1, sep B, t2 pos2]; tapping row 4 gives
				// skipTo(2), the third queued track.
				mpInterface.skipTo(m_listItems.get(listPos).playlistPos);
				currentTrackID = mpInterface.getTrackIdPos(m_listItems.get(listPos).playlistPos);
				// play() is called only when the service is idle; otherwise skipTo has already
				// moved playback.
				if (!mpInterface.isPlaying()){
					mpInterface.play();
				}
				// Global state is set by hand for the new track, with progress starting at 0.
				Globals.isPlaying = true;
				Globals.currentPlaybackProgress = 0;
				// The queue is saved only after playback has started from it.
				mpInterface.storePlaylist();
			}
			catch(RemoteException e){
				// A failed service call is only logged, and the player screen below is still
				// opened.
				Log.e(getString(R.string.app_name), e.toString());
			}
		}
		// The player screen opens on every path, even when the queue was left as it was.
		Intent playerIntent = new Intent(this, playerControl.class);
		if (listPos >= 0) {
			playerIntent.putExtra("position", m_listItems.get(listPos).playlistPos);
		}
		else{
			playerIntent.putExtra("position", listPos);
		}
		playerIntent.putExtra("trackID", currentTrackID);
	    startActivity(playerIntent);
	}
	
	/**
	 * displayMode selects the list. header and headerID are used only by modes 6, 7, 11 and 12 as
	 * title and ID of the parent item. An unknown mode changes nothing but the background and
	 * currentAlbumID.
	 */
	private void fillList(int displayMode, String header, int headerID){
		// Removes any cover left by an earlier album view; only mode 11 sets a new one.
		myView.setBackgroundDrawable(null);
		currentAlbumID = -1;
		switch(displayMode){
			case 1:
				{
					// The list is emptied here and filled asynchronously by updateListAllTracks.
					// setRunning(true) comes before start so the runnable starts in its running
					// state. As a daemon thread it does not keep the process alive.
					m_listItems.clear();
					trackLister = new updateListAllTracks();
					trackLister.setRunning(true);
					allTracksFiller = new Thread(trackLister);
					allTracksFiller.setDaemon(true);
					allTracksFiller.start();
					titleBarString = getString(R.string.denominator_title_alltracks);
					isMinorView = false;
					break;
				}
			case 2:
				{
					updateListArtists(0);
					titleBarString = getString(R.string.denominator_title_artists);
					isMinorView = false;
					break; 
				}
			case 3:
				{
					updateListAlbums(-1);
					titleBarString = getString(R.string.denominator_title_albums);
					isMinorView = false;
					break;
				}
			case 4:
				{
					updateListGenres(-1);
					titleBarString = getString(R.string.denominator_title_genres);
					isMinorView = false;
					break;
				}
			case 5:
				{
					updateListPlaylists(-1);
					titleBarString = getString(R.string.denominator_title_playlists);
					isMinorView = false;
					break;
				}
			case 6:
				{
					// The title is set before updateListAlbums runs, because that method may
					// replace it with an album title when the artist has just one album.
					titleBarString = header;
					updateListAlbums(headerID);
					isMinorView = true;
					break;
				}
			case 7:
				{	
					titleBarString = header;
					// Tracks of one artist: headerID is matched against ARTIST_ID.
					updateListTracks(headerID, "ARTIST_ID", -1, null);
					isMinorView = true;
					break;
				}
			case 11:
				{
					sortByTrackNr = true;
					titleBarString = header;
					// extraID picks between the whole album and only the tracks of artist extraID
					// on it.
					if (extraID <= 0){
						updateListTracks(headerID, "ALBUM_ID", -1, null);
					}
					else{
						updateListTracks(headerID, "ALBUM_ID", extraID, "ARTIST_ID");
					}
					 // show album cover in background
					setAlbumBackground(headerID);
					currentAlbumID = headerID;
					isMinorView = true;
					break;
				}
			case 12:
				{
					// headerID >= 0 makes updateListGenres list the members of that genre instead
					// of all genres.
					updateListGenres(headerID);
					titleBarString = header;
					isMinorView = true;
					break;	
				}
		 }
	}
	
	/**
	 * Does nothing for a negative ID or when no artwork comes back. The artwork is requested at
	 * screenWidth by screenWidth and drawn faintly near the lower right of a new screen-wide
	 * bitmap.
	 */
	private void setAlbumBackground(long ID){
		if (ID >= 0){
			Bitmap origBM = getScaledArtwork(ID, screenWidth, screenWidth, 1);
			if (origBM != null){
				// The background is 75% of the screen's height and keeps the cover's pixel config.
				// Example: 480x800 gives a 480x600 bitmap.
				Bitmap backgroundBitmap = Bitmap.createBitmap(screenWidth, (int)(screenHeight*0.75), origBM.getConfig());
				Canvas myCV = new Canvas(backgroundBitmap);
				Paint myPaint = new Paint();
				myPaint.setAlpha(100);
				// Alpha 100 of 255 is about 39% opacity. With 480x800 the cover starts at x =
				// 480-336 = 144 and y = (int)(800/2.2) = 363, so its right and lower parts are
				// clipped.
				myCV.drawBitmap(origBM, screenWidth-(int)(screenWidth*.7), (int)(screenHeight/2.2), myPaint);
				if (myView != null){
					myView.setBackgroundDrawable(new BitmapDrawable(backgroundBitmap));
					// The source is recycled only after it has been drawn into backgroundBitmap,
					// which holds its own copy of the pixels.
					origBM.recycle();
				}
			}
		}
	}
	
	/**
	 * Frees the cover bitmaps held by the rows. The rows still point at them, so they must not be
	 * drawn again after this.
	 */
	private void purgeAlbumCovers(){
		songItem item = null;
		if (m_listItems != null){
			for (int bm = 0; bm < m_listItems.size(); bm++){
				item = m_listItems.get(bm);
				if (item.CoverArt != null){
					item.CoverArt.recycle();
				}
			}
		}
	}

	/**
	 * Lists every artist with album and track counts, one row each. Every artist row has resID 0,
	 * and separators are added by the rules below.
	 */
	private void updateListArtists(long ID) { 	// note: ID is not used here
		int pos = 0;
		char lastHead = '0';
		boolean hasFirstSeparator = false;
		boolean hasDigitSeparator = false;
		boolean hasSymbolSeparator = false;
		
		m_listItems.clear();
		Uri artists = android.provider.MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
        
		String[] cursor_cols = { Audio.Artists.ARTIST, Audio.Artists.NUMBER_OF_TRACKS, Audio.Artists.NUMBER_OF_ALBUMS, Audio.Artists._ID };
		String filter = null;
		String[] filterArgs = null;
        // Sorting on UPPER(name) groups rows by the same uppercase first character used for head,
        // so each letter's separator is reached once.
        String filterSortMode = "UPPER("+ Audio.Artists.ARTIST +") ASC";
        Cursor managedCursor = managedQuery(artists, cursor_cols, filter, filterArgs, filterSortMode);

        if(managedCursor!=null){
            int count = managedCursor.getCount();
            if (count > 60){
            	doShowSeparators = true;
            }
            else{
            	doShowSeparators = false;
            }
            
            filterArgs = null;
            
            if (managedCursor.moveToFirst()){
                do{
                	songItem item = new songItem();
                    int idx_title = managedCursor.getColumnIndex(Audio.Artists.ARTIST);
                    int idx_albums = managedCursor.getColumnIndex(Audio.Artists.NUMBER_OF_ALBUMS);
                    int idx_tracks = managedCursor.getColumnIndex(Audio.Artists.NUMBER_OF_TRACKS);
                    int idx_id = managedCursor.getColumnIndex(Audio.Artists._ID);
                    item.Artist = managedCursor.getString(idx_title);
                    // A null name shows the unknown label; an empty name gets that label below,
                    // and its head is not set here.
                    if (item.Artist == null){
    					item.Artist = getString(R.string.denominator_unknown);
    				}
    				else{
    					item.Artist.trim();
    				}
                    item.nAlbums = managedCursor.getInt(idx_albums);
                    item.nArtistTracks = managedCursor.getInt(idx_tracks);
                    item.artistID = managedCursor.getInt(idx_id); // ID here
                    if (item.Artist.length() > 0){
                    	item.head = item.Artist.toUpperCase().charAt(0);
                    }
                    else{
                    	item.Artist = getResources().getString(R.string.denominator_unknown);
                    }
                    item.resID = 0;
                    // pos grows only for real rows, so separators get no position.
                    item.playlistPos = pos;
                    if (doShowSeparators){
    					// A separator is considered only when head changes or none exists yet. A
    					// head below 'A' adds "0..9" while no digit separator exists. Above 'Z',
    					// only the first head adds the shared "*". Other heads not in myDigits add
    					// their own character. Example heads 1, A, Ü, É give "0..9", "A" (if A is
    					// not in myDigits), "*", and none for É.
    					if (item.head != lastHead || !hasFirstSeparator){
    						String catLabel = ""+item.head;
    						if ((!myDigits.contains(""+item.head) && item.head >= 'A') || hasDigitSeparator){
    							if (item.head > 'Z' && hasSymbolSeparator){
    							}
    							else if (item.head > 'Z' && !hasSymbolSeparator){
    								catLabel = "*";  // all symbols share one separator
    								hasSymbolSeparator = true;
    								songItem ABCitem = new songItem();
    								ABCitem.Track = catLabel;
    								ABCitem.head = item.head;
    								lastHead = item.head;
    								// resID -2 marks a label row whose text is in Track.
    								// startMediaPlayer never queues it.
    								ABCitem.resID = -2;
    								m_listItems.add(ABCitem);
    								hasFirstSeparator = true;
    							}
    							else if (myDigits.contains(""+item.head) || item.head > 'Z'){
    								// just filter trailing 0's and symbols
    							}
    							else{
    								songItem ABCitem = new songItem();
    								ABCitem.Track = catLabel;
    								ABCitem.head = item.head;
    								lastHead = item.head;
    								ABCitem.resID = -2;
    								m_listItems.add(ABCitem);
    								hasFirstSeparator = true;
    							}
    						}
    						else{ // Add 0..9 placeholder for NUMERICS
    							catLabel = "0..9";
    							hasDigitSeparator = true;
    							songItem ABCitem = new songItem();
								ABCitem.Track = catLabel;
								ABCitem.head = item.head;
								lastHead = item.head;
								ABCitem.resID = -2;
								m_listItems.add(ABCitem);
    							hasFirstSeparator = true;
    						}
    					}
    				}
        			m_listItems.add(item);
        			pos++;
                }while(managedCursor.moveToNext());
            }
		}
       
    }
	
	/**
	 * For ID >= 0 only that artist's albums are read, through the artist's albums URI. Otherwise
	 * every album is listed.
	 */
	private void updateListAlbums(long ID) { // note: ID will filter by artist if it's >= 0
		int pos = 0;
		char lastHead = '0';
		boolean hasFirstSeparator = false;
		boolean hasDigitSeparator = false;
		boolean hasSymbolSeparator = false;
		
		m_listItems.clear();
		Uri albums = android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
		if (ID >= 0){
			albums = Uri.parse("content://media/external/audio/artists/"+ID+"/albums");
		}
        
		String[] cursor_cols = { Audio.Albums.ALBUM, Audio.Albums.ARTIST, Audio.Albums.NUMBER_OF_SONGS, Audio.Albums._ID, Audio.Albums.ALBUM_ART};
		String filter = null;
		String[] filterArgs = null;
        String filterSortMode = "UPPER("+ Audio.Albums.ALBUM +") ASC";
        Cursor managedCursor = managedQuery(albums, cursor_cols, filter, filterArgs, filterSortMode);
		filterArgs = null;
        
		if(managedCursor!=null){
        	// The cursor must be on its first row before the single-album branch reads columns; an
        	// empty cursor has count 0 and skips that branch.
        	managedCursor.moveToFirst();
            int count = managedCursor.getCount();
        	if (count == 1 && ID >= 0){ // single album, go straight to its tracks
        		int idx_album = managedCursor.getColumnIndex(Audio.Albums.ALBUM);
                int idx_album_id = managedCursor.getColumnIndex(Audio.Albums._ID);
                typeID = 11;
                sortByTrackNr = true;
    			// The artist ID is passed as an extra ARTIST_ID filter so the shortcut lists only
    			// this artist's tracks on the album.
    			updateListTracks(managedCursor.getInt(idx_album_id), "ALBUM_ID", (int)ID, "ARTIST_ID");
    			titleBarString = managedCursor.getString(idx_album);
    			isMinorView = true;
    			// Redrawn here because this branch replaces the title that fillList set before the
    			// call.
    			refreshTitleBar();
        	}
        	else{
        		
        		if (ID >= 0){ // "all tracks by artist" entry on top of the artist's albums
        			songItem AllTracksitem = new songItem();
        			// The artist name for this row is read from the first album row of the cursor.
        			int idx_artist = managedCursor.getColumnIndex(Audio.Media.ARTIST);
        			AllTracksitem.resID = -3; // pointer to ALL TRACKS
        			AllTracksitem.artistID = (int)ID;
        			AllTracksitem.Artist = managedCursor.getString(idx_artist);
        			m_listItems.add(AllTracksitem);
        			managedCursor.moveToFirst();
        			// Counting the all-tracks row makes the album rows' playlistPos start at 1 in
        			// this view.
        			pos++;
        		}
        	
        		// The 60-row threshold counts only albums, not the all-tracks row.
        		if (count > 60){
        			doShowSeparators = true;
        		}
        		else{
        			doShowSeparators = false;
        		}

        		if (managedCursor.moveToFirst()){
        			int idx_album = managedCursor.getColumnIndex(Audio.Albums.ALBUM);
        			int idx_cover_id = managedCursor.getColumnIndex(Audio.Albums.ALBUM_ART);
        			int idx_album_id = managedCursor.getColumnIndex(Audio.Albums._ID);
        			int idx_artist = managedCursor.getColumnIndex(Audio.Albums.ARTIST);
        			int idx_songnr = managedCursor.getColumnIndex(Audio.Albums.NUMBER_OF_SONGS);
        			do{
        				songItem item = new songItem();
        				item.Artist = managedCursor.getString(idx_artist);
        				if (item.Artist == null){
        					item.Artist = getString(R.string.denominator_unknown);
        				}
        				else{
        					item.Artist.trim();
        				}
        				item.Album = managedCursor.getString(idx_album);
        				if (item.Album == null){
        					item.Album = getString(R.string.denominator_unknown);
        				}
        				else{
        					item.Album.trim();
        				}
        				item.nAlbumTracks = managedCursor.getInt(idx_songnr);
        				item.coverID = managedCursor.getInt(idx_cover_id);
        				item.albumID = managedCursor.getInt(idx_album_id);
        				item.playlistPos = pos;
        				// The filter ID is copied into every row, so the full album list stores -1
        				// here.
        				item.artistID = (int)ID;
        				item.resID = 0;
        				if (item.Album.length() > 0){
        					item.head = item.Album.toUpperCase().charAt(0);
        				}
        				else{
        					item.Album = getResources().getString(R.string.denominator_unknown);
        				}
    					// Same separator rules as in updateListArtists.
    					if (doShowSeparators){
    						if (item.head != lastHead || !hasFirstSeparator){
    							String catLabel = ""+item.head;
    							if ((!myDigits.contains(""+item.head) && item.head >= 'A') || hasDigitSeparator){
    								if (item.head > 'Z' && hasSymbolSeparator){
    								}
    								else if (item.head > 'Z' && !hasSymbolSeparator){
    									catLabel = "*";  // all symbols share one separator
    									hasSymbolSeparator = true;
    									songItem ABCitem = new songItem();
    									ABCitem.Track = catLabel;
    									ABCitem.head = item.head;
    									lastHead = item.head;
    									ABCitem.resID = -2;
    									m_listItems.add(ABCitem);
    									hasFirstSeparator = true;
    								}
    								else if (myDigits.contains(""+item.head) || item.head > 'Z'){
    									// just filter trailing 0's and symbols
    								}
    								else{
    									songItem ABCitem = new songItem();
    									ABCitem.Track = catLabel;
    									ABCitem.head = item.head;
    									lastHead = item.head;
    									ABCitem.resID = -2;
    									m_listItems.add(ABCitem);
    									hasFirstSeparator = true;
    								}
    							}
    							else{ // Add 0..9 placeholder for NUMERICS
    								catLabel = "0..9";
    								hasDigitSeparator = true;
    								songItem ABCitem = new songItem();
    								ABCitem.Track = catLabel;
    								ABCitem.head = item.head;
    								lastHead = item.head;
    								ABCitem.resID = -2;
    								m_listItems.add(ABCitem);
    								hasFirstSeparator = true;
    							}
    						}
    					}
    					m_listItems.add(item);
    					pos++;
    				}while(managedCursor.moveToNext());
        		}
        	
        		// Started only on the multi-album path, after all rows exist, on its own thread.
        		new Thread(new albumArtGenius()).start();

        	}
        }
    }
	
	/**
	 * ID < 0 lists genres that have at least one member. ID >= 0 lists the tracks of genre ID,
	 * each carrying its media ID as resID.
	 */
	private void updateListGenres(long ID) { // note: ID >= 0 lists the tracks of that genre
		m_listItems.clear();
		char lastHead = '0';
		boolean hasFirstSeparator = false;
		boolean hasSymbolSeparator = false;
		boolean hasDigitSeparator = false;
		
		Uri genres = android.provider.MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
		String[] cursor_cols = null; 
        String filter = null;
        String filterSortMode = null;
        String[] filterArgs = null;
        
        // Small projection for the per-genre member query below, which is used only for its row
        // count.
        String[] countProjection = { Audio.Genres.Members.TITLE, Audio.Genres.Members._ID };
        
        if (ID >= 0){
        	genres = Uri.parse("content://media/external/audio/genres/"+ID+"/members");
        	// Member rows need path, artist, ID and duration to become playable track rows.
        	cursor_cols = new String[]{ Audio.Genres.Members.TITLE, Audio.Genres.Members.DATA, Audio.Genres.Members.ARTIST, Audio.Genres.Members._ID, Audio.Genres.Members.DURATION };
        	filter = null;
            filterSortMode = "UPPER("+ Audio.Genres.Members.TITLE +") ASC";
        }
        else{
        	cursor_cols = new String[]{ Audio.Genres.NAME, Audio.Genres._ID };
        	filter = null;
            filterSortMode = "UPPER("+ Audio.Genres.NAME +") ASC";
        }
			
		int pos = 0;
		Cursor managedCursor = managedQuery(genres, cursor_cols, filter, filterArgs, filterSortMode);

		if (managedCursor != null){
			
			// In the genre list this count includes genres later dropped for having no members, so
			// separators can appear at 60 or fewer shown rows.
			if (managedCursor.getCount() > 60){
    			doShowSeparators = true;
    		}
    		else{
    			doShowSeparators = false;
    		}
	        filterArgs = null;

    		if (managedCursor.moveToFirst()){
    			do{
    				if (ID >= 0){ // TRKS
    					
    					int idx_title = managedCursor.getColumnIndex(Audio.Genres.Members.TITLE);
    					int idx_artist = managedCursor.getColumnIndex(Audio.Genres.Members.ARTIST);
    					int idx_uri = managedCursor.getColumnIndex(Audio.Genres.Members.DATA);
    					int idx_id = managedCursor.getColumnIndex(Audio.Genres.Members._ID);
    					int idx_duration = managedCursor.getColumnIndex(Audio.Genres.Members.DURATION);
    				
    					songItem item = new songItem();
        				item.Artist = managedCursor.getString(idx_artist);
        				if (item.Artist == null){
        					item.Artist = getString(R.string.denominator_unknown);
        				}
        				else{
        					item.Artist.trim();
        				}
        				item.Track = managedCursor.getString(idx_title);
        				if (item.Track == null){
        					item.Track = getString(R.string.denominator_unknown);
        				}
        				else{
        					item.Track.trim();
        				}
        				// The member's media ID becomes resID, which startMediaPlayer adds to the
        				// queue.
        				item.resID = managedCursor.getLong(idx_id);
        				item.Path = managedCursor.getString(idx_uri);
        				item.duration = managedCursor.getLong(idx_duration);
        				if (item.Track.length() > 0){
        					item.head = item.Track.toUpperCase().charAt(0);
        				}
        				else{
        					item.Track = getResources().getString(R.string.denominator_unknown);
        				}
        				item.playlistPos = pos;
        				
            			// Same separator rules as in updateListArtists.
            			if (doShowSeparators){
            				if (item.head != lastHead || !hasFirstSeparator){
            					String catLabel = ""+item.head;
    							if ((!myDigits.contains(""+item.head) && item.head >= 'A') || hasDigitSeparator){
    								if (item.head > 'Z' && hasSymbolSeparator){
    								}
    								else if (item.head > 'Z' && !hasSymbolSeparator){
    									catLabel = "*";  // all symbols share one separator
    									hasSymbolSeparator = true;
    									songItem ABCitem = new songItem();
    									ABCitem.Track = catLabel;
    									ABCitem.head = item.head;
    									lastHead = item.head;
    									ABCitem.resID = -2;
    									m_listItems.add(ABCitem);
    									hasFirstSeparator = true;
    								}
    								else if (myDigits.contains(""+item.head) || item.head > 'Z'){
    									// just filter trailing 0's and symbols
    								}
    								else{
    									songItem ABCitem = new songItem();
    									ABCitem.Track = catLabel;
    									ABCitem.head = item.head;
    									lastHead = item.head;
    									ABCitem.resID = -2;
    									m_listItems.add(ABCitem);
    									hasFirstSeparator = true;
    								}
    							}
    							else{ // Add 0..9 placeholder for NUMERICS
    								catLabel = "0..9";
    								hasDigitSeparator = true;
    								songItem ABCitem = new songItem();
    								ABCitem.Track = catLabel;
    								ABCitem.head = item.head;
    								lastHead = item.head;
    								ABCitem.resID = -2;
    								m_listItems.add(ABCitem);
    								hasFirstSeparator = true;
    							}
            				}
            			}
    	        		m_listItems.add(item);
    	        		pos++;
            		
            		} // TRKS
            	else{
            		
            		int idx_title = managedCursor.getColumnIndex(Audio.Genres.NAME);
            		int idx_id = managedCursor.getColumnIndex(Audio.Genres._ID);
            	
            		songItem item = new songItem();
            		item.genreID = managedCursor.getInt(idx_id);
            		Cursor membersCursor = null;
            		// Each genre costs one more query on its members, used only for the row count.
            		// countProjection is just a small projection for it.
            		membersCursor = managedQuery(Uri.parse("content://media/external/audio/genres/"+item.genreID+"/members"), countProjection, filter, filterArgs, null);
    				if (membersCursor != null){
    					// A null member cursor counts as zero members, and such a genre is left
    					// out.
    					item.nGenreTracks = membersCursor.getCount();
    				}
    				else{
    					item.nGenreTracks = 0;
    				}
	        		// Genres without members add no row and do not advance pos.
	        		if (item.nGenreTracks > 0){
	        			item.Genre = managedCursor.getString(idx_title);
	        			if (item.Genre == null){
	        				item.Genre = getString(R.string.denominator_unknown);
	        			}
	        			else{
	        				item.Genre.trim();
	        			}
	        			if (item.Genre.length() == 0){
	        				item.Genre = getResources().getString(R.string.denominator_unknown);
	        			}
	        			item.nGenreTracks = membersCursor.getCount();
	        			item.playlistPos = pos;
	    				item.resID = 0;
	        			if (item.Genre.length() > 0){
	        				item.head = item.Genre.toUpperCase().charAt(0);
	        			}
	        			else{
	        				item.Genre = getResources().getString(R.string.denominator_unknown);
	        			}
	        			// Same separator rules as in updateListArtists.
	        			if (doShowSeparators){
    						if (item.head != lastHead || !hasFirstSeparator){
    							String catLabel = ""+item.head;
								if ((!myDigits.contains(""+item.head) && item.head >= 'A') || hasDigitSeparator){
									if (item.head > 'Z' && hasSymbolSeparator){
									}
									else if (item.head > 'Z' && !hasSymbolSeparator){
										catLabel = "*";  // all symbols share one separator
										hasSymbolSeparator = true;
										songItem ABCitem = new songItem();
										ABCitem.Track = catLabel;
										ABCitem.head = item.head;
										lastHead = item.head;
										ABCitem.resID = -2;
										m_listItems.add(ABCitem);
										hasFirstSeparator = true;
									}
									else if (myDigits.contains(""+item.head) || item.head > 'Z'){
										// just filter trailing 0's and symbols
									}
									else{
										songItem ABCitem = new songItem();
										ABCitem.Track = catLabel;
										ABCitem.head = item.head;
										lastHead = item.head;
										ABCitem.resID = -2;
										m_listItems.add(ABCitem);
										hasFirstSeparator = true;
									}
								}
								else{ // Add 0..9 placeholder for NUMERICS
									catLabel = "0..9";
									hasDigitSeparator = true;
									songItem ABCitem = new songItem();
									ABCitem.Track = catLabel;
									ABCitem.head = item.head;
									lastHead = item.head;
									ABCitem.resID = -2;
									m_listItems.add(ABCitem);
									hasFirstSeparator = true;
								}
    						}
    					}
	        			m_listItems.add(item);
	        			pos++;
	        		}
            	
            	}
    			}while(managedCursor.moveToNext()); // BOTH
    			
    			countProjection = null;
            	
    		} 
        
		}
	
	}

}
