/*
 * Builds the main browsing screen: onCreate reads the caller's extras, or a stored type ID, to
 * decide which list type to show, calls fillList and wraps m_listItems in a type-specific adapter.
 * It then wires three press-and-hold buttons to overlay views. Each button shows its overlay on
 * ACTION_DOWN and forwards later events, shifted into screen coordinates, to the overlay's own
 * touch listener, which hides it on release; the isHolding flags and the Rect fields are the state
 * these listener pairs share. A Handler applies queued messages on the UI thread: buffered list
 * items in two stages, cover art and the art grabber overlay state. Item clicks start playback or
 * relaunch this activity with new extras, and long clicks open a dialog picked by typeID.
 */
package com.sysatra.lithiumplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;

public class ZPlayer extends Activity
							implements SharedPreferences.OnSharedPreferenceChangeListener,
							MediaScannerConnection.MediaScannerConnectionClient {	
	
	
	
	
	// UI objects & control flags
	private ListView lsv = null;
	/**
	 * The main content list; lsv above holds the view-type switcher that is shown while the center
	 * button is held.
	 */
	private ListView myView = null;
	private ImageButton abc_button = null, control_button = null, pl_button = null;
	/**
	 * Each isHolding flag is set on its button's first ACTION_DOWN and cleared by its overlay's
	 * ACTION_UP, so later events of the same gesture are forwarded instead of reopening the
	 * overlay. hasValidLSVRect records whether lsvViewRect could be filled when the switcher
	 * opened.
	 */
	private boolean isHoldingCenterCtrl = false, isHoldingAbcCtrl = false, isHoldingPlCtrl = false, hasValidLSVRect = false;
	/**
	 * Screen-coordinate bounds filled by getGlobalVisibleRect when an overlay opens; the button
	 * rects give the offset that turns button-local touch positions into screen positions, and the
	 * view rects are hit-tested against them.
	 */
	private Rect lsvViewRect = null, lsvButtonRect = null, abcViewRect = null, abcButtonRect = null, plViewRect = null, plButtonRect = null;
	private int screenWidth = 0, screenHeight = 0;
	/**
	 * clickedIndex is the switcher row under the finger, -1 while no row has been picked in the
	 * current gesture; longClickedItemPos keeps the position of the last long-pressed list item.
	 */
	private int clickedIndex = -1, longClickedItemPos = -1;
	private View pl = null;
	private View playlistContentChangedNotifierView = null;
	/**
	 * Reused buffer for the playlist overlay's bounds, refilled on every touch event that overlay
	 * receives.
	 */
	private Rect change_button_rect = null;
	
	// Misc objects
	private Intent myIntent = null;
	/**
	 * Result intent passed to setResult; it carries currentPlaylistID back to the caller.
	 */
	private Intent resultData = null;
	/**
	 * Backing list of the visible adapter; adds made through the adapter land in this list, so
	 * handler code indexes it by list position.
	 */
	private ArrayList<songItem> m_listItems = null;
	/**
	 * Items gathered before the HEAD and TAIL handler messages commit them to the adapter; the
	 * TAIL message clears it.
	 */
	private ArrayList<songItem> m_bufferList = null; // buffer music browser list items upon post processing.
	/**
	 * Keys of the switcher rows in row order; a touched row index selects the key passed to
	 * refreshListContent.
	 */
	private ArrayList<String> m_switcherOptionsList = null;
	/**
	 * Selects the list type, which decides the adapter, the long-click dialog and the click
	 * action; -1 until onCreate sets it.
	 */
	private int typeID = -1;
	private int extraID = 0;
	private int extraContentID = 0;
	private String extraContentString;
	private long currentPlaylistID;
	private String currentPlaylistName;
	/**
	 * Set by a long click so that the item click following it is ignored once.
	 */
	private boolean fromLongClick = false;
	/**
	 * True when onCreate fell back to the stored type ID because the caller's typeID was not
	 * positive.
	 */
	private boolean calledFromBackground = false;
	/**
	 * Character last chosen on the ABC strip; it is the text of the ABC toast.
	 */
	private char abcSkipTo;
	/**
	 * Characters of the ABC strip from top to bottom; the touch height on the strip is mapped to
	 * an index into this string.
	 */
	private String myABC;
	private LayoutInflater inflater = null;
	private Context myContext = null;
	private Handler handler = null;
	private IntentFilter filter = null;
	/**
	 * Preview image for the art grabber overlay; the PREVIEW handler message shows it when it is
	 * not null.
	 */
	private Bitmap artGrabberPreviewBmp = null;
	private ImageView artGrabberPreview = null;
	private TextView artGrabberProgressText = null;
	private Button artGrabberCancelButton = null;
	private View artGrabberProgressView = null;
	private MediaScannerConnection scannerConnection = null;
	private ImageView progressIndicator = null;
	private AnimationDrawable softBlinkAnimation = null;
	private Animation fadeInAnimation = null, flyRightAnimation = null, playlistChangedAnimation = null;
	private LayoutAnimationController fadeInLayoutAnimation = null;
	/**
	 * Static theme colors: themeColorOpaque marks the playlist overlay while the finger is inside
	 * it, and themeButtonTint lights the selected switcher row.
	 */
	static int themeColorOpaque = 0, themeButtonTint = 0;
	
	// Adapters & horizontal music browser placeholders
	private ArrayAdapter<songItem> listArrayAdapter = null;
	/**
	 * onCreate creates at most one of these typed adapters, chosen by typeID, and each wraps
	 * m_listItems.
	 */
	private trackArrayAdapter track_adapter = null;
	private albumArrayAdapter album_adapter = null;
	private genreArrayAdapter genre_adapter = null;
	private artistArrayAdapter artist_adapter = null;
	private playlistArrayAdapter playlist_adapter = null;

	
	// Static coding settings
	private static int nPreloadTracks = 75;
	/**
	 * The art grabber's cancel button sets this to false. The handler's start and stop messages
	 * set Globals.isArtGrabberRunning, a different field.
	 */
	static boolean isArtGrabberRunning = false;
	/**
	 * Read when the stop message arrives; when true, a connection error toast is shown.
	 */
	static boolean artGrabberConnectionError = false;
	
	/**
	 * Setup runs in one pass and its order matters: preferences and the Handler exist before
	 * fillList runs, setContentView precedes every findViewById, and fillList is called before the
	 * adapter is created around m_listItems.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);        
	    
	    // Check EULA
	    Eula.show(this);
	    
	    // Build theme colors
	    buildThemeColors();
	    
	    
	    // Init context
	    myContext = this;
	    
	    
	    // Start media scanner mediaconnection listener
	    scannerConnection=new MediaScannerConnection(this, this);
		// The activity passes itself as the MediaScannerConnectionClient, so the connection's
		// callbacks come back to this object.
		if(scannerConnection!=null)
		{
		scannerConnection.connect();
		}
		
		// Layout inflater
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Misc init
		resultData = new Intent();
		filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		filter.addAction(Intent.ACTION_MEDIA_CHECKING);
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(getString(R.string.broadcast_message_settingschanged));
		filter.addAction(getString(R.string.broadcast_message_addbutton));
		// Once a data scheme is added, an intent matches this filter only if its data URI uses the
		// file scheme.
		filter.addDataScheme("file");
	    
	    // init screen parameters
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Screen size in pixels, read once at creation.
        screenWidth = display.getWidth(); 
    	screenHeight = display.getHeight();
    	
    	// Load Preferences
    	loadPreferences();
	    
		
		// Init handler
		handler = new Handler() {
		    @Override
		    public void handleMessage(Message msg) {
		        // Most cases call removeMessages for their own message code after acting, so
		        // queued duplicates are dropped; ART_READY and UPDATE_TRACK do not, so each of
		        // those messages is handled.
		        switch (msg.what) {
		        // Stage one commits at most nPreloadTracks items from the front of m_bufferList.
		        // With 200 buffered, items 0 to 74 are added here and the TAIL message adds 75 to
		        // 199; with 40 buffered, all 40 are added here and the TAIL loop runs zero times.
		        case HANDLE_MESSAGE_LIST_HEAD_READY:
		        	
		        	// Commit track objects to adapter from buffer list.
		        	int amount = m_bufferList.size();
		        	if (amount > nPreloadTracks) {
		        		amount = nPreloadTracks;
		        	}

		        	for (int i = 0; i < amount; i++) {
		        	        listArrayAdapter.add(m_bufferList.get(i));
		        	}
		        	
		        	// postInvalidate only schedules a redraw of the list.
		        	myView.postInvalidate();
		        	removeMessages(HANDLE_MESSAGE_LIST_HEAD_READY);
		            break;
		            
		        // Must follow the HEAD message for the same buffer: it starts at index
		        // nPreloadTracks and then clears the buffer, so running it first would skip the
		        // front items and leave nothing for HEAD.
		        case HANDLE_MESSAGE_LIST_TAIL_READY:
		        	// commit track objects to adapter from buffer list.
		        	for (int i = nPreloadTracks; i < m_bufferList.size(); i++) {
		        	        listArrayAdapter.add(m_bufferList.get(i));
		        	}
		        	
		        	// do cleaning
		        	m_bufferList.clear();
		        	
		        	removeMessages(HANDLE_MESSAGE_LIST_TAIL_READY);
		        	break;
		        // arg1 is an item position; that item's CoverArt is put into the cover image of
		        // the list child at the same index, when such a child and cover view exist.
		        case HANDLE_MESSAGE_LIST_ART_READY:
		        	
		        	// update cover art for item at given position if necessary
		        	if (m_listItems != null && msg.arg1 <= m_listItems.size()) {
		        		if (myView != null) {
		        			songItem item = m_listItems.get(msg.arg1);
		        			
		        			if (item != null) {
		        				View v = myView.getChildAt(msg.arg1);
		        				
		        				if (v != null) {
			        				ImageView _cover = (ImageView)v.findViewById(R.id.albumview_cover_view);
			        				if (_cover != null) { _cover.setImageBitmap(item.CoverArt); }
		        				}
		        			}
		        		}
		        	}
		        	break;
		        	
		        // Rebuilds the list with the type and extras read in onCreate.
		        case HANDLE_MESSAGE_UPDATE_TRACK:
		        	// refresh the list
		        	fillList(typeID, extraContentString, extraContentID);
		        	
		        	break;
		        	
		        case HANDLE_MESSAGE_START_ART_GRABBER:
		        	// Input is disabled while the overlay is up.
		        	artGrabberProgressView.setVisibility(View.VISIBLE);
		        	setUIEnabled(false);
		        	Globals.isArtGrabberRunning = true;
		        	removeMessages(HANDLE_MESSAGE_START_ART_GRABBER);
		        	break;
		        	
		        // Reverses the start message and reports a failed connection when the grabber has
		        // flagged one.
		        case HANDLE_MESSAGE_STOP_ART_GRABBER:
		        	artGrabberProgressView.setVisibility(View.INVISIBLE);
		        	setUIEnabled(true);
		        	Globals.isArtGrabberRunning = false;
		        	
		        	if (artGrabberConnectionError) {
		        		Toast.makeText(getApplicationContext(), getString(R.string.message_connection_error), Toast.LENGTH_LONG).show();
		        	}
		        	removeMessages(HANDLE_MESSAGE_STOP_ART_GRABBER);
		        	break;
		        	
		        // The Bundle carries the progress text under the key "txt"; notifyDataSetChanged
		        // makes the rows redraw from their current items.
		        case HANDLE_MESSAGE_UPDATE_ART_GRABBER:
		        	artGrabberProgressText.setText(msg.getData().getString("txt"));
		        	listArrayAdapter.notifyDataSetChanged();
		        	removeMessages(HANDLE_MESSAGE_UPDATE_ART_GRABBER);
		        	break;
		        	
		        case HANDLE_MESSAGE_PREVIEW_ART_GRABBER:
		        	// Refresh image view in Art Grabber dialog if necessary
		        	if (artGrabberPreviewBmp != null) {
		        		artGrabberPreview.setImageBitmap(artGrabberPreviewBmp);
		        	}
		        	removeMessages(HANDLE_MESSAGE_PREVIEW_ART_GRABBER);
		        	break;
		        }
		    }
		};
		// MENU for the switcher
	
		m_switcherOptionsList = new ArrayList<String>();
	
		// Initialize Rects
		lsvViewRect = new Rect();
		// Allocated once here and refilled in place by getGlobalVisibleRect on each gesture.
		lsvButtonRect = new Rect();
		abcViewRect = new Rect();
		abcButtonRect = new Rect();
		plViewRect = new Rect();
		plButtonRect = new Rect();
		change_button_rect = new Rect();
		
		// Init intent for internal calls
		myIntent = new Intent(ZPlayer.this,ZPlayer.class);
		
		// Default playlist settings
		currentPlaylistName = getString(R.string.message_none);
		
		// Animations preprocessing
		flyRightAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fly_right_anim);
		// One animation drives every child in the layout controller; setDelay(0.3f) staggers each
		// child's start by 30% of the animation's duration.
		fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.white_flash_anim);
		fadeInLayoutAnimation = new LayoutAnimationController(fadeInAnimation);
		fadeInLayoutAnimation.setDelay(0.3f);
		
		// The notifier view is visible only while this animation runs.
		playlistChangedAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.notify_playlist_changed_anim);
		playlistChangedAnimation.setAnimationListener(new Animation.AnimationListener(){

			public void onAnimationEnd(Animation animation) {
				playlistContentChangedNotifierView.setVisibility(View.INVISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationStart(Animation animation) {
				playlistContentChangedNotifierView.setVisibility(View.VISIBLE);
			}
			
		});
	
			// Create presentation
		    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		    // requestWindowFeature must run before this call, because Android rejects window
		    // feature requests once content has been set.
		    setContentView(R.layout.songlist);
		    
		
		// Tell the caller that the result came from here (even if it wasn't because of the backbutton
		// It is determined in the caller if the playlist ID's have changed or not.
		// So no need to check in this sub-activity if the ID has been changed.
		resultData.putExtra("currentPlaylistID", currentPlaylistID);
		setResult(18,resultData);
		
		
		// Receive data from caller
		Bundle inBundle = null;
		// Extras drive the list: typeID picks the list type, textField and contentID say what to
		// show, currentPlaylistID names the active playlist.
		if (getIntent() != null) {
			inBundle = getIntent().getExtras();
		}
		
		if (inBundle != null) {
			// A missing typeID reads as -1, which sends it down the fallback below.
			typeID  = inBundle.getInt("typeID", -1);
			
			// Choose the stored type ID upon receiving a non-positive one
			if (typeID <= 0) {
				typeID = loadTypeID();
				
				// Default to 1 upon loading a negative one
				if (typeID < 0) {
					typeID = 1;
				}
				calledFromBackground = true;
			}
			
			extraContentString = inBundle.getString("textField");
			// Bundle.getInt and getLong return 0 for absent keys, so a missing contentID or
			// currentPlaylistID becomes 0 here, whereas the no-extras branch uses -1.
			extraContentID = inBundle.getInt("contentID");
			currentPlaylistID = inBundle.getLong("currentPlaylistID");
			
			// Update UI Playlist name if possessing a valid playlist ID!
			if (currentPlaylistID >= 0) {
				setCurrentPlaylist(currentPlaylistID);
			}
			
			extraID = inBundle.getInt("extraID");
		} else {
			typeID = loadTypeID();
			
			// Default to 1 upon loading a negative one
			if (typeID < 0) {
				typeID = 1;
			}
			
			// With no extras nothing names specific content, so the IDs are set to -1.
			extraContentString = null;
			extraContentID = -1;
			currentPlaylistID = -1;
		}
			
		// Initialize list objects
		m_listItems = new ArrayList<songItem>();
		m_bufferList = new ArrayList<songItem>();
		
		// Find linear list view
		myView = (ListView) findViewById(R.id.View_lister_list);
		myView.setEmptyView(findViewById(R.layout.blank_view));
		myView.setSmoothScrollbarEnabled(false);

		// Init media scanner indicator
		progressIndicator = (ImageView)findViewById(R.id.media_scanner_notification);
		// getBackground returns the animation resource as an AnimationDrawable, kept in
		// softBlinkAnimation.
		progressIndicator.setBackgroundResource(R.anim.sdcardscanner);
		softBlinkAnimation = (AnimationDrawable) progressIndicator.getBackground();
		
		// Init art grabber dialog
		artGrabberProgressView = findViewById(R.id.artwork_grabber_progress_view);
		artGrabberProgressText = (TextView)findViewById(R.id.artwork_grabber_progress_text);
		artGrabberPreview = (ImageView)findViewById(R.id.artwork_grabber_preview);
		artGrabberCancelButton = (Button)findViewById(R.id.cancelArtGrabberButton);
		// Cancel only clears the static isArtGrabberRunning flag; the STOP message is what hides
		// the overlay.
		artGrabberCancelButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				isArtGrabberRunning = false;
			}
		});
	
		
		// Fill the list initially
		fillList(typeID, extraContentString, extraContentID);		
		
	
		// Several typeIDs share an adapter: 1, 7, 11 and 12 use the track layout, and 3 and 6 the
		// album layout. Any other typeID sets no adapter here.
		switch (typeID) {
		case 1:
		case 7:
		case 11:
		case 12:
			track_adapter 	= new trackArrayAdapter(this, R.layout.song_item, m_listItems);
			myView.setAdapter(track_adapter);
			break;
		case 2:
			artist_adapter  = new artistArrayAdapter(this, R.layout.artist_item, m_listItems);
			myView.setAdapter(artist_adapter);
			break;
		case 3:
		case 6:
			album_adapter 	= new albumArrayAdapter(this, R.layout.album_item, m_listItems);
			myView.setAdapter(album_adapter);
			break;
		case 4:
			genre_adapter	= new genreArrayAdapter(this, R.layout.genre_item, m_listItems);
			myView.setAdapter(genre_adapter);
			break;
		case 5:
			playlist_adapter = new playlistArrayAdapter(this, R.layout.playlist_view_item, m_listItems);
			myView.setAdapter(playlist_adapter);
			break;
		default:
			break;
		}
		
		// listArrayAdapter is the adapter just set, so handler adds go into m_listItems and appear
		// in myView.
		listArrayAdapter = (ArrayAdapter)myView.getAdapter();	
		
		// Locate playlist content change notifier
		playlistContentChangedNotifierView = findViewById(R.id.lister_playlist_content_changed_view);		
		
		// ABC view custom Toast view
		View abc_toast_view = getLayoutInflater().inflate(R.layout.abc_toast_view,
				  (ViewGroup) findViewById(R.id.toast_layout_abc));
		
		// ABC Notification Toast
		final Toast abcProgress = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
		// Both toasts appear horizontally centered at the top, 20 pixels down.
		abcProgress.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.TOP, 0, 20);
		// The custom view holds the TextView that the ABC strip fills with the chosen character.
		abcProgress.setView(abc_toast_view);
		
		// Plain Toast for the action of the selector
		final Toast selectorProgress = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
		selectorProgress.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.TOP, 0, 20);
		
		// Init ABC view
		ImageView abc = (ImageView)findViewById(R.id.lister_abc_view);
		// An alpha of 200 out of 255 leaves the strip partly transparent.
		abc.setAlpha(200);
		
		// Locate all touchlights
		final ImageView controlTouchlight, playlistTouchlight, abcTouchlight;
		// Each touchlight is shown while its button is held and hidden when its overlay sees
		// ACTION_UP.
		controlTouchlight = (ImageView)findViewById(R.id.control_button_touchlight);
		playlistTouchlight = (ImageView)findViewById(R.id.playlist_button_touchlight);
		abcTouchlight = (ImageView)findViewById(R.id.abc_button_touchlight);
		
		// Find center button listview
		lsv = (ListView)findViewById(R.id.lister_switch_view);
		// The add order fixes the mapping from row index to key: index 0 is alltracks and index 4
		// is playlists.
		m_switcherOptionsList.add("alltracks");
		m_switcherOptionsList.add("artists");
		m_switcherOptionsList.add("albums");
		m_switcherOptionsList.add("genres");
		m_switcherOptionsList.add("playlists");
		
		lsv.setAdapter(new viewSwitchAdapter(this,R.layout.view_switcher_item,m_switcherOptionsList));
		
		// Find playlist
		pl = findViewById(R.id.lister_playlist_view);

		// Find control buttons
		abc_button = (ImageButton)findViewById(R.id.control_button_abc);
		control_button = (ImageButton)findViewById(R.id.control_button_center);
		pl_button = (ImageButton)findViewById(R.id.control_button_playlist);
		
		setControlColors(true);
		
		// All three overlays start hidden and are shown only while their button is held.
		abc.setVisibility(View.INVISIBLE);
		lsv.setSelection(1);
		lsv.setVisibility(View.INVISIBLE);
			
		// Set listeners
		pl.setOnTouchListener(new View.OnTouchListener() {

			// Events forwarded from pl_button arrive in screen coordinates and are tested against
			// pl's global rect. Releasing inside the overlay opens dialog 8, releasing outside
			// only closes it; before release the overlay takes the theme color while the finger is
			// inside and black outside.
			public boolean onTouch(View v, MotionEvent event) {
				
				// Hide view on release
				if (event.getAction() == MotionEvent.ACTION_UP) {
					pl.setBackgroundColor(Color.BLACK);
					pl.setVisibility(View.INVISIBLE);
					playlistTouchlight.setVisibility(View.INVISIBLE);
					isHoldingPlCtrl = false;
					
					pl.getGlobalVisibleRect(change_button_rect);
					
					if (change_button_rect.contains((int)event.getX(), (int)event.getY()) == true) {
						
						// Show change playlist dialog
						showDialog(8);
					}
				} else { // Show selection feedback on press
					pl.getGlobalVisibleRect(change_button_rect);
					
					if (change_button_rect.contains((int)event.getX(), (int)event.getY()) == true) {
						pl.setBackgroundColor(themeColorOpaque);
					} else {
						pl.setBackgroundColor(Color.BLACK);
					}
				}
				return true;
			}
		});
		
		abc.setOnTouchListener(new View.OnTouchListener() {
			
			// Events forwarded from abc_button arrive in screen coordinates. The height within the
			// strip picks a character of myABC: with 26 characters, top 0, height 520 and y 260,
			// abcSelection is 26 * 0.5 = 13. The list jumps to getABCpos of that character when
			// that is 0 or more.
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_UP) {
					abcProgress.cancel();
					abc.setVisibility(View.INVISIBLE);
					abcTouchlight.setVisibility(View.INVISIBLE);
					isHoldingAbcCtrl = false;
				} else { 				
					if (abcViewRect.contains((int)event.getX(), (int)event.getY()) == true) {
						int abcSelection = (int)(myABC.length()*((event.getY()-abcViewRect.top)/abcViewRect.height()));
						
						// Check for a valid array index
						if (abcSelection >= 0 && abcSelection < myABC.length()) {
							int newPos = getABCpos(myABC.charAt(abcSelection));
							
							if (newPos >= 0) {
								myView.setSelection(newPos);
							}
							abcSkipTo = myABC.charAt(abcSelection);
							
							// Set Toast text and show it.
							TextView _abcToastText = (TextView)abcProgress.getView().findViewById(R.id.abc_toast_view_text);
							
							if (_abcToastText != null) {
								_abcToastText.setText(""+abcSkipTo);
							}
							
							abcProgress.show();
						}
					}
					
				}
			return true;
			}
		});		
		
		// View Switcher list control definitions
		Animation rollInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fly_left_anim);
		
		// Switcher rows fly in from the left each time it opens, staggered by 30% of the animation
		// length.
		LayoutAnimationController rollInLayoutAnimation = new LayoutAnimationController(rollInAnimation);
		rollInLayoutAnimation.setDelay(0.3f);
		
		if (lsv != null) {
			lsv.setItemsCanFocus(true);
			lsv.setEnabled(true);
			lsv.setLayoutAnimation(rollInLayoutAnimation);
			lsv.setOnTouchListener(new View.OnTouchListener() {
				
				public boolean onTouch(View v, MotionEvent event) {
					// Events forwarded from control_button arrive in screen coordinates. Nothing
					// is done unless a non-empty rect was captured and the switcher has rows, but
					// the event is still consumed.
					if (lsvViewRect != null && event != null && hasValidLSVRect == true && lsvViewRect.height() != 0 && lsv.getCount() != 0) {
					 
						// Hide view on release
						if (event.getAction() == MotionEvent.ACTION_UP) {
							if (lsvViewRect.contains((int)event.getX(), (int)event.getY()) == true) {
								
								// The row is the touch's fraction of the rect height times the row
								// count: top 100, height 500, 5 rows and y 350 give 250 / 500 * 5
								// = 2.5, truncated to 2, the albums key.
								clickedIndex = (int)((event.getY()-lsvViewRect.top)/lsvViewRect.height()*lsv.getCount());
								
								if (clickedIndex < 0) {
									clickedIndex = 0;
								}
									
								if (m_switcherOptionsList != null && m_switcherOptionsList.size() > 0) {
									if (clickedIndex > m_switcherOptionsList.size()) {
										clickedIndex = m_switcherOptionsList.size()-1;
									}		
									String item = m_switcherOptionsList.get(clickedIndex);
									
									if (item != null) {
										refreshListContent(item);
									}
								}
							}
								
							// The switcher closes on any release; a release outside its rect
							// changes nothing else.
							lsv.setVisibility(View.INVISIBLE);
							controlTouchlight.setVisibility(View.INVISIBLE);
							isHoldingCenterCtrl = false;
						} else { // Show selection feedback on press
							if (lsvViewRect.contains((int)event.getX(), (int)event.getY()) == true) {
								// Same mapping as on release, recomputed on every move so the
								// highlight follows the finger.
								int newClickedIndex = (int)((event.getY()-lsvViewRect.top)/lsvViewRect.height()*lsv.getCount());
								
								if (newClickedIndex > m_switcherOptionsList.size()) {
									newClickedIndex = m_switcherOptionsList.size()-1;
								}
								
								if (newClickedIndex < 0) {
									newClickedIndex = 0;
								}
								
								// Highlighting and the toast run only when the row changes, not on
								// every move within one row.
								if (newClickedIndex != clickedIndex) {
									clickedIndex = newClickedIndex;									
									
									// Row i is read as child count-1-i, so the lookup walks the
									// children from the last one backward; only the row matching
									// clickedIndex is tinted, the others are reset to black.
									for (int i = 0; i < lsv.getCount(); i++) {
										if (i != clickedIndex) {
											
											// Determine proper index
											View _v; 
											
											_v = lsv.getChildAt(lsv.getCount()-i-1);
										
											if (_v != null) {
												View _vSL = _v.findViewById(R.id.selectorlight);
			
												if (_vSL != null) {
													_vSL.setBackgroundColor(Color.BLACK);
												}
											}
												
										} else {
											
											// Determine proper index
											View _v; 
											
											_v = lsv.getChildAt(lsv.getCount()-i-1);
											
											if (_v != null) {
												View _vSL = _v.findViewById(R.id.selectorlight);
			
												if (_vSL != null) {
													_vSL.setBackgroundColor(themeButtonTint);
												}
											}
										}
									}									
									// invalidateViews redraws every row with its new color.
									lsv.invalidateViews();
									
									// Deploy selector content toast
										if (m_switcherOptionsList != null && selectorProgress != null) {
											if (clickedIndex > m_switcherOptionsList.size()) {
												clickedIndex = m_switcherOptionsList.size()-1;
											}
											
											if (clickedIndex < 0) {
												clickedIndex = 0;
											}
											
											// Each key maps to its title string for the toast.
											String item = m_switcherOptionsList.get(clickedIndex);
											
											if (item.equals("artists")) {
												selectorProgress.setText(getResources().getString(R.string.denominator_title_artists));										
											} else if (item.equals("albums")) {
												selectorProgress.setText(getResources().getString(R.string.denominator_title_albums));
											} else if (item.equals("alltracks")) {
												selectorProgress.setText(getResources().getString(R.string.denominator_title_alltracks));
											} else if (item.equals("genres")) {
												selectorProgress.setText(getResources().getString(R.string.denominator_title_genres));
											} else if (item.equals("playlists")) {
												selectorProgress.setText(getResources().getString(R.string.denominator_title_playlists));
											}
											// Show selector layout
											selectorProgress.show();
										}
									return true;
								}
							}
						}
					}
					return true;
				}
			});
		}
	
		if (control_button != null) {
			control_button.setOnTouchListener(new View.OnTouchListener() {
				
				// Opens the switcher on the first ACTION_DOWN of a gesture and forwards every
				// later event of it; a null event is the only one reported as not consumed.
				public boolean onTouch(View v, MotionEvent event) {
					boolean consumed = true;
					
					if (event == null) {
						consumed = false;
					} else {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							if (! isHoldingCenterCtrl) {
								if (lsv != null) {
									lsv.setVisibility(View.VISIBLE);
								}
								if (controlTouchlight != null) {
									controlTouchlight.setVisibility(View.VISIBLE);
								}
								if (rollInAnimation != null) {
									rollInAnimation.reset();
								}
								if (fadeInAnimation != null) {
									// Sets the flash animation used by the fade-in controller to
									// 200 ms.
									fadeInAnimation.setDuration(200);
								}
									
								if (lsv != null) {
									lsv.scheduleLayoutAnimation();
									
									if (fadeInLayoutAnimation != null) {
										fadeInLayoutAnimation.start();
									}
									// getGlobalVisibleRect returns false when no part of the view
									// is visible; the switcher listener ignores events while this
									// is false.
									hasValidLSVRect = lsv.getGlobalVisibleRect(lsvViewRect);
								} else {
									hasValidLSVRect = false;
								}
								control_button.getGlobalVisibleRect(lsvButtonRect);
								
								// -1 matches no row, so the first move over any row counts as a
								// change and lights that row.
								clickedIndex = -1;
								isHoldingCenterCtrl = true;
								
								// Clears row backgrounds left over from the previous opening.
								for (int i = 0; i < lsv.getCount(); i++) {
									if (lsv.getChildAt(i) != null) {
										lsv.getChildAt(i).setBackgroundColor(Color.BLACK);
									}
								}
							}
						} else {
							if (isHoldingCenterCtrl) {
								if (rollInAnimation != null) {
									rollInAnimation.reset();
								}
								if (event != null && lsvButtonRect != null && lsv != null) {
									// Adding the button's screen origin turns button-local
									// coordinates into screen coordinates, which the switcher
									// compares with lsvViewRect: a button at left 40, top 900
									// turns a touch at (10, -300) into (50, 600).
									event.setLocation(event.getX()+lsvButtonRect.left, event.getY()+lsvButtonRect.top);
									lsv.dispatchTouchEvent(event);
								}
							}
						}
					}
					
					return consumed;
				}
			});
		}
		
		// Set listener for abc button
		if (abc_button != null) {
			abc_button.setOnTouchListener(new View.OnTouchListener() {
				
				public boolean onTouch(View v, MotionEvent event) {
					
					// Same pattern as the center button: the first ACTION_DOWN shows the strip and
					// records both rects, and later events are shifted by the button's origin and
					// sent to the strip, whose ACTION_UP clears isHoldingAbcCtrl.
					if (event.getAction() == MotionEvent.ACTION_DOWN && !isHoldingAbcCtrl) {
						abc.setVisibility(View.VISIBLE);
						abcTouchlight.setVisibility(View.VISIBLE);
						
						abc.getGlobalVisibleRect(abcViewRect);
						abc_button.getGlobalVisibleRect(abcButtonRect);
							
						isHoldingAbcCtrl = true;
					} else {
						event.setLocation(event.getX()+abcButtonRect.left, event.getY()+abcButtonRect.top);
						abc.dispatchTouchEvent(event);
					}
				return true;
				}
			});
		}
		
		// Set listener for playlist button
		if (pl_button != null) {
			pl_button.setOnTouchListener(new View.OnTouchListener() {
				
				public boolean onTouch(View v, MotionEvent event) {
					
					// Shows the playlist overlay with a fly-in, records both rects and fills in
					// currentPlaylistName; later events go to pl's listener in screen coordinates.
					if (event.getAction() == MotionEvent.ACTION_DOWN && !isHoldingPlCtrl) {
						pl.setVisibility(View.VISIBLE);
						playlistTouchlight.setVisibility(View.VISIBLE);
							
						// reset lets the animation play from its start on every opening.
						flyRightAnimation.reset();
						pl.startAnimation(flyRightAnimation);
						
						pl.getGlobalVisibleRect(plViewRect);
						pl_button.getGlobalVisibleRect(plButtonRect);
						
						TextView _plname = (TextView)pl.findViewById(R.id.lister_playlist_name);
						
						// Set Playlist name
						_plname.setText(currentPlaylistName);
						
						isHoldingPlCtrl = true;
					} else {
						event.setLocation(event.getX()+plButtonRect.left, event.getY()+plButtonRect.top);
						pl.dispatchTouchEvent(event);
					}
				return true;
				}
			});
		}
	
		// Add a listener for long click
		myView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	
			// The position is kept for the dialog that opens next; the dialog ID depends on
			// typeID, and for typeID 6 the first item opens none.
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				
				longClickedItemPos = position;
				
				switch (typeID) {
				case 1:
				case 7:
				case 11:
				case 12:
				case 13:
					showDialog(3);
					break;
				case 2:
					showDialog(7);
					break;
				case 3:
					showDialog(5);
					break;
				case 6:
					// Skip the first item
					if (position != 0) {
						showDialog(5);
					}
					break;
				case 4:
					showDialog(6);
					break;
				case 5:
					showDialog(4);
					break;
				}
								
				// Marks the long click so onItemClick skips the click that may follow it.
				fromLongClick = true;
				return true;
			}
		});
		
		// On item click, start playback or open the selected content.
		myView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
			public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
				// A click right after a long click only clears the flag.
				if (fromLongClick == true) {
					fromLongClick = false;
				} else {
					
					int newTypeID;
					Bundle myBundle;
					
					// Shortcut entry: open the artist's content
					if (typeID != 13) {
						// For any typeID but 13, an item whose resID is -3 opens type 7 using the
						// artist of the first list item, not of the clicked one.
						if (m_listItems.get(position).resID == -3) {
							myBundle = new Bundle();
							newTypeID = 7;
							
							myBundle.putInt("typeID",newTypeID);
							myBundle.putInt("contentID",m_listItems.get(0).artistID);
							myBundle.putInt("extraID",-1);
							myBundle.putLong("currentPlaylistID", currentPlaylistID);
							myBundle.putString("textField", m_listItems.get(0).Artist);
							// myIntent is reused for every launch; putExtras merges into its
							// existing extras, and since every launch writes the same five keys,
							// each launch replaces the previous values.
							myIntent.putExtras(myBundle);
							
							startActivityForResult(myIntent, 25);
							return;
						}
					}
					
					// Track-type lists start playback at the position; the others relaunch this
					// activity with request code 25 and a narrower type: 2 opens 6, 3 and 6 open
					// 11, and 4 opens 12.
					switch (typeID) {
					case 1:
					case 7:
					case 11:
					case 12:
						startMediaPlayer(position);
						break;
					case 2:
						myBundle = new Bundle();
						newTypeID = 6;
		
	//					Set destination activity parameters
						myBundle.putInt("typeID",newTypeID);
						myBundle.putString("textField", m_listItems.get(position).Artist);
						myBundle.putInt("extraID",-1);
						myBundle.putLong("currentPlaylistID", currentPlaylistID);
						myBundle.putInt("contentID",m_listItems.get(position).artistID);
						myIntent.putExtras(myBundle);
						startActivityForResult(myIntent, 25);
					
						break;
					case 3:
						myBundle = new Bundle();
						newTypeID = 11;
		
	//					Set destination activity parameters
						myBundle.putInt("typeID",newTypeID);
						myBundle.putInt("contentID",m_listItems.get(position).albumID);
						myBundle.putInt("extraID",-1);
						myBundle.putLong("currentPlaylistID", currentPlaylistID);
						myBundle.putString("textField", m_listItems.get(position).Album);
						myIntent.putExtras(myBundle);
						startActivityForResult(myIntent, 25);
					
						break;
					case 4:
						myBundle = new Bundle();
						newTypeID = 12;
		
	//					Set destination activity parameters
						myBundle.putInt("typeID",newTypeID);
						myBundle.putInt("contentID",m_listItems.get(position).genreID);
						myBundle.putInt("extraID",-1);
						myBundle.putLong("currentPlaylistID", currentPlaylistID);
						myBundle.putString("textField", m_listItems.get(position).Genre);
						myIntent.putExtras(myBundle);
						
						startActivityForResult(myIntent, 25);
						break;
					case 5:
						myBundle = new Bundle();
						// Playlists open in playlistBrowser with a fresh intent and no result is
						// requested.
						Intent intent = new Intent(myContext, playlistBrowser.class);
		
		
	//					Set destination activity parameters
						myBundle.putLong("playlistID",m_listItems.get(position).playlistID);
						myBundle.putLong("currentPlaylistID", currentPlaylistID);
						intent.setFlags(1);
						intent.putExtras(myBundle);
						
						// Connect and start playlist browser
				        startActivity(intent);
						break;
						
					// Same as type 3, except that extraID carries the item's artistID instead of
					// -1.
					case 6:
							myBundle = new Bundle();
							newTypeID = 11;
			
		//					Set destination activity parameters
							myBundle.putInt("typeID",newTypeID);
							myBundle.putInt("contentID",m_listItems.get(position).albumID);
							myBundle.putInt("extraID", m_listItems.get(position).artistID);
							myBundle.putLong("currentPlaylistID", currentPlaylistID);
							myBundle.putString("textField", m_listItems.get(position).Album);
							myIntent.putExtras(myBundle);
							startActivityForResult(myIntent, 25);
						
							break;
					}
				}
			}
		});
	}
}
