/*
 * Animation listener that applies a chosen sort order to the shared playback queue when the
 * animation ends. It then reloads the playlist, refreshes the action bar title and subtitle while
 * the fragment's action mode is active, and animates the list back in. The start and repeat
 * callbacks do nothing.
 */
package com.sysatra.lithiumplayer.fragments;

import android.support.v7.app.ActionBarActivity;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import com.common.android.ui.anim.AnimationHelper;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.data.PlaybackQueue;
import com.sysatra.lithiumplayer.model.MediaComparators;
import com.sysatra.lithiumplayer.services.LithiumMusicService;
import com.sysatra.lithiumplayer.ui.dialogs.SortPlaylistDialog;
import com.sysatra.lithiumplayer.util.FormatUtils;

class SortAnimationListener implements Animation.AnimationListener {
	
	final BasePlayListFragment fragment;
	final SortPlaylistDialog.SortOrder sortMode;
	
	SortAnimationListener(BasePlayListFragment owner, SortPlaylistDialog.SortOrder mode) {
		fragment = owner;
		sortMode = mode;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Each sort mode maps to one queue operation. A mode with no case leaves the queue as it
		// was, but the playlist still reloads.
		switch (sortMode) {
		    case BY_ARTIST:
                PlaybackQueue.getInstance().sortQueue(new MediaComparators.ArtistComparator(), true);
		    break;
		    case BY_DURATION:
                PlaybackQueue.getInstance().sortQueue(new MediaComparators.DurationComparator(), true);
		    break;
		    case BY_TRACK:
                PlaybackQueue.getInstance().sortQueue(new MediaComparators.NameComparator(), true);
		    break;
		    case RANDOM:
                PlaybackQueue.getInstance().shuffleQueue(true);
		    break;
		    case REVERSE:
                PlaybackQueue.getInstance().reverse(true);
		    break;
		}
		
		// The flag is set before reloadPlaylist runs, so the reload sees it set.
		fragment.needsReload = true;
		fragment.reloadPlaylist();
		
		// isAdded guards getActivity and getString, which need an attached fragment. The subtitle
		// shows queue time left minus the current position. For example, 600000 ms left at
		// position 45000 ms formats 555000 ms.
		if (fragment.isAdded() && fragment.actionModeActive) {
            ((ActionBarActivity)fragment.getActivity()).getSupportActionBar()
                .setTitle(fragment.getString(R.string.genre_ntracks,
                    PlaybackQueue.getInstance().size()));
            ((ActionBarActivity)fragment.getActivity()).getSupportActionBar()
                .setSubtitle(fragment.getString(R.string.playback_time_remaining,
                    FormatUtils.formatDuration (
                        PlaybackQueue.getInstance().getRemainingDuration() - 
                        LithiumMusicService.getPlaybackPosition())));
        }
		
		// Brings the list back in over 300 ms with a decelerating curve once the queue is
		// rearranged.
		fragment.listView.startAnimation (AnimationHelper.createInAnimation(
		    300, new DecelerateInterpolator()));
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		/* ignore */
	}

	@Override
	public void onAnimationStart(Animation animation) {
		/* ignore */
	}
}
