/*
 * Runs part of the player's main screen: it binds to the playback service and sends preference
 * changes to it, and it manages playlists in the MediaStore (create, rename, delete, and name or
 * member-count lookup). It derives a set of static theme colors from one base color and uses the
 * base color to tint three buttons. Track deletion removes files and MediaStore rows. Album,
 * artist and genre deletion each collect track ids and pass them to deleteTracks. A finished
 * tag-edit scan and the background cover-art loader both send messages to the shared handler, and
 * the handler updates rows of m_listItems.
 */
package com.sysatra.lithiumplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class ZPlayer extends Activity implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		MediaScannerConnection.MediaScannerConnectionClient {
	
    /**
     * Static and package-visible, so every instance shares one theme; buildThemeColors recomputes
     * all of them except themeColor from themeColor.
     */
    static int themeColor = 0;
    static int themeColorOpaque = 0;
    static int themeButtonTint = 0;
    static int themeColorDark = 0;
    static int themeColorLight = 0;
    static int themeColorHighlight = 2;
    
	/**
	 * Rows behind track_adapter; refreshTrack and albumArtGenius index into it by position and
	 * write into its items.
	 */
	private ArrayList<songItem> m_listItems = null;
	private trackArrayAdapter track_adapter = null;
	private playlistArrayAdapter playlist_adapter = null;
	
	private ImageView progressIndicator = null;
	private View playlistContentChangedNotifierView;
	private Animation playlistChangedAnimation;
	private AnimationDrawable softBlinkAnimation;
	
	/**
	 * Null until onServiceConnected runs and again after a disconnect, so every use in this part
	 * checks it first.
	 */
	private FPSInterface mpInterface = null;
    private Handler handler = null; 
    private ServiceConnection mConnection = null;
    
    private SharedPreferences settings = null;
    private SharedPreferences colorsettings = null;
    
    
    private boolean isConnectedToMediaService = false;
    private boolean doRestrictFolder = false;
    
    
    /**
     * Kept so fillList can rebuild the same view when the folder restriction changes.
     */
    private int typeID = -1;
    private int extraContentID = 0;
    /**
     * Set by renamePlaylist just before its dialog opens; the OK handler reads this field, not the
     * method parameter.
     */
    private long currentlyClickedPlaylistID;
    private long currentPlaylistID;
    
    private String extraContentString;
    private String musicFolder;

    private ImageButton abc_button, control_button, pl_button;

    /**
     * Row position of a track whose tags were edited; -1 means no refresh is pending.
     */
    private int editedTrackPos;
	
    /**
     * Starting the service before binding lets it outlive the binding, and flag 0 means the bind
     * never creates the service itself. The flag becomes true only in onServiceConnected.
     */
    private void connectToMediaService() {
		if(!isConnectedToMediaService){
			// Einen Service starten!
	        startService(new Intent(this,FPService.class));
	        
	        // Eine neue ServiceConnection-Objekt erzeugen
	        mConnection = new ServiceConnection() {
	        	
	        	// Die Methode onServiceConnected wird bei erfolgreichem
	        	// Verbindungsaufbau aufgerufen
	        	public void onServiceConnected(ComponentName className, IBinder service) {
		        	mpInterface = FPSInterface.Stub.asInterface(service);	
		        	try{
		        		// The service is told it is not alone on the stack while this screen is
		        		// bound.
		        		mpInterface.setAloneOnStack( false );
		        	} catch (RemoteException e) {
		    			Log.e( getString( R.string.app_name ), e.toString() );
		    		}
		        	isConnectedToMediaService = true;
		        	// Runs after the flag is set, so the title bar can query the service.
		        	refreshTitleBar();
		        }
	        	
				// Die Methode onServiceDisconnected wird bei
				// Verlust der Verbindung aufgerufen
				public void onServiceDisconnected(ComponentName className) {
					isConnectedToMediaService = false;
					mpInterface = null;
				}
			};
			// Intent-Objekt erzeugen mit Ziel: FPService
			Intent in = new Intent(this, FPService.class);
			
			// Bindet ein Service
			// Ersteller der Verbindung ->  Dieses Objekt (this) 
			// Anzubindendes Service -> FPService (in)
			// Verbindungseinstellungen -> keine Flags, der Service wird nicht automatisch erzeugt (0)
			// Erzeugte ServiceConnection -> mConnection 
			bindService (in, mConnection, 0);
		}
	}
	
	/**
	 * Unbinds only while connected, but the flag and interface are cleared in every case so
	 * callers see a consistent disconnected state.
	 */
	private void disconnectFromMediaService(){
		// Trennt eine herstellte Verbindung zu einem Service ...
		// ... wenn eine Verbindung zu einem Service besteht	
    	if(mConnection != null && isConnectedToMediaService){
    		unbindService(mConnection);
    	}
    	isConnectedToMediaService = false;
		mpInterface = null;
	}
	
	/**
	 * Deletes only the playlist row; the caller must refresh any list that shows it.
	 */
	private void deletePlaylist( long playlistID ) {
		final Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistID);
		if (uri != null) {
			getContentResolver().delete(uri, null, null);
		}
	}
	
	/**
	 * The text field is prefilled with the current name. The real work happens in the OK handler,
	 * which runs later, after show returns.
	 */
	private void renamePlaylist( long playlistID ) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getString( R.string.denominator_rename_playlist ));
		alert.setMessage(getString( R.string.message_name_playlist ));

		// Set an input view to get user input
		final EditText input = new EditText(this);
		input.setSingleLine();
		input.setText( getPlaylistNameFromID( playlistID ) );
		input.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS );
		alert.setView(input);
		
		alert.setPositiveButton(getString( R.string.buttontext_ok ), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				String plname = "";
				
				if( input.getText() != null ) {
					plname = input.getText().toString().trim();
				}
				
				// A blank name becomes a leading-space timestamp; Calendar.MONTH starts at zero,
				// so January (0) is written as 01.
				if( plname.length() == 0 ) {
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(System.currentTimeMillis());
					plname = String.format(" %04d-%02d-%02d %02d:%02d:%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH),
							c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
				}
				
				final Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, currentlyClickedPlaylistID);
				if (uri != null) {
					ContentValues values = new ContentValues();
	        		values.put(MediaStore.Audio.PlaylistsColumns.NAME, plname);
	        		// MediaStore date columns hold seconds, so milliseconds are divided by 1000.
	        		values.put(MediaStore.Audio.PlaylistsColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
	        		ContentResolver cr = getContentResolver();
	        		if (cr != null) {
	        			try {
	        				cr.update(uri, values, null, null);
	        			} catch (SQLiteException e) {
	        				e.printStackTrace();
						} catch (NullPointerException e) {
			        		e.printStackTrace();
			        		Toast.makeText(getApplicationContext(), "Error: Database inaccessible!", Toast.LENGTH_SHORT).show();
			        	}
						// Runs even after a caught failure, so the list is rebuilt from what the
						// store holds.
						updateListPlaylists( -1 );
						playlist_adapter.notifyDataSetChanged();
	        		}
				}
			}
		});
		alert.setNegativeButton(getString( R.string.buttontext_cancel ), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});
		currentlyClickedPlaylistID = playlistID;
		alert.show();
	}
	
	/**
	 * Returns "" for a negative id, a null cursor or a missing row. The cursor is managed by the
	 * activity, so it is not closed here.
	 */
	private String getPlaylistNameFromID( long ID ) {
		if( ID < 0 )
			return "";
		Uri playlist = Uri.parse("content://media/external/audio/playlists/" + ID);
		if( playlist == null )
			return "";
	    final String[] projection = new String[] {
	            	MediaStore.Audio.Playlists.NAME,
	    };
	    final Cursor managedCursor = managedQuery( playlist, projection, null, null, null );
	    if( managedCursor == null )
	    	return "";
	    if( !managedCursor.moveToFirst() )
	    	return "";
	    final int nameColumn = managedCursor.getColumnIndex(MediaStore.Audio.Playlists.NAME);
		return managedCursor.getString(nameColumn);
	}
	
	/**
	 * Counts member rows of the playlist; a negative id or a null cursor gives 0.
	 */
	private int getPlaylistLengthFromID( long ID ) {
		if( ID < 0 )
			return 0;
		Uri playlist = Uri.parse("content://media/external/audio/playlists/" + ID + "/members");
		if( playlist == null )
			return 0;
	    final String[] projection = new String[] {
	            	MediaStore.Audio.Playlists._ID
	    };
	    final Cursor managedCursor = managedQuery( playlist, projection, null, null, null );
	    if( managedCursor == null )
	    	return 0;
		return managedCursor.getCount();
	}
	
	/**
	 * Returns -1 for a null name. Otherwise it inserts the row with added and modified times in
	 * seconds, shows a toast, and returns the new id parsed from the returned URI.
	 */
	private long createNewPlaylist( String name ) {
		if( name == null )
			return -1;
		ContentValues values = new ContentValues();
		values.put( MediaStore.Audio.PlaylistsColumns.NAME, name );
		values.put( MediaStore.Audio.PlaylistsColumns.DATE_ADDED, System.currentTimeMillis() / 1000 );
		values.put( MediaStore.Audio.PlaylistsColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000 );
		Uri uri = getContentResolver().insert( MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values );
		Toast.makeText( getApplicationContext(), getString( R.string.message_created ) + " '" + name + "'", Toast.LENGTH_SHORT).show();
		return ContentUris.parseId(uri);
	}
	
	/**
	 * Fills the notifier with the current playlist's name and "+n" in the highlight color.
	 * Resetting before starting makes the animation play from its beginning even if it is already
	 * running.
	 */
	private void notifyPlaylistChanged( int nTracks ) {
		TextView _playlist = (TextView) playlistContentChangedNotifierView.findViewById( R.id.playlist_content_changed_name );
		TextView _trackNr = (TextView) playlistContentChangedNotifierView.findViewById( R.id.playlist_content_changed_ntracks );
		if( _playlist != null && _trackNr != null) {
			_playlist.setText( getPlaylistNameFromID( currentPlaylistID ) );
			_trackNr.setText( "+" + nTracks );
			_playlist.setTextColor( themeColorHighlight );
			_trackNr.setTextColor( themeColorHighlight );
		}
		playlistChangedAnimation.reset();
		playlistContentChangedNotifierView.startAnimation( playlistChangedAnimation );
	}
	
	public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key ) {
		// Only the button tint is applied again here, using the new base color.
		if( key.equals( "themeColor" ) ) {
			themeColor = sharedPreferences.getInt( "themeColor", 0xFFFF0012 );
			setControlColors( false );
		}
		else if( key.equals( "doPartyFade" ) ) {
			// Service settings are forwarded only while bound; a change made while unbound is not
			// sent by this method.
			if (mpInterface != null) {
				try { mpInterface.setPartyFadeMode( sharedPreferences.getBoolean( "doPartyFade", false ) ); }
				catch (RemoteException e) {Log.e( getString( R.string.app_name ), e.toString() ); }
			}
		}
		else if( key.equals( "doStoreQueue" ) ) {
			if (mpInterface != null) {
				try { mpInterface.setDoStoreQueue( sharedPreferences.getBoolean( "doStoreQueue", true ) ); }
				catch (RemoteException e) {Log.e( getString( R.string.app_name ), e.toString() ); }
			}
		}
		else if( key.equals( "useScrobble" ) ) {
			if (mpInterface != null) {
				try { mpInterface.setDoScrobble( sharedPreferences.getBoolean( "useScrobble", false ) ); }
				catch (RemoteException e) {Log.e( getString( R.string.app_name ), e.toString() ); }
			}
		}
		else if( key.equals( "doRestrictContentFolder" ) || key.equals( "musicFolder" ) ) {
			// Both values are read again whichever key changed, and the list is refilled only when
			// at least one of them differs from the stored value.
			String newFolder = sharedPreferences.getString( "musicFolder", "" );
			boolean newSetting = sharedPreferences.getBoolean( "doRestrictContentFolder", false );
			if( newFolder.compareTo( musicFolder ) != 0 || newSetting != doRestrictFolder ) {
				doRestrictFolder = newSetting;
				musicFolder = newFolder;
				fillList( typeID, extraContentString, extraContentID);
			}
		}
	}
	
	// set gui colors ////////////////////////////////////////////////////////////////////
	private void setControlColors( boolean fromFile ) {
		if( fromFile ) {
			settings = getApplication().getSharedPreferences( getString( R.string.settings_file ),
					Context.MODE_PRIVATE );
			colorsettings = getApplication().getSharedPreferences( getString( R.string.colorsettings_file ),
					Context.MODE_PRIVATE );
			setThemeColor( colorsettings.getInt( "themeColor", 0xFFFF0012 ) );
		}
		control_button.setColorFilter( themeColor, PorterDuff.Mode.MULTIPLY );
		abc_button.setColorFilter( themeColor, PorterDuff.Mode.MULTIPLY );
		pl_button.setColorFilter( themeColor, PorterDuff.Mode.MULTIPLY );
		pl_button.requestLayout();
		abc_button.requestLayout();
		control_button.requestLayout();
	}
	
	private void setThemeColor( int newColor ) {
		themeColor = newColor;
		buildThemeColors();
	}
	
	/**
	 * Scales each RGB channel by amount and forces full alpha; red 200 with 0.7 gives 140. With
	 * 1.0 the RGB is kept unchanged but made opaque.
	 */
	private int darken( int c, float amount ) {
		return Color.argb( 255, (int) ( Color.red( c ) * amount ),
				(int) ( Color.green( c ) * amount ), (int) ( Color.blue( c ) * amount ) );
	}
	
	/**
	 * Channels stay in place and each moves toward its maximum by amount. Blue 0x40 is 64, its gap
	 * is 191, and 64 + 191 * 0.3 truncates to 121. The final masks drop any low bits that
	 * truncation leaves in the red and green terms. The result has no alpha, so callers add it.
	 */
	private int lighten( int c, float amount ) {
		int r = c & 0xff0000;
		int g = c & 0xff00;
		int b = c & 0xff;
		int dr = 0xff0000-r;
		int dg = 0xff00-g;
		int db = 0xff-b;
		r += dr * amount;
		g += dg * amount;
		b += db * amount;
		return (r & 0xff0000) + (g & 0xff00) + (b & 0xff);
	}
	
	private void buildThemeColors() {
		themeButtonTint = darken( themeColor, 0.7f );
		themeColorDark = darken( themeColor, 0.4f );
		// lighten returns no alpha, so 0xFF000000 is added to make the highlight opaque.
		themeColorHighlight = 0xFF000000 + lighten( themeColor, 0.3f );
		themeColorOpaque = darken( themeColor, 1.0f );
		// The light color is the same as the opaque base.
		themeColorLight = themeColorOpaque;
	}
	
	@Override
	public void onWindowFocusChanged( boolean hasFocus ) {
		super.onWindowFocusChanged(hasFocus);
		// Only shows the indicator; nothing in this method hides it when no scan is running.
		if( isMediaScannerScanning( this ) ) {
			progressIndicator.setVisibility( View.VISIBLE );
			softBlinkAnimation.start();
		}
	}
	
	public void onMediaScannerConnected() {}
	
	/**
	 * pos must be a valid index into m_listItems. The fields are copied from the track at uri,
	 * and the cursor is closed only when that row exists.
	 */
	public void refreshTrack( Uri uri, int pos ) {
		songItem item = m_listItems.get( pos );
		final String[] audio_projection = new String[] {
			MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Media.ARTIST,
			MediaStore.Audio.Media._ID,
			MediaStore.Audio.Media.DURATION,
			MediaStore.Audio.Media.DATA,
			MediaStore.Audio.Media.IS_MUSIC
		};
		// Rows that are not music give an empty cursor, and the item is then left unchanged.
		final String tracksWhere = MediaStore.Audio.Media.IS_MUSIC + " > 0";
		final Cursor cursor = getContentResolver().query( uri, audio_projection, tracksWhere, null, "UPPER(" + MediaStore.Audio.Media.TITLE + ") ASC");
		if (cursor != null && cursor.moveToFirst()) {
			final int nameColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
			final int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
			final int durColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
			final int idColumn = cursor.getColumnIndex( MediaStore.Audio.Media._ID );
			// A null title or artist becomes the "unknown" label; any other value is trimmed.
			item.Track = cursor.getString( nameColumn );
			if( item.Track == null )
				item.Track = getString( R.string.denominator_unknown );
			else
				item.Track = item.Track.trim();
			item.Artist = cursor.getString( artistColumn );
			if( item.Artist == null )
				item.Artist = getString( R.string.denominator_unknown );
			else
				item.Artist = item.Artist.trim();
			item.resID = cursor.getLong(idColumn);
			item.duration = cursor.getLong(durColumn);
			// Tells the list to redraw the row that was updated in place.
			track_adapter.notifyDataSetChanged();
			cursor.close();
		}
	}
	
	/**
	 * Only a scan started after a tag edit has editedTrackPos at zero or more. It is reset to -1 after
	 * one message so later scans do not repeat the refresh. The handler carries the work off the
	 * scanner callback.
	 */
	public void onScanCompleted( String path, Uri uri ) {
		if( editedTrackPos >= 0 ) {
			Message msg = new Message();
			msg.what = HANDLE_MESSAGE_UPDATE_TRACK;
			// The position travels in arg1, so the handler can call refreshTrack for that row.
			msg.arg1 = editedTrackPos;
			handler.sendMessage(msg);
			editedTrackPos = -1;
		}
	}
	
	/**
	 * Ids that are negative or that match the playing song are left out of the IN list; with 9
	 * playing, {5, -1, 9} gives "_id IN (5)". The result holds only the outcome of the last file
	 * delete tried, and it is false if no file was tried.
	 */
	private boolean deleteTracks( long[] ids ) {
		boolean success = false;
		String whereString = "_id IN (";
		long currPlayId = -1;
		if( mpInterface != null ) {
			try {
				currPlayId = mpInterface.getCurrentlyPlayingSongID();
			} catch( RemoteException e ) {}
		}
		boolean first = true;
		for( int i = 0; i < ids.length; i++ ) {
			if( currPlayId != ids[i] && ids[i] >= 0 ) {
				if( !first )
					whereString += ",";
				whereString += ids[i];
				first = false;
			}
		}
		whereString += ")";
		ContentResolver cr = getApplicationContext().getContentResolver();
		File f = null;
		final String[] projection = new String[] {
			MediaStore.Audio.Media.DATA
		};
		// File paths are read before the rows are deleted, because the rows hold the paths.
		final Cursor managedCursor = cr.query( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, whereString, null, null );
		if( managedCursor != null ) {
			if( managedCursor.moveToFirst() ) {
				final int colIdx = managedCursor.getColumnIndex(MediaStore.Audio.Media.DATA);
				do {
					String fileName = managedCursor.getString( colIdx );
					f = new File( fileName );
					// Files that are missing or read-only are skipped but still lose their
					// MediaStore row below.
					if( f.exists() ) {
						if( f.canWrite() ) {
							try {
								success = f.delete();
							} catch( SecurityException e ) {}
						}
					}
				} while( managedCursor.moveToNext() );
			}
			managedCursor.close();
		}
		if( mpInterface != null ) {
			try {
				// The service is given the full ids array, including ids that were left out of the
				// IN list.
				mpInterface.removeTracksFromQueue( ids );
			} catch( RemoteException e ) {}
		}
		int deletedCount = cr.delete( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, whereString, null );
		Toast.makeText( this, deletedCount + " " + getString( R.string.message_tracks_deleted ), Toast.LENGTH_LONG ).show();
		// Observers of the whole media authority are notified so open lists can refresh.
		cr.notifyChange( Uri.parse( "content://media" ), null );
		return success;
	}
	
	/**
	 * Gathers every track with this album id and passes them to deleteTracks; returns true when
	 * the album has no tracks.
	 */
	private boolean deleteAlbum( long id ) {
		boolean success = true;
		final Uri tracks = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		final String[] mediaProjection = {
				MediaStore.Audio.Media._ID
		};
		final Cursor managedCursor = managedQuery( tracks, mediaProjection, MediaStore.Audio.Media.ALBUM_ID + " = " + id, null, null);
		if (managedCursor != null && managedCursor.moveToFirst() ) {
			long[] ids = new long[ managedCursor.getCount() ];
			int index = 0;
			final int colIdx = managedCursor.getColumnIndex( MediaStore.Audio.Media._ID );
			do {
				ids[ index ] = managedCursor.getLong( colIdx );
				index++;
			} while( managedCursor.moveToNext() );
			success = deleteTracks( ids );
		}
		return success;
	}
	
	/**
	 * Works like deleteAlbum but matches tracks on artist id.
	 */
	private boolean deleteArtist( long id ) {
		boolean success = true;
		final Uri tracks = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		final String[] mediaProjection = {
				MediaStore.Audio.Media._ID
		};
		final Cursor managedCursor = managedQuery(tracks, mediaProjection, MediaStore.Audio.Media.ARTIST_ID + " = " + id, null, null);
		if (managedCursor != null && managedCursor.moveToFirst() ) {
			long[] ids = new long[ managedCursor.getCount()	];
			int index = 0;
			final int colIdx = managedCursor.getColumnIndex(MediaStore.Audio.Media._ID);
			do {
				ids[ index ] = managedCursor.getLong( colIdx );
				index++;
			} while( managedCursor.moveToNext() );
			success = deleteTracks( ids );
		}
		return success;
	}
	
	/**
	 * Reads track ids from the genre's members URI, not by filtering the media table.
	 */
	private boolean deleteGenre( long id ) {
		boolean success = true;
		Uri tracks = Uri.parse( "content://media/external/audio/genres/" + id + "/members" );
		final String[] mediaProjection = {
				MediaStore.Audio.Media._ID
		};
		final Cursor managedCursor = managedQuery(tracks, mediaProjection, null, null, null);
		if (managedCursor != null && managedCursor.moveToFirst() ) {
			long[] ids = new long[ managedCursor.getCount()	];
			int index = 0;
			final int colIdx = managedCursor.getColumnIndex(MediaStore.Audio.Media._ID);
			do {
				ids[ index ] = managedCursor.getLong( colIdx );
				index++;
			} while( managedCursor.moveToNext() );
			success = deleteTracks( ids );
		}
		return success;
	}
	
	/**
	 * Goes through m_listItems from position 0, loads scaled art into each item whose resID is not
	 * -3, and posts LIST_ART_READY with that position. It checks the list for null and reads its
	 * size again on every step, so a list that is cleared or resized while this runs ends the
	 * loop.
	 */
	private class albumArtGenius implements Runnable {
		public void run() {
			if( m_listItems != null ) {
				// 60 density-independent pixels become physical pixels; density 2.0 gives 120.
				int coverwidth = (int) ( 60.0f * getResources().getDisplayMetrics().density );
				int coverheight = coverwidth;
				songItem item = null;
				boolean done = m_listItems == null;
				int pos = 0;
				do {
					if( done )
						return;
					if( m_listItems != null && pos < m_listItems.size() ) {
						item = m_listItems.get( pos );
					} else {
						done = true;
					}
					if( !done && item.resID != -3 ) {
						item.CoverArt = getScaledArtwork( item.albumID, coverwidth, coverheight, 6 );
						Message msg = new Message();
						msg.what = HANDLE_MESSAGE_LIST_ART_READY;
						msg.arg1 = pos;
						handler.sendMessage(msg);
					}
					pos++;
					if( m_listItems == null )
						done = true;
				} while( !done && pos < m_listItems.size() );
			}
		}
	}
}
