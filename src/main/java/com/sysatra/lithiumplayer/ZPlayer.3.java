/*
 * Shows a media-library list (tracks, albums, artists, genres or playlists) and manages which
 * playlist is current, inside an Activity that also answers shared-preference changes and
 * media-scanner callbacks. onStart connects the media service and scanner, registers the broadcast
 * receiver and preference listeners, and fills the title bar; onStop undoes each of these. Dialogs
 * are chosen by numeric id: long-click action lists, a playlist picker (8) that can lead to a
 * new-playlist name dialog (9), and a dialog (11) whose every exit finishes the activity. A long
 * click is tied to a later enqueue through shared fields (longClickedItemPos, instantAddToList,
 * instantAddToListWhat, fromLongClick), which the dialog callbacks read and then reset.
 * onActivityResult handles returns for request codes 25, 31 and 33.
 */
package com.sysatra.lithiumplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.Calendar;

public class ZPlayer extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener, MediaScannerConnection.MediaScannerConnectionClient {
     
    /*Static members*/
    private static boolean isShuttingDown = false;
	
	/*Instance members*/	
	private ArrayList <songItem> 	m_listItems 			= null;	
	private ArrayList <String>		m_switcherOptionsList	= null;
	/**
	 * Adapter that updateItem edits in place; its positions are the ones stored in
	 * longClickedItemPos.
	 */
	private ArrayAdapter <songItem>	listArrayAdapter		= null;
	
	private ImageButton currentlyPlayingButton				= null;
	
	private Rect 					lsvViewRect 			= null;
 	private Rect 					lsvButtonRect			= null;
 	private Rect 					abcViewRect 			= null;
 	private Rect 					abcButtonRect			= null;
 	private Rect 					plViewRect 				= null;
 	private Rect 					plButtonRect			= null;
 	private Rect 					change_button_rect 		= null;
	
	/**
	 * Reused result Intent: onBackPressed and the minor-view branch of onActivityResult both put
	 * "currentPlaylistID" into it before setResult, so it must already exist when either runs.
	 */
	private Intent resultData								= null;
	
	private ListView lsv 									= null;
	private ListView myView 								= null;
	
	/**
	 * Remote interface to the media service; its calls can throw RemoteException, which onDestroy
	 * catches and logs.
	 */
	private FPSInterface mpInterface 						= null;
	
	private SharedPreferences settings						= null;
	private SharedPreferences colorsettings					= null;
	
	private IntentFilter filter 							= null;
	
	private Menu optionsMenu								= null;
	
	private View artGrabberProgressView;
	
	private ImageButton abc_button;
	private ImageButton control_button;
	private ImageButton pl_button;
	
	private Bitmap artGrabberPreviewBmp;
	
	private BroadcastReceiver receiver;
	
	private updateListAllTracks trackLister;
	
	private MediaScannerConnection scannerConnection;
	
	/**
	 * Reset to false whenever a dialog option is picked, the dialog is cancelled or the Cancel
	 * button of the name dialog is pressed.
	 */
	private boolean fromLongClick 					= false;
	/**
	 * When true, onBackPressed skips storePreferences, onDestroy skips setAloneOnStack, and
	 * playlist-browser results other than 18 are passed up to the caller before this activity
	 * finishes.
	 */
	private boolean isMinorView 					= false;
	private boolean isConnectedToMediaService		= false;
	/**
	 * Marks a pending enqueue: once a playlist is chosen in dialog 8 or created in dialog 9, the
	 * long-clicked item is added to it and the flag is cleared.
	 */
	private boolean instantAddToList				= false;
	private boolean hasPlaylistFromActivityResult	= false;	
	
	/**
	 * Selects which enqueue runs for the pending add: 1 track, 2 artist, 3 album, 4 genre, 5
	 * playlist; other values add nothing.
	 */
	private int instantAddToListWhat				= -1;
	/**
	 * 3 shows the artwork-download menu item, 11 lets a new cover refresh the album background,
	 * and 1, 7, 11 and 12 are re-sorted by updateItem.
	 */
	private int typeID								= -1;                  // cached ID of current view type
	/**
	 * Adapter position of the long-clicked row, read by the enque* calls and by updateItem; -1
	 * until a long click sets it.
	 */
	private int longClickedItemPos					= -1;
	
	/**
	 * Handed back to the caller under the "currentPlaylistID" extra, and tested after a
	 * playlist-browser return to set hasPlaylistFromActivityResult.
	 */
	private long currentPlaylistID;
	/**
	 * Passed to setAlbumBackground when an edit result reports a new cover while typeID is 11.
	 */
	private long currentAlbumID;
	
	/**
	 * Enables or disables both list views and all four buttons together, skipping any that are
	 * still null.
	 */
	protected void setUIEnabled(boolean clickable) {
		if (lsv != null) {
			lsv.setEnabled(clickable);
		}
		if (myView != null) {
			myView.setEnabled(clickable);
		}
		if (abc_button != null) {
			abc_button.setEnabled(clickable);
		}		
		if (control_button != null) {
			control_button.setEnabled(clickable);
		}
		
		if (pl_button != null) {
			pl_button.setEnabled(clickable);
		}
		
		if (currentlyPlayingButton != null) {
			currentlyPlayingButton.setEnabled(clickable);
		}
	}
	
	@Override
	protected void onResume() {
		
		// Control colours are applied before super.onResume; onActivityResult for request 31 calls
		// the same method with false instead.
		setControlColors(true);
		
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		//connect to media service
		if (!isConnectedToMediaService) {
			connectToMediaService();
		}
		
		// Paired with unregisterReceiver in onStop on the same field, so the receiver must not be
		// replaced between the two calls.
		registerReceiver(receiver, filter);
						
		//connect MC		
		if ((scannerConnection != null) && !scannerConnection.isConnected()) {			
			// Connects only when not already connected, so a restart does not connect twice;
			// onStop disconnects under the mirror condition.
			scannerConnection.connect();
		}
		
		//load global settings
		loadPreferences();
		
		//register settings notifier
		if (settings != null) {
			// Listeners are registered here and unregistered in onStop, so preference changes
			// reach this activity only while it is started.
			settings.registerOnSharedPreferenceChangeListener(this);
		}
		if (colorsettings != null) {
			colorsettings.registerOnSharedPreferenceChangeListener(this);
		}
		
		//fill the titlebar
		refreshTitleBar();
	}
	
	@Override
	protected void onStop() {
		
		unregisterReceiver(receiver);
		
		if (trackLister != null) {
			// Stops the track-listing worker when the activity stops.
			trackLister.setRunning(false);
		}
		
		if (settings != null) {
			settings.unregisterOnSharedPreferenceChangeListener(this);
		}
		if (colorsettings != null) {
			colorsettings.unregisterOnSharedPreferenceChangeListener(this);
		}
		
		if ((scannerConnection != null) && scannerConnection.isConnected()) {			
			scannerConnection.disconnect();
		}
		
		//disconnect from service;
		disconnectFromMediaService();
		
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		
		// Static, so the flag is shared by every instance of this class and stays set after this
		// one is destroyed.
		isShuttingDown = true;
		
		purgeAlbumCovers();
		
		m_listItems.clear();
		m_listItems = null;
		
		m_switcherOptionsList.clear();
		m_switcherOptionsList = null;
		
		lsvViewRect 		= null;
	 	lsvButtonRect		= null;
	 	abcViewRect 		= null;
	 	abcButtonRect		= null;
	 	plViewRect 			= null;
	 	plButtonRect		= null;
	 	change_button_rect 	= null;
		
		if (artGrabberPreviewBmp != null) {
			artGrabberPreviewBmp.recycle();
		}
		
		// Only the full (non-minor) view tells the service it is alone on the stack; a
		// RemoteException is logged and destruction continues.
		if (!isMinorView) {
			if (mpInterface != null) {
				try {
					mpInterface.setAloneOnStack(true);
				} catch (RemoteException e) {
					Log.e(getString(R.string.app_name), e.toString());					
				}
			}
		}
		
		super.onDestroy();
	}
	
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//inflate options menu from resource
		getMenuInflater().inflate(R.menu.options_lister, menu);
				
		optionsMenu = menu;
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (menu != null) {
			// The artwork-download item is visible only while typeID is 3 and hidden for every
			// other view type.
			if (typeID != 3) {
				MenuItem _item = menu.findItem(R.id.odownloadartwork);
				if (_item != null) {
					_item.setVisible(false);
				}
			}
			else {
				MenuItem _item = menu.findItem(R.id.odownloadartwork);
				if (_item != null) {
					_item.setVisible(true);
				}
			}
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
				
		switch (item.getItemId()) {
			
			case R.id.ohelp :				
									
				Intent helpIntent = new Intent(this, helpView.class);
				helpIntent.putExtra("whatHelp", getString(R.string.help_track_browser));
				startActivity(helpIntent);
				
				break;
				
			case R.id.otracklist :
															
				Intent intent = new Intent(this, playlistBrowser.class);
				intent.addFlags(2);
				
				startActivity(intent);					
								
				break;
				
			case R.id.osettings :				
				
				// Request code 31 comes back in onActivityResult, which reads the "themeColor"
				// extra and recolours the controls.
				startActivityForResult(new Intent(this, preferencesBrowser.class), 31);
				
				break;
			
			case R.id.odownloadartwork :
				
				optionsMenu.close();
				
				// While Globals.isArtGrabberRunning is set, no second download thread is started
				// and the progress view is left unchanged.
				if (!Globals.isArtGrabberRunning) {
					
					artGrabberProgressView.setVisibility(View.VISIBLE);
							
					new Thread(new downloadAllArtwork()).start();
				}
				
				break;
				
			default :				
				
		}
				
		return true;
	}
	
	
	/**
	 * Stores currentPlaylistID in resultData and returns result code 18; a minor-view parent
	 * receiving 18 from this activity keeps itself open instead of forwarding the result.
	 */
	@Override
	public void onBackPressed() {
		
		//remember current playlist ID
		resultData.putExtra("currentPlaylistID", currentPlaylistID);		
		//set result code to done, preserve ID
		setResult(18, resultData);
		//store preferences unless this is a minor view
		if (!isMinorView) {
			storePreferences();
		}
		
		super.onBackPressed();
	}
	
	
	/**
	 * For dialog 8, re-queries the playlists with the same projection and name sort as
	 * onCreateDialog, builds the name list and its click and cancel handlers, then removes the
	 * cached dialog.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == 8) {
			final CharSequence[] items;
            final Cursor pl_cur;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);        	
            builder.setTitle(getString(R.string.dialog_caption_set_playlist));
            
            Uri URIForPlaylists = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;            

            String[] columnsPlaylists = {"name", "_id" };

            pl_cur = managedQuery(URIForPlaylists, columnsPlaylists, null, null, "UPPER(name) ASC");
            if (pl_cur != null) {
            		
				// One slot more than the row count for the leading "new playlist" entry; with 3
				// playlists the array has 4 entries, indices 1 to 3 holding names in UPPER(name)
				// order.
				items = new CharSequence[pl_cur.getCount() + 1];
				
				int itemCount = 0;
				
				//first item is 'new playlist'
				items[itemCount++] = getString(R.string.dialog_option_new_playlist);
		       	
		       	if (pl_cur.moveToFirst()) {	            	
	            	do {           		
	            		items[itemCount++] = pl_cur.getString(pl_cur.getColumnIndex("name"));
	
		            } while (pl_cur.moveToNext());
		       	}
            	
		       	builder.setItems(items, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				    	// Index 0 becomes -1, which makes setNewActivePlaylistByNr open the name
				    	// dialog; index 2 becomes cursor position 1, the second playlist by name.
				    	setNewActivePlaylistByNr(item - 1);
				    	//set from long click flag off
				    	fromLongClick = false;
				    	// The "new playlist" row (item 0) skips the enqueue here, leaving
				    	// instantAddToList set so dialog 9 can add the item once the playlist
				    	// exists.
				    	if (instantAddToList & (item - 1 >= 0)) {
				    		switch (instantAddToListWhat) {
				    		case 1 :	    			
				    			notifyPlaylistChanged(enqueTrack(longClickedItemPos, 29, TARGET_IS_PLAYLIST));
				    			break;
				    			
				    		case 2 :		
				    			notifyPlaylistChanged(enqueArtist(longClickedItemPos, 29, TARGET_IS_PLAYLIST));
				    			break;	  			
				    		
				    		case 3 :		
				    			notifyPlaylistChanged(enqueAlbum(longClickedItemPos, 29, TARGET_IS_PLAYLIST));
				    			break;
				    		
				    		case 4 :		
				    			notifyPlaylistChanged(enqueGenre(longClickedItemPos, 29, TARGET_IS_PLAYLIST));
				    			break;				    		
				    		
				    		case 5 :		
				    			notifyPlaylistChanged(enquePlaylist(longClickedItemPos, 29, TARGET_IS_PLAYLIST));
				    			break;
				    		
				    		default :			    			
				    			break;		    			
				    		}
				    		
				    		instantAddToList = false;
				    	}
				    	
				    }
				});
				// Discards the cached dialog for this id, so the next showDialog(8) goes through
				// onCreateDialog again and queries the current playlists.
				removeDialog(id);
				AlertDialog actionDialog = builder.create(); 
				actionDialog.setOnCancelListener(new OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						fromLongClick = false;
					}
				});
				
            }
          
		}
	}
	
	/**
	 * Builds the dialog for an id: 3 to 7 are long-click option lists, 8 picks a playlist, 9 names
	 * a new one, 11 finishes the activity on any choice; unknown ids and a null playlist cursor
	 * give null.
	 */
	protected Dialog onCreateDialog(int id) {		
		
        AlertDialog actionDialog 	= null;		
        final CharSequence[] items;	  

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        switch (id) {
        
	        // Five options; the chosen index goes to processLongClick, so here index 4 is delete.
	        case 5 :
	        case 6 :
	        case 7 :	        	
	        	
	            builder.setTitle(getString(R.string.dialog_caption_long_click));
	            items = new CharSequence[] {
	            		getString(R.string.dialog_option_play_now),
	            		getString(R.string.dialog_option_play_next),
	            		getString(R.string.dialog_option_play_last),
	            		getString(R.string.dialog_option_add_playlist),	            		
	            		getString(R.string.dialog_option_delete)
	            };
	            
	            break;
            
	        // An edit option sits before delete, so in this list delete is index 5, not 4 as for
	        // ids 5 to 7.
	        case 3 :
	        	
	        	builder.setTitle(getString(R.string.dialog_caption_long_click));
	            items = new CharSequence[] {
	            		getString(R.string.dialog_option_play_now),
	            		getString(R.string.dialog_option_play_next),
	            		getString(R.string.dialog_option_play_last),
	            		getString(R.string.dialog_option_add_playlist),
	            		getString(R.string.dialog_option_edit),
	            		getString(R.string.dialog_option_delete)
	            };
	            
	            break;
	            
	        // Same layout as id 3 with rename in place of edit; delete is again index 5.
	        case 4 :
	        
	        	builder.setTitle(getString(R.string.dialog_caption_long_click));
	            items = new CharSequence[] {
	            		getString(R.string.dialog_option_play_now),
	            		getString(R.string.dialog_option_play_next),
	            		getString(R.string.dialog_option_play_last),
	            		getString(R.string.dialog_option_add_playlist),
	            		getString(R.string.dialog_option_rename),
	            		getString(R.string.dialog_option_delete)
	            };
	            
	            break;
	            
	        case 8 :
	        	
	        	builder.setTitle(getString(R.string.dialog_caption_set_playlist));
	            
	            Uri URIForPlaylists = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;            
	
	            String[] columnsPlaylists = {"name", "_id" };	            
	            //get cursor on all playlists, sorted by name
	            Cursor pl_cur = managedQuery(URIForPlaylists, columnsPlaylists,
	                    null, null, "UPPER(name) ASC");
	
	            // A null cursor yields no dialog at all rather than one showing only the "new
	            // playlist" entry.
	            if (pl_cur == null) {  
	            	return null;
	            }
	            
	            items = new CharSequence[pl_cur.getCount() + 1];
	            
	            int itemCount = 0;
				
				//first item is 'new playlist'
				items[itemCount++] = getString(R.string.dialog_option_new_playlist);
		       	
		       	if (pl_cur.moveToFirst()) {	            	
	            	do {           		
	            		items[itemCount++] = pl_cur.getString(pl_cur.getColumnIndex("name"));
	
		            } while (pl_cur.moveToNext());
		       	}
		       	
	        	break;
	        	
        	// Returns its own dialog directly with items left null, so it never reaches the shared
        	// list-building code below.
        	case 9 :
        		
        		items = null;
        		
        		builder.setTitle(getString(R.string.denominator_new_playlist));
	            builder.setMessage(getString(R.string.message_name_playlist));
	
	            final EditText input = new EditText(this);
	            
	            input.setSingleLine();
	            // Plain single-line text without suggestions for the playlist name.
	            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	            
	            builder.setView(input);
	            builder.setPositiveButton(getString(R.string.buttontext_ok) , new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int whichButton) {		           
		        		String plname = "";
		        		if (input.getText() != null) { 
		        			plname = input.getText().toString().trim();
		        		}
		        		// A blank or whitespace-only name is replaced with the current local time,
		        		// so the playlist always gets a non-empty name.
		        		if (plname.length() == 0) {
		        			//default to timestamp
							Calendar c = Calendar.getInstance();
				        	c.setTimeInMillis(System.currentTimeMillis());
				        	
				        	// Gives " YYYY-MM-DD HH:MM:SS" with a leading space; Calendar.MONTH
				        	// counts from 0, so one is added, e.g. January prints as 01.
				        	plname = String.format(" %04d-%02d-%02d %02d:%02d:%02d", 
				        			c.get(Calendar.YEAR), 
				        			c.get(Calendar.MONTH) + 1,
				        			c.get(Calendar.DATE),
				        			c.get(Calendar.HOUR_OF_DAY),
				        			c.get(Calendar.MINUTE),
				        			c.get(Calendar.SECOND));
		        		}		        		
		        		// The new playlist's id becomes current at once, so the enqueue below
		        		// targets it.
		        		currentPlaylistID = createNewPlaylist(plname);
		        		setCurrentPlaylist(currentPlaylistID);
		        		
		        		// No item index check is needed here because the target playlist has just
		        		// been created; the type switch matches the one in the dialog-8 handler.
		        		if (instantAddToList) {
				    		switch (instantAddToListWhat) {
				    		case 1 :	    			
				    			notifyPlaylistChanged(enqueTrack(longClickedItemPos, 29, TARGET_IS_PLAYLIST));
				    			break;
				    			
				    		case 2 :		
				    			notifyPlaylistChanged(enqueArtist(longClickedItemPos, 29, TARGET_IS_PLAYLIST));
				    			break;	  			
				    		
				    		case 3 :		
				    			notifyPlaylistChanged(enqueAlbum(longClickedItemPos, 29, TARGET_IS_PLAYLIST));
				    			break;
				    		
				    		case 4 :		
				    			notifyPlaylistChanged(enqueGenre(longClickedItemPos, 29, TARGET_IS_PLAYLIST));
				    			break;				    		
				    		
				    		case 5 :		
				    			notifyPlaylistChanged(enquePlaylist(longClickedItemPos, 29, TARGET_IS_PLAYLIST));
				    			break;
				    		
				    		default :			    			
				    			break;		    			
				    		}
				    	}		        		
		        		
		        		// Cleared whether or not an add was pending, so a later dialog-9
		        		// confirmation does not repeat the enqueue.
		        		instantAddToList = false;
		        		
		            }
		        });	
	        	
	            builder.setNegativeButton(getString(R.string.buttontext_cancel), new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int whichButton) {
		        		   fromLongClick = false;		
		        	}
	            });
	        	actionDialog = builder.create(); 
	        	actionDialog.setOnCancelListener(new OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						fromLongClick = false;
					}
				});
	            
	            return actionDialog;
	            
        	// Every exit (No, Yes or cancel) calls finish(), so the activity cannot continue past
        	// this dialog.
        	case 11 :
        		
        		items = null;
        		
	            builder.setTitle(getString(R.string.dialog_caption_trial_expired));
        		builder.setNegativeButton(getString(R.string.buttontext_nothanks), new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int whichButton) {
		        		finish();   
		        	}
	            });
        		builder.setPositiveButton(getString(R.string.buttontext_yes), new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int whichButton) {
		        		
		        		Intent ai = new Intent(Intent.ACTION_VIEW);        		
		
		        		// Opens the address held in the string resource with ACTION_VIEW before
		        		// finishing.
		        		ai.setData(Uri.parse(getString(R.string.full_version_market_address)));
		        		
		        		startActivity(ai);
		        		
		        		finish();   
		        	}
	            });
        		builder.setMessage(getString(R.string.message_trial_expired));	        	
	        	actionDialog = builder.create(); 
	        	actionDialog.setOnCancelListener(new OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						finish();	        			
					}
				});
	        	
        		
        		return actionDialog;
        		
			default :
				
				return null;
        }
        
        // Shared tail for ids 3 to 8: attaches the click handler matching the id and a cancel
        // listener that clears fromLongClick.
        if (items == null) {
	    	
	    	return null;
	    	
	    } else {
	        
	        // Same handling as the list built in onPrepareDialog, so a freshly created or rebuilt
	        // picker behaves identically.
	        if (id == 8) {
	        	builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	setNewActivePlaylistByNr(item - 1);
			    	//set from long click flag off
			    	fromLongClick = false;			    				    	
			    	if (instantAddToList & (item - 1 >= 0)) {			    		
			    		switch (instantAddToListWhat) {
			    		case 1 :	    			
			    			notifyPlaylistChanged(enqueTrack(longClickedItemPos, 29, TARGET_IS_PLAYLIST));
			    			break;
			    			
			    		case 2 :		
			    			notifyPlaylistChanged(enqueArtist(longClickedItemPos, 29, TARGET_IS_PLAYLIST));
			    			break;	  			
			    		
			    		case 3 :		
			    			notifyPlaylistChanged(enqueAlbum(longClickedItemPos, 29, TARGET_IS_PLAYLIST));
			    			break;
			    		
			    		case 4 :		
			    			notifyPlaylistChanged(enqueGenre(longClickedItemPos, 29, TARGET_IS_PLAYLIST));
			    			break;				    		
			    		
			    		case 5 :		
			    			notifyPlaylistChanged(enquePlaylist(longClickedItemPos, 29, TARGET_IS_PLAYLIST));
			    			break;
			    		
			    		default :			    			
			    			break;		    			
			    		}
			    		
			    		instantAddToList = false;
			    	}
			    }
			});
				
			} else if (id != 9) {
	        
				// Passes the raw option index, whose meaning depends on which of the option lists
				// above was used.
				builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	processLongClick(item);
			    	//set from long click flag off
			    	fromLongClick = false;
			    }
			});
			}
	        actionDialog = builder.create(); 
	        actionDialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					fromLongClick = false;
				}
			});			
		}	
		
        return actionDialog;
	}	
	
    //called when UI activities ended
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	//process return from Playlist Browser
    	if (requestCode == 25) {
    		
    		// Request 25 is the playlist browser; the flag is recomputed on every return so a
    		// stale true from an earlier return does not survive.
    		hasPlaylistFromActivityResult = false;
    		
    		if (data != null) {    		
    			setCurrentPlaylist(data.getLongExtra("currentPlaylistID", -1L));
	    		// Tested against currentPlaylistID after setCurrentPlaylist rather than the extra
	    		// itself; a missing extra reads as -1.
	    		if (currentPlaylistID >= 0) {
	    			hasPlaylistFromActivityResult = true;
	    		}		    		
    		}
    		    		
    		if (isMinorView) {
    			// A minor view forwards any code other than 18 to its own caller with the current
    			// playlist id and closes, so the request travels back through the stack.
    			if (resultCode != 18) {
    				//remember current playlist ID    			
    				resultData.putExtra("currentPlaylistID", currentPlaylistID);
    				//set result code to message from PlaylistBrowser
    				setResult(resultCode, resultData);
    				finish();
    			}
    		} else {    			
	    		// The full view switches its own list to whatever the browser asked for; unknown
	    		// codes leave the list as it is.
	    		switch (resultCode) {
	    		
	    			case 21:
	    				//PlaylistBrowser asked us to go to album lister
	    				refreshListContent("albums");
	    				break;
	    				
	    			case 19:
	    				//PlaylistBrowser asked us to go to artist lister
	    				refreshListContent("artists");
	    				break;
	    				
	    			case 20:
	    				//PlaylistBrowser asked us to go to all tracks lister
	    				refreshListContent("alltracks");
	    				break;
	    				
	    			case 23:
	    				//PlaylistBrowser asked us to go to playlist lister
	    				refreshListContent("playlists");
	    				break;
	    				
	    			case 22:
	    				//PlaylistBrowser asked us to go to genre lister
	    				refreshListContent("genres");
	    				break;
	    				
	    			default :
	    				//nothing
	    				break;
	    		}
    		}
    	} else if (requestCode == 31) {
        	//get settings
        	setThemeColor(data.getIntExtra("themeColor", 0));        	
        	// The theme colour comes from the "themeColor" extra (0 if absent), so data is
        	// expected to be non-null for request 31.
        	setControlColors(false);        	
        } else if (requestCode == 33) {        
    		
        	// RESULT_OK leaves the list untouched. Any other code refreshes the long-clicked item.
        	switch (resultCode) {
        		
        		case RESULT_OK :
        			
        			break;
        			
        		default :
        				
        			//here, either the media file was unchanged, or just metadata. Nevertheless, update item labels
        			if (data.getBooleanExtra("newCover", false)) {
        				//new cover, refresh the album background        				
        				if (typeID == 11) {        					
        					// Only the album view (typeID 11) redraws the background; other views
        					// just relabel the item.
        					setAlbumBackground(currentAlbumID);
        				}
        			}
        			// Refreshes the long-clicked row, so longClickedItemPos must still point at
        			// the edited item.
        			updateItem(longClickedItemPos);
        			break;
        	}   
        }
    }
    
    /**
     * Takes the item out of the adapter, re-reads its title, album and artist from the media store
     * by resID, and re-inserts it in title order.
     */
    private void updateItem(int pos) {    	
    	                                                          
		// Fetched before removal because the position is no longer valid for it afterwards.
		songItem _item = listArrayAdapter.getItem(pos);
        
        //remove item from list
        listArrayAdapter.remove(_item);
        
    	Uri mediaURI;
        Cursor managedCursor;
        
		switch (typeID) {
		
			// Only these view types are refreshed; for any other typeID the item is removed and
			// not re-added.
			case 1 :
			case 7 :		
			case 11 :
			case 12 :
				
				//Update Artist, Album and Track of item and re-insert it to the new correct place
				
				//query title, album and artist of the track
	        	mediaURI = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, _item.resID);
	        	
	        	String[] columnsTracks = {"title", "album", "artist"};
	        	
	        	managedCursor = managedQuery(mediaURI, columnsTracks, null, null, null );
	
	        	// If the track row is missing, the item stays out of the list.
	        	if ((managedCursor != null) && managedCursor.moveToFirst()) {
	        		
	        		_item.Album = managedCursor.getString(managedCursor.getColumnIndex("album"));
		        	_item.Artist = managedCursor.getString(managedCursor.getColumnIndex("artist"));
		        	_item.Track = managedCursor.getString(managedCursor.getColumnIndex("title"));
		        	
		        	int insertPos = 0;
		        	
		        	boolean found = false;
		        	
		        	// Linear scan for the first entry whose title is not smaller; e.g. with
		        	// "Alpha" and "Delta", an updated "Charlie" passes position 0 and is inserted
		        	// at 1; past the end it is appended.
		        	while (!found) {
		        		if (insertPos >= listArrayAdapter.getCount()) {
		        			listArrayAdapter.add(_item);
		        			found = true;
		        		} else {
		        			songItem _insert = listArrayAdapter.getItem(insertPos);
		        			// Case-insensitive and inclusive, so an item whose title equals an
		        			// existing one goes in front of it.
		        			if (_item.Track.compareToIgnoreCase(_insert.Track) <= 0) {
		        				listArrayAdapter.insert(_item, insertPos);
		        				found = true;
		        			} else {
		        				insertPos++;
		        			}
		        		}
		        	}        		
	        	}
	        	
	        	break;
        	
			default :
				break;
        }
    }
    
    //set the current playlist given its position in the name-sorted playlist list
    private boolean setNewActivePlaylistByNr(int nr) {   	
    	
    	// Negative positions come from the "new playlist" row and open the name dialog instead;
    	// positions must use the same query and sort as the picker list to point at the same
    	// playlist.
    	if (nr >= 0) {
    	
	        Uri URIForPlaylists = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;            
	
	        String[] columnsPlaylists = {"name", "_id" };
	
	        Cursor pl_cur = managedQuery(URIForPlaylists, columnsPlaylists, null, null, "UPPER(name) ASC");
	        if (pl_cur == null) {
	        	return false;
	        }
	        
	        // Fails for positions at or past the row count, leaving the current playlist
	        // unchanged.
	        if (pl_cur.moveToPosition(nr)) {     		
	        	setCurrentPlaylist(pl_cur.getLong(pl_cur.getColumnIndex("_id")));
	            return true;
	        }    	
	        
	        return false;
	        
    	} else {
    		
    		//user selected "new playlist", ask for a name
    		showDialog(9);
    		
    		// Returns false because the new playlist is created later, in the name dialog's OK
    		// handler.
    		return false;
    	}
    }
}
