/*
 * An Android activity that keeps list, view, animation and theme state for a music list screen,
 * and receives preference-change and media-scanner-connection callbacks. Its broadcast receiver
 * shows a blinking progress indicator while the media scanner runs. When the scan finishes, it
 * hides the indicator and calls fillList with the current typeID, extraContentString and
 * extraContentID. An add-button broadcast carries a row position into the long-click path. A
 * static helper asks MediaStore whether the external volume is being scanned, and a private check
 * compares the current time against an expiry date read from resources.
 */
package com.sysatra.lithiumplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Implementing both listener interfaces lets the activity itself be registered for
 * SharedPreferences changes and passed as the client of a MediaScannerConnection.
 */
public class ZPlayer 
	extends Activity 
	implements 
		SharedPreferences.OnSharedPreferenceChangeListener,
		MediaScannerConnection.MediaScannerConnectionClient {
	
	 /**
	  * Static, so the flag is shared by every instance of this activity in the process rather than
	  * reset per instance.
	  */
	 private static boolean isShuttingDown  		= false;	
	
	 /**
	  * These theme values are static and package-private, so other classes in the package can read
	  * them without a reference to the activity; each stays 0 until assigned.
	  */
	 static int themeColor  			= 0;
	 static int themeColorOpaque  		= 0;
	 static int themeButtonTint			= 0;
	 static int themeColorDark			= 0;
	 static int themeColorLight			= 0;
	 static int themeColorR  			= 0;
	 static int themeColorG    			= 0;
	 static int themeColorB    			= 0;
	 /**
	  * Unlike the other theme fields, this one starts at 2 rather than 0.
	  */
	 static int themeColorHighlight		= 2;
	 private static int nPreloadTracks	= 75;
	 
	 /**
	  * Static art-grabber flags, shared across instances and readable elsewhere in the package.
	  */
	 static boolean isArtGrabberRunning = false;
	 static boolean artGrabberConnectionError = false;
	
     private ArrayList<songItem> m_listItems 				= null;
     private ArrayList<songItem> m_bufferList 				= null;
     private ArrayList<String> m_switcherOptionsList 		= null;
     private ArrayAdapter<songItem> listArrayAdapter 		= null;
     private trackArrayAdapter track_adapter 				= null;
     private albumArrayAdapter album_adapter 				= null;
     private genreArrayAdapter genre_adapter 				= null;
     private artistArrayAdapter artist_adapter 				= null;
     private playlistArrayAdapter playlist_adapter 			= null;    
     private ImageButton currentlyPlayingButton 			= null;
     private ImageView progressIndicator 					= null;
     private Rect lsvViewRect 								= null;
     private Rect lsvButtonRect 							= null;
     private Rect abcViewRect 								= null;
     private Rect abcButtonRect 							= null;
     private Rect plViewRect 								= null;
     private Rect plButtonRect 								= null;
     private Rect change_button_rect 						= null;
     private Intent myIntent 								= null;
     private Intent resultData 								= null;
     private TextView titlebar_text 						= null;
     private ListView lsv 									= null;
     private ListView myView 								= null;
  
     private View playlistContentChangedNotifierView 		= null;
    
     private LayoutInflater inflater 						= null;
  
     private Animation fadeInAnimation 						= null;
     private Animation flyRightAnimation 					= null;
     private Animation playlistChangedAnimation 			= null;
     private AnimationDrawable softBlinkAnimation 			= null;
  
     private LayoutAnimationController fadeInLayoutAnimation 	= null;
    
     private Context myContext 								= null;  
     private FPSInterface mpInterface 						= null;    
     private Handler handler 								= null;
     private Thread allTracksFiller 						= null;
     private ServiceConnection mConnection					= null;   
    
     private SharedPreferences settings = null;
     private SharedPreferences colorsettings					= null;
  
     private IntentFilter filter							= null;

     private Menu optionsMenu 								= null;
   
     private boolean isHoldingCenterCtrl					= false;
     private boolean isHoldingAbcCtrl						= false;
     private boolean isHoldingPlCtrl						= false;
     private boolean doShowSeparators						= false;
     private boolean fromLongClick							= false;
     private boolean sortByTrackNr							= false;
     private boolean isMinorView							= false;
     private boolean isConnectedToMediaService				= false;
     private boolean calledFromBackground 					= false;
     private boolean hasCurrentlyPlayingButton				= false;
     private boolean instantAddToList					    = false;
     private boolean doRestrictFolder						= false;
     private boolean doRestrictFolderInternal				= false;
     private boolean hasPlaylistFromActivityResult		    = false;
     private boolean hasValidLSVRect						= false;
    
     private int instantAddToListWhat						= -1;
     private int typeID										= -1;
     private int clickedIndex								= -1;
     private int extraID									= 0;  
     private int longClickedItemPos							= -1;
     private int extraContentID								= 0;
     
     private int screenWidth     							= 0;
     private int screenHeight 								= 0;    
     
     /**
      * Message codes 1 to 8 are distinct, so a Handler can switch on a message's what value; a new
      * code must not reuse one of them.
      */
     final  int HANDLE_MESSAGE_LIST_HEAD_READY				= 1;
     final  int HANDLE_MESSAGE_LIST_TAIL_READY				= 2;
     final  int HANDLE_MESSAGE_LIST_ART_READY				= 3;
     final  int HANDLE_MESSAGE_UPDATE_TRACK					= 4;
     final  int HANDLE_MESSAGE_START_ART_GRABBER			= 5;
     final  int HANDLE_MESSAGE_STOP_ART_GRABBER				= 6;
     final  int HANDLE_MESSAGE_UPDATE_ART_GRABBER			= 7;
     final  int HANDLE_MESSAGE_PREVIEW_ART_GRABBER			= 8;
      
     /**
      * Numbering continues at 9 and 10, so these target codes never share a value with the message
      * codes above.
      */
     final  int TARGET_IS_CURRENTLY_PLAYING					= 9;
     final  int TARGET_IS_PLAYLIST							= 10;
     
    
     /**
      * These IDs start at -1 rather than 0 until they are assigned.
      */
     private long currentlyClickedPlaylistID 				= -1;
     private long currentPlaylistID							= -1;    
     private long currentAlbumID							= -1;   
     
     private String titleBarString 							= "";
     private String extraContentString						= "";  
     private String currentPlaylistName 					= "";
     private String musicFolder								= "";
     private String musicFolderInternal						= "";
  
     /**
      * The skip-to character starts as '!', which does not appear in myABC or myDigits.
      */
     private char abcSkipTo 								= '!';
  
     /**
      * 28 characters: '1', then A to Z, then '*'.
      */
     private String myABC 									= "1ABCDEFGHIJKLMNOPQRSTUVWXYZ*";
     private String myDigits 								= "0123456789";

     private View artGrabberProgressView					= null;
     private TextView artGrabberProgressText				= null;
     
     /**
      * Both items are created with the activity, so these fields are non-null from construction.
      */
     private songItem newItem  								= new songItem();   
     private songItem newABCItem  							= new songItem();   
     
     private View pl 										= null;
         
     private ImageButton abc_button							= null;
     private ImageButton control_button						= null;
     private ImageButton pl_button 							= null;
     
     private ImageView artGrabberPreview		 			= null;

     private updateListAllTracks trackLister     			= null;
    
   	 private MediaScannerConnection scannerConnection		= null;

   	 private int editedTrackPos								= -1;
 
   	 private Bitmap artGrabberPreviewBmp					= null;
   	 
   	 private Button artGrabberCancelButton					= null;
   	 
     // Create an anonymous implementation of BroadcastReceiver
     private BroadcastReceiver receiver = new BroadcastReceiver() {
    	 @Override
         public void onReceive(Context context, Intent intent) {
    		 // progressIndicator and softBlinkAnimation are dereferenced here, so they must be
    		 // assigned before this receiver is registered.
    		 if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_STARTED) == true) {
    			 progressIndicator.setVisibility(View.VISIBLE);
    			 softBlinkAnimation.start();
    		 }
    		 
    		 else if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED) == true) {
    			 // Stopping the blink before the refill leaves the indicator hidden and idle,
    			 // whatever fillList then does with the current typeID, extraContentString and
    			 // extraContentID.
    			 progressIndicator.setVisibility(View.INVISIBLE);
    			 softBlinkAnimation.stop();
    			
    			 // update the view
 				 fillList(typeID, extraContentString, extraContentID);
      		 }
    		 
    		else if (intent.getAction().equals(getString(R.string.broadcast_message_addbutton)) == true) {
    			
				 // A missing "position" extra yields -1, which the check below rejects, so nothing
				 // happens for such a broadcast.
				 int pos = intent.getIntExtra("position", -1);
				 
				 if (pos >= 0) {
					 // The row is handed over through the longClickedItemPos field rather than as
					 // an argument, so it has to be written before processLongClick(3) runs.
					 longClickedItemPos = pos;
					 processLongClick(3);					 
				 }
    		 }
         }
     };
     
     // a way to query MediaSCanner service w/o a Service to bind to
     public static boolean isMediaScannerScanning(Context c) {
    	    boolean result = false;
    	    // The scanner URI is queried for its volume column; a row comes back while a scan is
    	    // active.
    	    Uri scanUri = MediaStore.getMediaScannerUri();
    	    Cursor cursor = c.getContentResolver().query(scanUri, new String[] {MediaStore.MEDIA_SCANNER_VOLUME},    null, null, null);
    	    // A null cursor leaves the result false.
    	    if (null != cursor) {
    	        // Only exactly one row is accepted; zero rows or several rows also give false.
    	        if (cursor.getCount() == 1) {
    	            cursor.moveToFirst();
    	            // Compare with the constant first so that a null volume string gives false.
    	            // Only a scan of the "external" volume counts; an internal-volume scan reports
    	            // false.
    	            result = 
    	            		MediaStore.VOLUME_EXTERNAL.equals(cursor.getString(0));
    	        }
    	        // The cursor is closed whether or not the row matched, once it is non-null.
    	        cursor.close();
    	    }
    	    return result;
    	}     
     
  // Shows the trial expiry dialog once the expiry date from strings.xml has passed
  private void checkTrialValidity() {
	 	Calendar c = Calendar.getInstance(); 
	 	long currentTime = c.getTimeInMillis();
	 	// Date.parse reads the resource string in its legacy date format and returns epoch
	 	// milliseconds, the same unit as currentTime; an unparseable string throws
	 	// IllegalArgumentException here.
	 	long trialExpiryDate = Date.parse(getString(R.string.trial_expiry_date));
	 	// The comparison is strict, so the dialog appears only once the current time is past the
	 	// parsed instant, not at it.
	 	if (currentTime > trialExpiryDate)
	 		showDialog(11);
  }	   
     
}
