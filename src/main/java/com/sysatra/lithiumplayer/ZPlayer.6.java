/*
 * Builds the rows of a media library list: tracks or playlists are read from the MediaStore into
 * one shared list, m_listItems, and a heading row is slotted in before each new letter once a
 * track list reaches 60 rows. refreshListContent switches the list between albums, artists,
 * tracks, genres and playlists by refilling that list and attaching the matching adapter, with
 * typeID recording which view is on screen. In the minor view it instead hands a result code back
 * to the caller and finishes. loadPreferences must run before a track query because it sets the
 * folder restriction that updateListTracks puts into its SQL selection. Other members redraw the
 * custom title bar, decode album art scaled to a size, and save or restore the current playlist
 * and view type.
 */
package com.sysatra.lithiumplayer;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.LayoutAnimationController;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class ZPlayer extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener, MediaScannerConnection.MediaScannerConnectionClient
{
	private ListView myView = null;
	private LayoutAnimationController fadeInLayoutAnimation = null;
	
	/**
	 * Backing list for every adapter below, so clearing and refilling it changes whichever adapter
	 * is attached to myView.
	 */
	private ArrayList<songItem> m_listItems = null;
	private ArrayAdapter<songItem> listArrayAdapter = null;
	private trackArrayAdapter track_adapter = null;
	private albumArrayAdapter album_adapter = null;
	private genreArrayAdapter genre_adapter = null;
	private artistArrayAdapter artist_adapter = null;
	private playlistArrayAdapter playlist_adapter = null;
	
	private ImageButton currentlyPlayingButton = null;
	private TextView titlebar_text = null;
	
	private Context myContext = null;
	private FPSInterface mpInterface = null;
	
	private SharedPreferences settings = null;
	private SharedPreferences colorsettings = null;

	private boolean doShowSeparators = false;
	private boolean sortByTrackNr = false;
	
	/**
	 * When true the activity was opened to pick a view: refreshListContent sets a result and
	 * finishes instead of refilling the list.
	 */
	private boolean isMinorView = false;

	private boolean isConnectedToMediaService = false;
	private boolean calledFromBackground = false;
	private boolean hasCurrentlyPlayingButton = false;
	
	private boolean doRestrictFolder = false; // true: only scan files within specified folder path
	private boolean doRestrictFolderInternal = false;
	private boolean hasPlaylistFromActivityResult = false;

	private String currentPlaylistName;
        
	/**
	 * Code of the view on screen: 1 all tracks, 2 artists, 3 albums, 4 genres, 5 playlists, and -1
	 * before any is set.
	 */
	private int typeID = -1;
	private songItem newItem = null;
	private String titleBarString;
	private long currentPlaylistID;
	/**
	 * Extras sent back in the minor view; the current playlist ID is put into it before setResult
	 * and finish.
	 */
	private Intent resultData = null;

	/**
	 * Characters that send a title's first letter to the shared "0..9" heading instead of a
	 * heading of its own.
	 */
	private String myDigits;
	private String musicFolder; // if doRestrictFolder is true, only files within this path will be scanned (mount point independent)
	
	/**
	 * Playlist header view; setCurrentPlaylist writes the name into it, and saves the ID only
	 * while this view is set.
	 */
	private View pl = null;

	/**
	 * Refills m_listItems with music rows filtered by column = id and, when extraId is not
	 * negative, by extraColumn = extraId as well. Each row's playlistPos counts only real tracks,
	 * so once heading rows go in it differs from the row's index in the list.
	 */
	private void updateListTracks (int id, String column, int extraId, String extraColumn)
	{
		int pos = 0;

		String selection = null;
                
		String defaultSortOrder;

		m_listItems.clear ();

		char head, oldHead = '0';

		boolean hasDigitSeparator = false;
		boolean hasSymbolSeparator = false;
		boolean hasFirstSeparator = false;

                // Titles are sorted with UPPER so that lowercase and uppercase titles land under
                // the same heading; sorting by track number first keeps album order.
                if (sortByTrackNr)
                        defaultSortOrder = MediaStore.Audio.Media.TRACK + " ASC, UPPER(" + MediaStore.MediaColumns.TITLE + ") ASC";
                else
                        defaultSortOrder = "UPPER(" + MediaStore.MediaColumns.TITLE + ") ASC";

		final String [] mediaProjection = 
		{
			MediaStore.MediaColumns.TITLE, 
			MediaStore.MediaColumns.DATA, 
			MediaStore.Audio.Media.ARTIST,
			MediaStore.Audio.Media.ALBUM,
			MediaStore.Audio.Media.ALBUM_ID,
			MediaStore.Audio.Media.ARTIST_ID,
			MediaStore.MediaColumns._ID,
			MediaStore.Audio.Media.DURATION,
			MediaStore.Audio.Media.TRACK,
			MediaStore.Audio.Media.IS_MUSIC
		};

		// With id below zero the selection stays null, so the query runs with no filter at all,
		// the folder restriction included.
		if (doRestrictFolder)
		{
			String extFolder = musicFolder;
			
			// quotes are doubled to keep them inside the SQL string literal
			if (extFolder.contains ("'"))
			{
				extFolder = extFolder.replace ("'", "''");
			}
			
			// LIKE with % on both sides matches the folder anywhere in the path; for example
			// "/Music/" matches "/storage/emulated/0/Music/a.mp3" on any mount point.
			if (id >= 0 && extraId >= 0)
				selection = "" + column + " = " + id + " AND " + extraColumn + " = " + extraId + " AND " + MediaStore.Audio.Media.IS_MUSIC + " > 0 AND " + MediaStore.MediaColumns.DATA + " LIKE " + "'%" + extFolder + "%'";
			
			if (id >= 0 && extraId < 0)
				selection = "" + column + " = " + id + " AND " + MediaStore.Audio.Media.IS_MUSIC + " > 0 AND " + MediaStore.MediaColumns.DATA + " LIKE " + "'%" + extFolder + "%'";
		}
		else
		{
			if (id >= 0 && extraId >= 0)
				selection = "" + column + " = " + id + " AND " + extraColumn + " = " + extraId + " AND " + MediaStore.Audio.Media.IS_MUSIC + " > 0";
			
			if (id >= 0 && extraId < 0)
				selection = "" + column + " = " + id + " AND " + MediaStore.Audio.Media.IS_MUSIC + " > 0";
		}

		Cursor mediaCursor;

		// managedQuery leaves the cursor's lifecycle to the Activity, which is why it is never
		// closed here.
		mediaCursor = this.managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaProjection, 
				selection, null, defaultSortOrder);

		// An early return leaves m_listItems empty, because it was cleared above, and leaves
		// doShowSeparators as it was before the call.
		if (mediaCursor == null)
		{
			return;
		}

		if (mediaCursor.getCount () <= 0)
		{
			return;
		}

		// Headings only pay off in long lists: 59 tracks get none, 60 or more get them.
		if (mediaCursor.getCount () >= 60)
			doShowSeparators = true;
		else
			doShowSeparators = false;

		if (mediaCursor.moveToFirst())
		{
			// Column indexes are looked up once, before the loop, because they are the same for
			// every row.
			int idColumn = mediaCursor.getColumnIndex(MediaStore.MediaColumns._ID);
			int nameColumn = mediaCursor.getColumnIndex(MediaStore.MediaColumns.TITLE);
			int artistColumn = mediaCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
			int fileColumn = mediaCursor.getColumnIndex(MediaStore.MediaColumns.DATA);
			int durColumn = mediaCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);

			do
			{
				songItem item = new songItem ();

				item.Artist = mediaCursor.getString (artistColumn);
				// A null artist or title is replaced with the localized "unknown" label, so later
				// code can call length and charAt on them.
				if (item.Artist == null)
					item.Artist = getString (R.string.denominator_unknown);
				else
					item.Artist.trim ();
				item.Track = mediaCursor.getString (nameColumn);
				if (item.Track == null)
					item.Track = getString (R.string.denominator_unknown);
				else
					item.Track.trim ();

				item.resID = mediaCursor.getLong (idColumn);
				item.Path = mediaCursor.getString (fileColumn);
				item.duration = mediaCursor.getLong (durColumn);
				item.playlistPos = pos;

				// head holds the uppercase first character of the title and is the key that
				// getABCpos searches on; an empty title gets the unknown label instead.
				if (item.Track.length () > 0)
					item.head = item.Track.toUpperCase ().charAt (0);
				else
					item.Track = getResources().getString(R.string.denominator_unknown);

				if (doShowSeparators && item.Track != null)
				{
					// A heading is considered only when the first character changes, or before the
					// very first heading; oldHead moves only when a heading is actually added.
					if (item.head != oldHead || !hasFirstSeparator)
					{
						head = item.Track.toUpperCase ().charAt (0);

						String label = "" + head;

						// letters and symbols get their own separators, all digits share one "0..9" separator
						if ((!myDigits.contains ("" + head) && head >= 'A') || hasDigitSeparator)
						{
							// Characters sorting after 'Z', such as accented letters, share one
							// "*" heading, which is added once only.
							if (head > 'Z' && !hasSymbolSeparator)
							{
								label = "*";
								hasSymbolSeparator = true;
								songItem ABCitem = new songItem ();
								ABCitem.Track = label;
								ABCitem.head = item.head;
								oldHead = head;
								// resID -2 marks a heading row, which has no media ID. It gets the
								// same head as the track it comes before, so a search on that
								// letter lands on the heading.
								ABCitem.resID = -2;
								m_listItems.add (ABCitem);
								hasFirstSeparator = true;
							}
							else if (!myDigits.contains ("" + head) && head <= 'Z')
							{
								songItem ABCitem = new songItem ();
								ABCitem.Track = label;
								ABCitem.head = item.head;
								oldHead = head;
								ABCitem.resID = -2;
								m_listItems.add (ABCitem);
								hasFirstSeparator = true;
							}
						}
						else
						{
							label = "0..9";
							hasDigitSeparator = true;
							songItem ABCitem = new songItem ();
							ABCitem.Track = label;
							ABCitem.head = item.head;
							oldHead = head;

							ABCitem.resID = -2;

							m_listItems.add (ABCitem);
							hasFirstSeparator = true;
						}
					}
				}
				
				m_listItems.add (item);

				pos += 1;
			}
			while (mediaCursor.moveToNext ());
		}
	}

	/**
	 * Refills m_listItems with every playlist in external storage, sorted by name without regard
	 * to case; the type argument is not read. resID and playlistID both hold the playlist's row
	 * ID.
	 */
	private void updateListPlaylists (int type)
	{
		int pos = 0;

		final String [] playlistProjection = 
		{ 
			MediaStore.Audio.Playlists.NAME,
			MediaStore.MediaColumns._ID 
		};

		String defaultSortOrder = "UPPER(" + MediaStore.Audio.Playlists.NAME + ") ASC";

		m_listItems.clear ();

		Cursor plCursor = this.managedQuery (MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistProjection, null, null, defaultSortOrder);

		if (plCursor == null)
		{
			return;
		}

		if (plCursor.moveToFirst())
		{
			int nameColumn = plCursor.getColumnIndex(MediaStore.Audio.Playlists.NAME);
			int idColumn = plCursor.getColumnIndex(MediaStore.MediaColumns._ID);

			do
			{
				songItem item = new songItem ();

				item.Playlist = plCursor.getString (nameColumn);
				item.resID = plCursor.getLong (idColumn);
				item.playlistID = (int)item.resID;
				item.playlistPos = pos;
				
				m_listItems.add (item);

				pos += 1;
			}
			while (plCursor.moveToNext ());
		}
	}

	/**
	 * Returns the index of the first row whose head is at or after ident, ignoring case, or -1 if
	 * none is. For example, with heads A, A, B, D and ident 'C' it returns 3, the first D row. '*'
	 * jumps straight to the last row, since the symbol group sorts last.
	 */
	private int getABCpos (char ident)
	{
		String thisIdent, head;

		songItem item;

		thisIdent = "" + ident;
				
		if (ident != '*')
		{
			for (int i=0; i < m_listItems.size (); i++)
			{
				item = m_listItems.get (i);
				head = "" + item.head;

				if (head.compareToIgnoreCase (thisIdent) >= 0)
				{
					return i;
				}
			}

			return -1;
		}
		else			
		{
			return m_listItems.size () - 1;
		}
	}

	/**
	 * Shows the title bar layout that has the now-playing button whenever the media service
	 * reports at least one queued track. The plain layout is used otherwise, or when the service
	 * is not connected or the call fails; the minor view uses its "back" variants.
	 */
	private void refreshTitleBar ()
	{
		boolean isPlaying = false;
		
		if (isConnectedToMediaService && mpInterface != null)
		{
			try 
			{
				if (mpInterface.getNumberEnqeuedTracks () > 0)
					isPlaying = true;
				else
					isPlaying = false;
			} 
			catch (RemoteException e) 
			{
				// A RemoteException is only logged, so isPlaying stays false and the plain title
				// bar is shown.
				Log.e (getString (R.string.app_name), String.valueOf (e.getMessage ()));
			}
		}
		
		if (isPlaying)
		{
			// The button is wired only once; hasCurrentlyPlayingButton stops a second inflate and
			// listener on later refreshes.
			if (!hasCurrentlyPlayingButton)
			{
				if (isMinorView)
					getWindow ().setFeatureInt (Window.FEATURE_CUSTOM_TITLE, R.layout.lister_titlebar_back_playing);
				else
					getWindow ().setFeatureInt (Window.FEATURE_CUSTOM_TITLE, R.layout.lister_titlebar_playing);

				currentlyPlayingButton = (ImageButton)getWindow ().findViewById (R.id.ButtonCurrentlyPlaying);
				if (currentlyPlayingButton != null)
				{
					hasCurrentlyPlayingButton =true;
					currentlyPlayingButton.setOnClickListener (new android.view.View.OnClickListener ()
					{
						@Override
						public void onClick (View v)
						{
							startMediaPlayer (-1);
						}
					});
				}
			}
		}
		else
		{
			if (isMinorView)
				getWindow ().setFeatureInt (Window.FEATURE_CUSTOM_TITLE, R.layout.lister_titlebar_back);
			else
				getWindow ().setFeatureInt (Window.FEATURE_CUSTOM_TITLE, R.layout.lister_titlebar);
			
			currentlyPlayingButton = null;
		}
	
		// The title TextView is looked up again each time because setFeatureInt replaces the title
		// layout, which drops the old view.
		titlebar_text = (TextView) findViewById (R.id.title_text);

		if (titlebar_text != null)
			titlebar_text.setText (titleBarString);
	}

	/**
	 * Acts on a view name: "albums", "alltracks", "artists", "genres" or "playlists". A null name
	 * does nothing, and any other name changes no list.
	 */
	private void refreshListContent (String name)
	{
		if (name != null)
		{
			if (isMinorView)
			{
				resultData.putExtra ("currentPlaylistID", currentPlaylistID);

				// Result codes sent back per view: artists 19, all tracks 20, albums 21, genres
				// 22, playlists 23. The caller tells the choice apart by these numbers.
				if (name.equals ("albums"))
					setResult (21, resultData);
				if (name.equals ("alltracks"))
					setResult (20, resultData);
				if (name.equals ("artists"))
					setResult (19, resultData);
				if (name.equals ("genres"))
					setResult (22, resultData);
				if (name.equals ("playlists"))
					setResult (23, resultData);
	
				finish ();
			}
			else
			{
				if (!isMinorView)
				{
					if (myView != null && fadeInLayoutAnimation != null)
					{
						myView.setLayoutAnimation (fadeInLayoutAnimation);
						myView.scheduleLayoutAnimation ();
					}
				}

				// Album covers are freed only when leaving the album view (typeID 3) for another
				// one.
				if (typeID == 3 && !name.equals ("albums"))
					purgeAlbumCovers (); // free memory held by album covers

				if (name.equals ("albums"))
				{		
					// Asking for the view already on screen reloads nothing; the typeID check
					// skips fillList and the adapter swap.
					if (typeID != 3)
					{
						if (m_listItems != null)
						{
							m_listItems.clear ();
							fillList (3, null, -1);
	
							// Adapters are created lazily and then reused. Each one wraps the same
							// m_listItems, so refilling that list is enough on later switches.
							if (album_adapter == null)
								album_adapter = new albumArrayAdapter (myContext, R.layout.album_item, m_listItems);
							
							if (myView != null)
								myView.setAdapter (album_adapter);
							
							typeID = 3;
	
							refreshTitleBar ();
	
							if (!isMinorView && fadeInLayoutAnimation != null)
								fadeInLayoutAnimation.start ();
						}
					}
				}
				else
				if (name.equals ("artists"))
				{
					if (typeID != 2)
					{
						if (m_listItems != null)
						{
							m_listItems.clear ();
							fillList (2, null, -1);
	
							if (artist_adapter == null)
								artist_adapter = new artistArrayAdapter (myContext, R.layout.artist_item, m_listItems);
							
							if (myView != null)
								myView.setAdapter (artist_adapter);
							
							typeID = 2;
	
							refreshTitleBar ();
	
							if (!isMinorView && fadeInLayoutAnimation != null)
								fadeInLayoutAnimation.start ();
						}
					}
				}
				else
				if (name.equals ("alltracks"))
				{
					if (typeID != 1)
					{
						if (m_listItems != null)
						{
							m_listItems.clear ();
							fillList (1, null, -1);
	
							if (track_adapter == null)
								track_adapter = new trackArrayAdapter (myContext, R.layout.song_item, m_listItems);
	
							if (myView != null)
								myView.setAdapter (track_adapter);
							
							typeID = 1;
	
							refreshTitleBar ();
	
							if (!isMinorView && fadeInLayoutAnimation != null)
								fadeInLayoutAnimation.start ();
						}
					}
				}
				else
				if (name.equals ("genres"))
				{
					if (typeID != 4)
					{
						if (m_listItems != null)
						{
							m_listItems.clear ();
							fillList (4, null, -1);
	
							if (genre_adapter == null)
								genre_adapter = new genreArrayAdapter (myContext, R.layout.genre_item, m_listItems);
	
							if (myView != null)
								myView.setAdapter (genre_adapter);
							
							typeID = 4;
	
							refreshTitleBar ();
	
							if (!isMinorView && fadeInLayoutAnimation != null)
								fadeInLayoutAnimation.start ();
						}
					}
				}
				else
				if (name.equals ("playlists"))
				{	
					if (typeID != 5)
					{
						if (m_listItems != null)
						{
							m_listItems.clear ();
							fillList (5, null, -1);
	
							if (playlist_adapter == null)
								playlist_adapter = new playlistArrayAdapter (myContext, R.layout.playlist_view_item, m_listItems);
	
							if (myView != null)
								myView.setAdapter (playlist_adapter);
	
							typeID = 5;
	
							refreshTitleBar ();
	
							// Unlike the other views, the playlist view skips the fade-in when the
							// activity was opened from the background.
							if (!isMinorView && !calledFromBackground && fadeInLayoutAnimation != null)
								fadeInLayoutAnimation.start ();
						}
					}
				}

				// listArrayAdapter is set to whatever adapter is attached, so it follows the view
				// that is on screen.
				if (myView != null)
					listArrayAdapter = (ArrayAdapter) myView.getAdapter ();
			}
		}
	}
	
	/**
	 * Returns a bitmap of exactly maxWidth by maxHeight, taken from the album's art, or from the
	 * nucleus drawable when albumID is negative or the album has no art. Returns null if memory
	 * runs out while decoding album art. The resolution argument is not read.
	 */
	private Bitmap getScaledArtwork (long albumID, int maxWidth, int maxHeight, int resolution)
	{
		int inSampleSize = 1;
		Bitmap scaledArtworkBitmap = null;
				
		if (albumID < 0)
		{
			// The first pass sets inJustDecodeBounds, so only the width and height are read and no
			// pixels are allocated.
			Globals.bitmapOptions.inJustDecodeBounds = true;
	
			BitmapFactory.decodeResource (getResources (), R.drawable.nucleus, Globals.bitmapOptions);
	
			// Worked example: a 1000x1000 image with a 200x200 maximum starts at w=500. That goes
			// to 250 with sample 2, then 125 with sample 4, and the loop stops. The decode then
			// gives 250x250, which is scaled down to 200x200. Halving stops as soon as either side
			// is no longer above its maximum.
			int w = Globals.bitmapOptions.outWidth >> 1;
			int h = Globals.bitmapOptions.outHeight >> 1;
	
			while (w > maxWidth && h > maxHeight)
			{
				w >>= 1;
				h >>= 1;
				inSampleSize <<= 1;
			}
	
			Globals.bitmapOptions.inSampleSize = inSampleSize;
			Globals.bitmapOptions.inJustDecodeBounds = false;
	
			scaledArtworkBitmap = BitmapFactory.decodeResource (getResources (), R.drawable.nucleus, Globals.bitmapOptions);
	
			if (scaledArtworkBitmap != null)
			{
				// After the real decode, outWidth and outHeight hold the sampled size. The final
				// scale stretches to the exact target, so the aspect ratio is not kept.
				if (Globals.bitmapOptions.outWidth != maxWidth || Globals.bitmapOptions.outHeight != maxHeight)
				{
					Bitmap resizedBitmap = Bitmap.createScaledBitmap (scaledArtworkBitmap, maxWidth, maxHeight, true);
	
					// createScaledBitmap can return the same object when no scaling is needed, and
					// recycling it then would destroy the result.
					if (resizedBitmap != scaledArtworkBitmap)
						scaledArtworkBitmap.recycle ();
	
					scaledArtworkBitmap = resizedBitmap;
				}
			}
		}
		else
		{
			ParcelFileDescriptor input = null;

			try
			{
				// Globals.bitmapOptions is shared, static state: the RGB_565 and dither settings
				// made here stay in force for every later decode that uses it.
				if (Globals.bitmapOptions != null)
				{
					Globals.bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
					Globals.bitmapOptions.inDither = false;
				}

				Uri sArtworkUri = Uri.parse ("content://media/external/audio/albumart");
				Uri albumArtUri = ContentUris.withAppendedId (sArtworkUri, albumID);
				ContentResolver res = getApplicationContext ().getContentResolver ();

				try
				{
					// A missing art entry makes openFileDescriptor throw FileNotFoundException.
					// That happens before any sampling, so the fallback below starts again with
					// inSampleSize 1.
					input = res.openFileDescriptor (albumArtUri, "r");

					Globals.bitmapOptions.inJustDecodeBounds = true;

					BitmapFactory.decodeFileDescriptor (input.getFileDescriptor (), null, Globals.bitmapOptions);

					int w = Globals.bitmapOptions.outWidth >> 1;
					int h = Globals.bitmapOptions.outHeight >> 1;

					while (w > maxWidth && h > maxHeight)
					{
						w >>= 1;
						h >>= 1;
						inSampleSize <<= 1;
					}

					Globals.bitmapOptions.inSampleSize = inSampleSize;
					Globals.bitmapOptions.inJustDecodeBounds = false;

					scaledArtworkBitmap = BitmapFactory.decodeFileDescriptor (input.getFileDescriptor (), null, Globals.bitmapOptions);

					if (scaledArtworkBitmap != null)
					{
						if (Globals.bitmapOptions.outWidth != maxWidth || Globals.bitmapOptions.outHeight != maxHeight)
						{
							Bitmap resizedBitmap = Bitmap.createScaledBitmap (scaledArtworkBitmap, maxWidth, maxHeight, true);

							if (resizedBitmap != scaledArtworkBitmap)
								scaledArtworkBitmap.recycle ();

							scaledArtworkBitmap = resizedBitmap;
						}
					}
				}
				catch (FileNotFoundException e)
				{
					// no album art available, fall back to the default image
					Globals.bitmapOptions.inJustDecodeBounds = true;
	
					BitmapFactory.decodeResource (getResources (), R.drawable.nucleus, Globals.bitmapOptions);
	
					int w = Globals.bitmapOptions.outWidth >> 1;
					int h = Globals.bitmapOptions.outHeight >> 1;
	
					while (w > maxWidth && h > maxHeight)
					{
						w >>= 1;
						h >>= 1;
						inSampleSize <<= 1;
					}
	
					Globals.bitmapOptions.inSampleSize = inSampleSize;
					Globals.bitmapOptions.inJustDecodeBounds = false;
	
					scaledArtworkBitmap = BitmapFactory.decodeResource (getResources (), R.drawable.nucleus, Globals.bitmapOptions);
	
					if (scaledArtworkBitmap != null)
					{
						if (Globals.bitmapOptions.outWidth != maxWidth || Globals.bitmapOptions.outHeight != maxHeight)
						{
							Bitmap resizedBitmap = Bitmap.createScaledBitmap (scaledArtworkBitmap, maxWidth, maxHeight, true);
	
							if (resizedBitmap != scaledArtworkBitmap)
								scaledArtworkBitmap.recycle ();
	
							scaledArtworkBitmap = resizedBitmap;
						}
					}
				}
				finally
				{
					// The descriptor is closed on both the success path and the fallback path, and
					// a failure to close is ignored.
					if (input != null)
					{
						try
						{
							input.close ();
						}
						catch (IOException e1)
						{
							// ignored
						}
					}
				}
			}
			catch (OutOfMemoryError oome) // no memory for bitmap
			{
				return null;
			}
		}

		return scaledArtworkBitmap;
	}

	/**
	 * Saves the current view code under "typeID" so that loadTypeID can restore it on the next
	 * launch.
	 */
	private void storePreferences ()
	{
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			editor.putInt ("typeID", typeID);

			editor.commit ();
		}
	}

	/**
	 * Negative IDs are ignored, including the -2 that loadPreferences passes when no playlist was
	 * saved. A playlist with no name shows the unknown label.
	 */
	private void setCurrentPlaylist (long ID)
	{
		if (ID >= 0)
		{
			currentPlaylistID = ID;

			currentPlaylistName = getPlaylistNameFromID (currentPlaylistID);
			if (currentPlaylistName == null)
				currentPlaylistName = getString (R.string.denominator_unknown);
			else
				currentPlaylistName.trim ();

			// The ID is added to the result extras and saved to the current-playlist file only
			// while the header view pl exists; otherwise just the fields change.
			if (pl != null)
			{
				TextView _plname = (TextView) pl.findViewById (R.id.lister_playlist_name);

				_plname.setText (currentPlaylistName);
				
				pl.invalidate ();

				resultData.putExtra ("currentPlaylistID", currentPlaylistID);

				SharedPreferences.Editor editor = getApplication ().getSharedPreferences (getString(R.string.currentplaylist_file), Context.MODE_PRIVATE).edit ();

				editor.putLong ("currentPlaylistID", currentPlaylistID);

				editor.commit (); 
			}
		}
	}

	/**
	 * Also sets the settings field as a side effect. Returns -1 when no view type has been saved.
	 */
	private int loadTypeID ()
	{
		int id = -1;

		settings = getApplication ().getSharedPreferences (getString (R.string.settings_file), Context.MODE_PRIVATE);

		if (settings != null)
			id = settings.getInt ("typeID", -1);

		return id;
	}

	private void loadPreferences ()
	{
		SharedPreferences musicFile;

		settings = getApplication ().getSharedPreferences (getString (R.string.settings_file), Context.MODE_PRIVATE);

		musicFile = getApplication ().getSharedPreferences (getString (R.string.extmusicfolder_file), Context.MODE_PRIVATE);

		colorsettings = getApplication().getSharedPreferences (getString (R.string.colorsettings_file), Context.MODE_PRIVATE);
		
		// A playlist already delivered by an activity result takes priority over the saved one, so
		// the saved one is not restored.
		if (!hasPlaylistFromActivityResult)
		{
			SharedPreferences currentPlaylistPreference = getApplication ().getSharedPreferences (getString(R.string.currentplaylist_file), Context.MODE_PRIVATE);
			setCurrentPlaylist (currentPlaylistPreference.getLong ("currentPlaylistID", -2));
		}

		if (settings != null)
		{
			doRestrictFolder = settings.getBoolean ("doRestrictContentFolder", false);
			doRestrictFolderInternal = settings.getBoolean ("doRestrictContentFolderInternal", true);

			if (doRestrictFolder)
			{
				musicFolder = settings.getString ("musicFolder", "").trim ();

				// An empty folder turns the restriction off. Otherwise the path is wrapped in
				// slashes, so "Music" becomes "/Music/" and the LIKE match cannot hit a name such
				// as "MyMusicOld".
				if (musicFolder.length () == 0)
				{
					doRestrictFolder = false;
				}
				else
				{
					if (!musicFolder.startsWith ("/"))
						musicFolder = "/" + musicFolder;

					if (!musicFolder.endsWith ("/"))
						musicFolder = musicFolder + "/";
				}
			}
		}

		// The external music-folder file is read last, so its flag and folder overwrite the values
		// read from settings whenever that file can be opened.
		if (musicFile != null)
		{
			doRestrictFolder = musicFile.getBoolean ("doRestrictContentFolder", false);

			if (doRestrictFolder)
			{
				musicFolder = musicFile.getString ("musicFolder", "").trim ();

				if (musicFolder.length () == 0)
				{
					doRestrictFolder = false;
				}
				else
				{
					if (!musicFolder.startsWith ("/"))
						musicFolder = "/" + musicFolder;

					if (!musicFolder.endsWith ("/"))
						musicFolder = musicFolder + "/";
				}
			}
		}
	}

}
