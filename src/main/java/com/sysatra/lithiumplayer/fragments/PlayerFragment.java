/*
 * Drives the now-playing screen: it shows the title, artist, album and cover of the service's
 * current track, and forwards gestures from the PlayerInterface view to static LithiumMusicService
 * controls. Track changes reach setTrack from onResume and from a broadcast receiver that is
 * registered in onStart and removed in onStop. setTrack then starts fade and cover animations,
 * with listener objects attached. When cover art loads, CoverLoadCallback sets an override color,
 * either a palette color or the theme color, and refreshColors applies it if it changed. The three
 * queue buttons load the current album's tracks on an AsyncTask and hand the list to a callback
 * chosen by the button.
 */
package com.sysatra.lithiumplayer.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysatra.lithiumplayer.AppSettings;
import com.sysatra.lithiumplayer.BitmapCache;
import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.activities.BaseActivity;
import com.sysatra.lithiumplayer.data.MediaQueries;
import com.sysatra.lithiumplayer.data.PlaybackQueue;
import com.sysatra.lithiumplayer.library.BaseLibraryFragment;
import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.services.LithiumMusicService;
import com.sysatra.lithiumplayer.util.DisplayUtils;
import com.sysatra.lithiumplayer.util.FormatUtils;
import com.sysatra.lithiumplayer.util.PaletteColorTask;
import com.sysatra.lithiumplayer.views.OnScreenVolumeControls;
import com.sysatra.lithiumplayer.views.PlayerInterface;
import com.sysatra.lithiumplayer.views.TriToggleButton;

import java.util.ArrayList;

/**
 * Fragment for the players main UI
 *
 */
public class PlayerFragment extends BaseLibraryFragment implements View.OnClickListener, PaletteColorTask.ColorCallback, PlayerInterface.Listener {
	
	/**
	 * Static, so the task holds no implicit reference to the fragment; it reads the service's
	 * current track when it runs, not the fragment's field.
	 */
	static class AlbumTracksLoadTask extends AsyncTask<Void, Object, ArrayList<Track>>{
		public static interface AlbumTracksCallback{
			public void onAlbumTracksLoaded(ArrayList<Track> data);
		}
		
		private AlbumTracksCallback callback;
		
		public AlbumTracksLoadTask(AlbumTracksCallback callback) {
			this.callback = callback;
		}
		
		protected ArrayList<Track> loadAlbumTracks(Void... params) {
			ArrayList<Track> trackList = new ArrayList<Track>();
			// Returns an empty list when there is no current track, no callback, or a negative
			// album id.
			if(LithiumMusicService.currentTrack != null && callback != null){
				long albumId = LithiumMusicService.currentTrack.getAlbumId(); 
				if(albumId >= 0){
					Cursor tracks = MediaQueries.getAlbumTracks(MainApp.getInstance(), albumId);
					// Any exception while reading rows is swallowed, so the rows read before the
					// failure are still returned.
					try{
						if(tracks != null && tracks.moveToFirst()){
							do{
								trackList.add(Track.fromCursor(tracks));
							} while(tracks.moveToNext());
						}
					}catch(Exception e){
					}finally{
						// The cursor is closed in every case once reading ends.
						if(tracks != null && !tracks.isClosed()) {
							tracks.close();
						}
					}
				}
			}
			return trackList;
		}

		/**
		 * Runs on the UI thread via onPostExecute; the callback receives the list even when it is
		 * empty.
		 */
		protected void deliverResult(ArrayList<Track> data){
			if(callback != null){
				callback.onAlbumTracksLoaded(data);
			}
		}
		
		@Override
		protected ArrayList<Track> doInBackground(Void... params) {
			return loadAlbumTracks(params);
		}
		
		@Override
		protected void onPostExecute(ArrayList<Track> result) {
			deliverResult(result);
		}
	}
	
	private class NewTrackReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the new-track action is handled; the extra is cast to Track and goes through
			// setTrack's change check.
			if(intent.getAction().equals("com.sysatra.lithiumplayer.brdcst.newtrack")){
				setTrack((Track) intent.getSerializableExtra(LithiumMusicService.EXTRA_TRACK));
			}
		}
	}
	
	class CoverLoadCallback extends BitmapCache.ArtCallback {
		public CoverLoadCallback(long artId) {
			super(artId);
		}
		
		@Override
		public void onArtLoaded(String path, boolean thumb) {
			// Results for an album other than the current track's do not change the colors; the
			// cover-in animation still restarts either way.
			if(artId == currentTrack.getAlbumId()){
				if(currentTrack.isOnline()){
					// Show placeholder for streams
					coverView.setImageResource(R.drawable.ic_cover_stream);
				}else{
					if(AppSettings.getInstance().dynamicColors){
						Bitmap bmp = null;
						// A bitmap is fetched only for thumbnails; otherwise PaletteColorTask is
						// started with null.
						if(thumb) {
							bmp = MainApp.getInstance().getBitmap(path);
						}
						new PaletteColorTask(bmp, PlayerFragment.this).execute();
					}else{
						// With dynamic colors off, the theme color becomes the override so that
						// refreshColors applies it.
						AppSettings.setOverrideColor(AppSettings.getInstance().getThemeColor());
					}
				}
				refreshColors();
			}
			// The animation is reset and its listener cleared so it restarts from the beginning
			// without a stale callback.
			coverInAnim.reset();
			coverInAnim.setAnimationListener(null);
			coverView.startAnimation(coverInAnim);
		}
		
		@Override
		public int getFallbackResId() {
			return R.drawable.bg_transparent;
		}
		
	}
	
	/**
	 * Static and persisted under "pref_key_player_fragment_cover_receded"; onCreate reloads it and
	 * onViewCreated and setTrack use it to apply the 0.8 scale.
	 */
	public static boolean coverReceded = false;

	OnScreenVolumeControls volumeControls;
	ImageView coverView;
	TextView trackView, artistView, albumView;
	private PlayerInterface playerInterface;
	TriToggleButton repeatToggle;
	ImageButton shuffleButton;
	View sidebar;
	boolean recedeRunning = false;
	/**
	 * Starts at Integer.MIN_VALUE so that, in practice, the first track triggers the cover
	 * animation path in setTrack.
	 */
	private long lastCoverAlbumId = Integer.MIN_VALUE;
	
	Animation coverInAnim;
	private Animation coverOutAnim;
	long animDuration;
	private NewTrackReceiver newTrackReceiver;
	Track currentTrack;
	CoverLoadCallback coverLoader;
	View tracklistButton, insertNextButton, insertEndButton;
	private boolean showcaseShown = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created with art id -1 before any track is known.
		coverLoader = new CoverLoadCallback(-1L);
		coverReceded = MainApp.getPreferences().getBoolean("pref_key_player_fragment_cover_receded", false);
		showcaseShown = MainApp.getPreferences().getBoolean("pref_key_sc_player_shown", false);
		// Not retained, so the fragment and its animations are rebuilt with the activity.
		setRetainInstance(false);
		loadAnimations();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// setTrack ignores a track with the same audio id, so resuming with an unchanged track
		// starts no animations.
		setTrack(LithiumMusicService.currentTrack);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Registers only when no receiver exists; onStop unregisters it and nulls the field so the
		// next onStart registers a fresh one.
		if(newTrackReceiver == null){
			newTrackReceiver = new NewTrackReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.sysatra.lithiumplayer.brdcst.newtrack");
			getActivity().registerReceiver(newTrackReceiver, filter);
		}
	}
	
	@Override
	public void onStop(){
		super.onStop();
		if(newTrackReceiver != null){
			try{
				// Failures while unregistering are ignored, and the field is cleared regardless.
				getActivity().unregisterReceiver(newTrackReceiver);
			}catch(Exception ignore){}
			newTrackReceiver = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.player, container, false);
		playerInterface = (PlayerInterface)root.findViewById(R.id.playerInterface1);
		artistView = (TextView)root.findViewById(R.id.textViewArtist);
		trackView = (TextView)root.findViewById(R.id.textViewTrack);
		albumView =  (TextView)root.findViewById(R.id.textViewAlbum);
		repeatToggle = (TriToggleButton) root.findViewById(R.id.triToggleButton1);
		sidebar = root.findViewById(R.id.sidebar);
		coverView = (ImageView) root.findViewById(R.id.quadraticImageView1);
		shuffleButton = (ImageButton) root.findViewById(R.id.imageButton1);
		volumeControls = (OnScreenVolumeControls)root.findViewById(R.id.volumeControls);
		volumeControls.setVisibility(AppSettings.getInstance().onscreenVolumeEnabled ? View.VISIBLE : View.GONE);
		
		repeatToggle.setColorFilter(AppSettings.getInstance().getActiveColor());
		shuffleButton.setColorFilter(AppSettings.getInstance().getActiveColor());
		
		if(PlaybackQueue.getInstance().isShuffle()){
			shuffleButton.setImageResource(R.drawable.ic_shuffle_on);
		}else {
			shuffleButton.setImageResource(R.drawable.ic_shuffle_off);
		}
		shuffleButton.setOnClickListener(
				new ShuffleClickListener(this));
		// Repeat modes map to toggle states OFF 0, ALL 1 and ONE 2.
		switch(PlaybackQueue.getInstance().getRepeatMode()){
		case ALL:
			repeatToggle.setState(1);
			break;
		case OFF:
			repeatToggle.setState(0);
			break;
		case ONE:
			repeatToggle.setState(2);
			break;
		default:
			break;
		}
		repeatToggle.setOnClickListener(new RepeatClickListener(this));
		// The album text starts as a single space until updateAlbumText fills it.
		albumView.setText(" ");
		
		coverView.setOnClickListener(this);
		
		tracklistButton = root.findViewById(R.id.imageButtonTracklist);
		insertNextButton = root.findViewById(R.id.imageButtonInsertNext);
		insertEndButton = root.findViewById(R.id.imageButtonInsertEnd);
		tracklistButton.setOnClickListener(this);
		insertNextButton.setOnClickListener(this);
		insertEndButton.setOnClickListener(this);
		playerInterface.setPlayerInterfaceListener(this);
 		
		return root;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		if(LithiumMusicService.currentTrack != null){
			trackView.setText(LithiumMusicService.currentTrack.getTitle());
			artistView.setText(LithiumMusicService.currentTrack.getArtist());
			updateAlbumText();
			refreshColors();
		}else{
			trackView.setText(getString(R.string.playlist_empty));
		}
		
		// Pivoting at the top-left corner makes the 0.8 scale shrink the cover toward that corner.
		coverView.setPivotX(0);
		coverView.setPivotY(0);
		// Colors initialization
		refreshColors();
		// Restores the receded layout: the cover is at 80% and the sidebar and album text are
		// visible.
		if(coverReceded){
			coverView.setScaleX(0.8f);
			coverView.setScaleY(0.8f);
			sidebar.setVisibility(View.VISIBLE);
			albumView.setVisibility(View.VISIBLE);
			sidebar.setAlpha(1.0f);
		}
		view.setTag(R.integer.view_tag_page, Integer.valueOf(1));
		
	    FormatUtils.setTypeface(trackView, FormatUtils.FontFace.ROBOTO_BOLD);
	    FormatUtils.setTypeface(artistView, FormatUtils.FontFace.ROBOTO_LIGHT);
	    FormatUtils.setTypeface(albumView, FormatUtils.FontFace.ROBOTO_LIGHT);
	    // TextViews scroll as a marquee only while selected, so all three are marked selected.
	    trackView.setSelected(true);
	    artistView.setSelected(true);
	    albumView.setSelected(true);
		super.onViewCreated(view, savedInstanceState);
	}
	
	private void updateAlbumText() {
	
		// Album text is written only for an album id of 0 or more; otherwise the previous text
		// remains.
		if(albumView != null && LithiumMusicService.currentTrack != null && LithiumMusicService.currentTrack.getAlbumId() >= 0){
			albumView.setText(LithiumMusicService.currentTrack.getAlbum());
		}
	}
	
	public boolean handleTouch(MotionEvent event){
		// Returns false before the view exists.
		return playerInterface != null && playerInterface.onTouchEvent(event);
	}
	
	public void collapsePlayer(){
		// Pauses the interface unless the device type is TABLET and DisplayUtils also reports a
		// tablet.
		if(MainApp.deviceType != MainApp.DeviceType.TABLET || !DisplayUtils.isTablet(getActivity())) {
			playerInterface.pause();
		}
	}
	
	public void showPlayerInterface(){
		playerInterface.setVisibility(View.VISIBLE);
		playerInterface.resume();
		volumeControls.setVisibility(AppSettings.getInstance().onscreenVolumeEnabled ? View.VISIBLE : View.GONE);
		refreshColors();
	}
	
	/**
	 * Last color applied by refreshColors; starts at 0.
	 */
	int lastColor = 0;
	
	public void refreshColors(){
		// Posts only when the active color differs from the last one applied and the view exists.
		// For example, a first call with color X posts once, and repeated calls with X do nothing
		// until the color changes.
		if(lastColor != AppSettings.getInstance().getActiveColor() && getView() != null){
			lastColor = AppSettings.getInstance().getActiveColor();
			getView().post(new 
					ColorFilterRunnable(this));
		}
	}
	
	@Override
	public void enableActionMode(){
		super.enableActionMode();
		// Needs a created view, which volumeControls being set indicates; the player showcase then
		// appears once and is recorded in preferences.
		if(isAdded() && volumeControls != null){
			volumeControls.hideControls();
			showPlayerInterface();
			if(!showcaseShown) {
				((BaseActivity) getActivity()).showShowcase(playerInterface, R.string.showcase_title_playerinterface, R.string.showcase_message_playerinterface);
				MainApp.getPreferences().edit().putBoolean("pref_key_sc_player_shown", true).apply();
				showcaseShown = true;
			}
		}
	}
	
	@Override
	public void disableActionMode() {
		super.disableActionMode();
		if(isAdded()){
			collapsePlayer();
		}
	}

	@Override
	public void loadContent(ContentType reason) {
	}
	
	@Override
	public void markForRefresh(){
	}

	private void loadAnimations(){
		coverOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.player_cover_out);
		coverInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.player_cover_in);
		// The cover-in duration is also used for the title and artist fades in setTrack.
		animDuration = coverInAnim.getDuration();
		((AnimationSet)coverOutAnim).getAnimations().get(0).setAnimationListener(new CoverAnimationListener(this));
	}
	
	private void setTrack(Track track){
		// Ignores null and a track with the same audio id as the one already shown.
		if(track != null && (this.currentTrack == null || this.currentTrack.getAudioId() != track.getAudioId())){
			this.currentTrack = track;
			
			// A new album or a stream runs the full cover-out animation; a track from the same
			// album only fades the text, with TrackTextAnimListener attached to the title fade.
			if(lastCoverAlbumId != this.currentTrack.getAlbumId() || this.currentTrack.isOnline()){
				lastCoverAlbumId = this.currentTrack.getAlbumId();
				// Earlier fades are cancelled and their listeners cleared so that a quick second
				// change does not trigger their callbacks.
				trackView.animate().setListener(null).cancel();
				artistView.animate().setListener(null).cancel();
				trackView.animate().setDuration(animDuration).alpha(0);
				artistView.animate().setDuration(animDuration).alpha(0);

				if(coverReceded){
					albumView.animate().setListener(null).cancel();
					albumView.animate().setDuration(animDuration).alpha(0);
					// In receded mode the cover is kept at 0.8 before the out animation.
					coverView.setScaleX(0.8f);
					coverView.setScaleY(0.8f);
				}
				coverOutAnim.reset();
				coverView.startAnimation(coverOutAnim);
			}else{
				trackView.animate().setListener(null).cancel();
				artistView.animate().setListener(null).cancel();
				artistView.animate().setDuration(animDuration).alpha(0);
				trackView.animate().setDuration(animDuration).setListener(new TrackTextAnimListener(this)).alpha(0);
			}
		}
	}
	
	/**
	 * Handler for click events
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.quadraticImageView1:
			// Streams cannot recede the cover.
			if(currentTrack != null && !currentTrack.isOnline()){
				recedeCover();
			}
			break;
		case R.id.imageButtonTracklist:
			// Queue actions need a track, no cover recede running, a visible sidebar and a
			// non-remote track.
			if(currentTrack != null && !recedeRunning && sidebar.getVisibility() == View.VISIBLE){
				// All three queue buttons load the album's tracks the same way and differ only in
				// the callback that receives the list.
				if(!LithiumMusicService.isRemoteTrack()){
					new AlbumTracksLoadTask(new AlbumTrackPickCallback(this)).execute();
				}
			}
			break;
		case R.id.imageButtonInsertNext:
			if(currentTrack != null && !recedeRunning && sidebar.getVisibility() == View.VISIBLE){
				if(!LithiumMusicService.isRemoteTrack()){
					new AlbumTracksLoadTask(new AddNextCallback(this)).execute();
				}
			}
			break;
		case R.id.imageButtonInsertEnd:
			if(currentTrack != null && !recedeRunning && sidebar.getVisibility() == View.VISIBLE){
				if(!LithiumMusicService.isRemoteTrack()){
					new AlbumTracksLoadTask(new QueueAddCallback(this)).execute();
				}
			}
			break;
		}
	}

	/**
	 * Receded mode = cover scaled to 80%
	 */
	final void recedeCover(){
		// Does nothing while a recede is running, before the view exists, or for a remote track.
		if(!recedeRunning && coverView != null && !LithiumMusicService.isRemoteTrack()){
			// The animation reverses the current mode: unrecede when receded, recede otherwise.
			Animation recedeAnim = AnimationUtils.loadAnimation(getActivity(), coverReceded ? R.anim.unrecede_cover : R.anim.recede_cover);
			coverView.setAnimation(null);
			// The scale is reset to 1 so that the animation starts from the unscaled cover;
			// CoverRecedeListener follows it to its end.
			coverView.setScaleX(1);
			coverView.setScaleY(1);
			recedeAnim.setAnimationListener(new CoverRecedeListener(this));
			coverView.startAnimation(recedeAnim);
		}
	}

	/**
	 * Callback from PaletteColorTask when finished loading dynamic color
	 */
	@Override
	public void onColorReady(int color) {
		// The palette color becomes the override and is applied at once if it differs from the
		// last color.
		AppSettings.setOverrideColor(color);
		refreshColors();
	}
	
	/**
	 * Callback from PlayerInterface
	 */
	@Override
	public void onSwipeForward() {
		LithiumMusicService.skipNext();
	}
	
	/**
	 * Callback from PlayerInterface
	 */
	@Override
	public void onSwipeBack() {
		LithiumMusicService.skipBack();
	}
	
	/**
	 * Callback from PlayerInterface
	 */
	@Override
	public void onSeekTo(int position) {
		LithiumMusicService.seek(position);
	}
	
	/**
	 * Callback from PlayerInterface
	 */
	@Override
	public void onTogglePlay() {
		LithiumMusicService.toggle();
	}
	
	/**
	 * Callback from PlayerInterface
	 */
	@Override
	public void onHoldStart() {
		LithiumMusicService.cancelFadeService();
	}
	
	/**
	 * Callback from PlayerInterface
	 */
	@Override
	public void onDragStart() {
		// Repeat and shuffle are hidden while dragging; onReset shows them again.
		repeatToggle.setVisibility(View.INVISIBLE);
		shuffleButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * Callback from PlayerInterface
	 */
	@Override
	public void onReset() {
		repeatToggle.setVisibility(View.VISIBLE);
		shuffleButton.setVisibility(View.VISIBLE);
	}
}
