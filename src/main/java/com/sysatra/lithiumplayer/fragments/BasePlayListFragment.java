/*
 * Shows the shared playback queue as a drag-sortable list page in a pager, with reorder,
 * swipe-remove, sort, save and clear actions. A background loader builds a TrackListAdapter from
 * PlaybackQueue, and onLoadFinished puts it on the list, restores the scroll position and clears
 * the pending flags. Queue changes arrive as shared preference keys. While the page is active they
 * update the action bar and reload at once; otherwise they only set needsReload or
 * positionChanged, which onFragmentSelected applies later. A one-second timer runs while the page
 * is resumed or selected and refreshes the remaining-time subtitle.
 */
package com.sysatra.lithiumplayer.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.activities.BaseActivity;
import com.sysatra.lithiumplayer.activities.PagerActivity;
import com.sysatra.lithiumplayer.adapters.TrackListAdapter;
import com.sysatra.lithiumplayer.data.PlaybackQueue;
import com.sysatra.lithiumplayer.library.BaseLibraryFragment;
import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.services.LithiumMusicService;
import com.sysatra.lithiumplayer.ui.dialogs.PlaylistNameDialogFragment;
import com.sysatra.lithiumplayer.ui.dialogs.SortPlaylistDialog;
import com.sysatra.lithiumplayer.util.DisplayUtils;
import com.sysatra.lithiumplayer.util.FormatUtils;
import com.mobeta.android.dslv.DragSortListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class BasePlayListFragment extends BaseLibraryFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        LoaderManager.LoaderCallbacks<TrackListAdapter>,
        MenuItem.OnMenuItemClickListener,
        AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener,
        SortPlaylistDialog.OnSortSelectedListener,
        DragSortListView.DropListener,
        DragSortListView.RemoveListener,
        Serializable {

    /**
     * Identifies this fragment's loader in the LoaderManager; reloadPlaylist and
     * onFragmentDeselected must use the same id to restart or destroy it.
     */
    private final int loaderId = 87468;

    DragSortListView listView;
    private TextView emptyView;
    private ProgressBar progressBar;

    private TrackListAdapter adapter;
    /**
     * Previous first visible row, compared in onScroll to tell which way the list is moving.
     */
    private int lastFirstVisible = 0;
    /**
     * True from reloadPlaylist until the load finishes, is reset or is destroyed; it stops a
     * second load from starting while one runs.
     */
    private boolean loading = false;
    private Timer refreshTimer;
    /**
     * Static, so every instance shares one saved position; onLoadFinished uses it once and then
     * resets it to 0.
     */
    private static int savedScrollPosition;
    /**
     * Set on creation and whenever the queue's contents change; only onLoadFinished clears it.
     */
    boolean needsReload;
    /**
     * Set when the play position changes while the page is not active, so the next selection
     * redraws the rows.
     */
    private boolean positionChanged;

    /**
     * Static, so it holds only the context and no reference to the fragment while loading off the
     * main thread.
     */
    private static class PlaylistLoader extends AsyncTaskLoader<TrackListAdapter> {

        public PlaylistLoader(Context context) {
            super(context);

        }

        @Override
        public TrackListAdapter loadInBackground() {
            return buildPlaylist();
        }

        /**
         * Build the track list adapter
         */
        public TrackListAdapter buildPlaylist() {
            // Each load builds a new adapter over the queue's current contents.
            return new TrackListAdapter(getContext(), PlaybackQueue.getInstance(), true);
        }

        @Override
        public void onStartLoading() {
            // Starts a new background load every time loading starts, so no earlier result is
            // reused.
            forceLoad();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Starts true so the first selection of the page triggers a load.
        needsReload = true;
        positionChanged = false;
        setRetainInstance(false);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_playlist, container, false);

        listView = (DragSortListView) v.findViewById(android.R.id.list);
        emptyView = (TextView) v.findViewById(R.id.emptyText);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        // leave room for the status bar

        if (listView.getPaddingTop() < DisplayUtils.getStatusBarHeight(getActivity())) {
            // Adds the status bar height only when the top padding is smaller than it, e.g.
            // padding 0 with a 24 px bar becomes 24, while padding of 24 or more is left as it is.
            listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop() + DisplayUtils.getStatusBarHeight(getActivity()), listView.getPaddingRight(), listView.getPaddingBottom());
        }

        return v;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView.setVerticalFadingEdgeEnabled(false);
        listView.setDropListener(this);
        listView.setSelector(R.drawable.selector_list);
        listView.setDrawSelectorOnTop(true);
        listView.setRemoveListener(this);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        listView.setOnScrollListener(this);
        // Does nothing if a timer already runs, since onFragmentSelected may have started one.
        startRefreshTimer();

        // Loads only when the page is active and there is neither a result nor a running load;
        // reloadPlaylist still requires needsReload.
        if (actionModeActive && (!loading && adapter == null)) {
            reloadPlaylist();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Keeps the first visible row for the next load, or 0 when needsRefresh is set or there is
        // no list view.
        savedScrollPosition = listView != null && !needsRefresh ? listView.getFirstVisiblePosition() : 0;
        stopRefreshTimer();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the unregister in onDestroyView; preference keys are how queue changes reach
        // this fragment.
        MainApp.getPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    private void startRefreshTimer() {
        // The null check keeps at most one timer; after a 1000 ms delay it runs RefreshTask every
        // 1000 ms.
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            refreshTimer.schedule(new RefreshTask(), 1000, 1000);
        }
    }

    private void stopRefreshTimer() {
        if (refreshTimer != null) {
            // A cancelled Timer cannot schedule again, so the field is cleared and
            // startRefreshTimer creates a new one.
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The playlist actions are inflated only in action mode, but bindMenuItems still walks any
        // items already in the menu.
        if (actionModeActive) {
            inflater.inflate(R.menu.playlist_fragment, menu);
        }

        if (menu != null) {
            bindMenuItems(menu);
        }
    }

    /**
     * Search for specific menu items and bind their code
     * @param menu The menu
     */
    private void bindMenuItems(final Menu menu) {
        // Recurses into submenus so nested sort items are bound too; items with other ids keep
        // their own listeners.
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);

            if (item.getItemId() == R.id.menu_item_save ||
                    item.getItemId() == R.id.menu_item_sort_bytitle ||
                    item.getItemId() == R.id.menu_item_sort_byreverse ||
                    item.getItemId() == R.id.menu_item_sort_byrandom ||
                    item.getItemId() == R.id.menu_item_sort_byduration ||
                    item.getItemId() == R.id.menu_item_sort_byartist ||
                    item.getItemId() == R.id.menu_item_clear) {
                item.setOnMenuItemClickListener(this);
            }

            if (item.getSubMenu() != null) {
                bindMenuItems(item.getSubMenu());
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Any failure while unregistering is swallowed so view teardown continues.
        try {
            MainApp.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
        catch (final Exception ignored) {
            ;
        }
    }

    @Override
    public Loader<TrackListAdapter> onCreateLoader(final int id, final Bundle args) {
        return new PlaylistLoader(getActivity());
    }

    @Override
    public void onLoadFinished(final Loader<TrackListAdapter> loader, final TrackListAdapter data) {
        // The list and progress bar are switched back even when the result is empty.
        listView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        this.adapter = data;

        // Only a non-empty result is set on the list; a null or empty one just shows the empty
        // text.
        if (data != null && data.getCount() > 0) {
            listView.setAdapter(this.adapter);

            // A negative saved position jumps to the playing track instead. At position 0 the top
            // padding is used as offset so the first row sits below the status bar gap.
            if (savedScrollPosition >= 0) {
                listView.setSelectionFromTop(savedScrollPosition, savedScrollPosition == 0 ? listView.getPaddingTop() : 0);
                savedScrollPosition = 0;
            }
            else {
                scrollToPlaying(false);
            }

            emptyView.setVisibility(View.GONE);
        }
        else {
            emptyView.setVisibility(View.VISIBLE);
        }

        // Cleared here because the new adapter already reflects the current queue and play
        // position.
        positionChanged = false;
        needsReload = false;
        loading = false;
    }

    @Override
    public void onLoaderReset(final Loader<TrackListAdapter> loader) {
        // Only the loading flag is cleared; the adapter field keeps the last result.
        loading = false;
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, int scrollState) {
        ;
    }

    /**
     * Called while scrolling the playlist; shows or hides the tab bar
     * based on scroll direction
     */
    @Override
    public void onScroll(final AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The list's own first visible position drives the tab bar, while the callback's
        // firstVisibleItem decides hiding and elevation.
        final int firstVisible = listView.getFirstVisiblePosition();

        // Example: moving from row 3 to row 5 hides the tab bar and from 5 back to 3 shows it; an
        // unchanged row does neither. The toolbar is elevated from row 2 onward.
        if (firstVisible > lastFirstVisible && firstVisibleItem > 0) {
            ((BaseActivity) getActivity()).hideTabBar();
        }
        else if (firstVisible < lastFirstVisible) {
            ((BaseActivity) getActivity()).showTabBar();
        }

        ((BaseActivity) getActivity()).setToolbarElevated(firstVisibleItem > 1);

        lastFirstVisible = firstVisible;
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // While the page is active, changes are shown at once; otherwise they only set flags for
        // onFragmentSelected.
        if (isAdded() && actionModeActive) {
            // The title uses the plural string for more than one track and the singular one
            // otherwise. The subtitle is the remaining queue time minus the playback position,
            // e.g. 300000 ms remaining and 60000 ms played shows 240000 ms.
            if ("pref_key_playback_queue_position".equals(key)) {
                ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(PlaybackQueue.getInstance().size() > 1 ? getString(R.string.genre_ntracks, PlaybackQueue.getInstance().size()) : getString(R.string.genre_one_track));
                ((ActionBarActivity) getActivity()).getSupportActionBar().setSubtitle(getString(R.string.playback_time_remaining, FormatUtils.formatDuration(PlaybackQueue.getInstance().getRemainingDuration() - LithiumMusicService.getPlaybackPosition())));

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("pref_key_playback_queue_lastmodified".equals(key)) {
                // Keeps the list hidden behind the progress bar until the posted reload finishes;
                // needsReload must be true or reloadPlaylist does nothing.
                listView.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                needsReload = true;

                ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(PlaybackQueue.getInstance().size() > 1 ? getString(R.string.genre_ntracks, PlaybackQueue.getInstance().size()) : getString(R.string.genre_one_track));
                ((ActionBarActivity) getActivity()).getSupportActionBar().setSubtitle(getString(R.string.playback_time_remaining, FormatUtils.formatDuration(PlaybackQueue.getInstance().getRemainingDuration() - LithiumMusicService.getPlaybackPosition())));
                // The queue stores this timestamp before it changes its tracks, so the reload waits
                // until the change is done.
                listView.post(new PlaylistReloadRunnable(this));
            }
        }
        else {
            if ("pref_key_playback_queue_position".equals(key)) {
                positionChanged = true;
            }
            else if ("pref_key_playback_queue_lastmodified".equals(key)) {
                needsReload = true;
            }
        }
    }

    final void reloadPlaylist() {
        // All three guards must hold; the list then stays hidden until onLoadFinished shows it.
        if (!loading && isAdded() && needsReload) {
            listView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            loading = true;

            // initLoader on first use, restartLoader after that, so a fresh load runs instead of
            // the loader handing back its earlier adapter.
            if (getLoaderManager().getLoader(loaderId) == null) {
                getLoaderManager().initLoader(loaderId, null, this);
            }
            else {
                getLoaderManager().restartLoader(loaderId, null, this);
            }
        }
    }

    @Override
    public void onFragmentSelected() {
        super.onFragmentSelected();

        final ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();

        // Here the title always uses the plural string, and the subtitle shows the full remaining
        // queue time without subtracting the playback position.
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setTitle(getString(R.string.genre_ntracks, PlaybackQueue.getInstance().size()));
        actionBar.setSubtitle(getString(R.string.playback_time_remaining, FormatUtils.formatDuration(PlaybackQueue.getInstance().getRemainingDuration())));
        getActivity().invalidateOptionsMenu();

        // Reloads if the queue changed; otherwise it only sets the toolbar elevation from the
        // current scroll.
        if (!loading && isAdded() && needsReload) {
            reloadPlaylist();
        }
        else if (adapter != null) {
            ((BaseActivity) getActivity()).setToolbarElevated(listView.getFirstVisiblePosition() > 0);
        }

        // Applies a play position change that came in while the page was inactive.
        if (positionChanged && adapter != null) {
            adapter.notifyDataSetChanged();
            positionChanged = false;
        }

        startRefreshTimer();
    }

    @Override
    public void onFragmentDeselected() {
        super.onFragmentDeselected();

        // An unfinished load is destroyed; needsReload stays true, so the next selection starts it
        // again. Otherwise the scroll position is kept for the next load.
        if (loading) {
            getLoaderManager().destroyLoader(loaderId);
            loading = false;
        }
        else {
            if (listView != null) {
                savedScrollPosition = listView.getFirstVisiblePosition();
            }
        }

        stopRefreshTimer();
    }

    /**
     * The pager only switches action mode on its pages, so showing and leaving the playlist page
     * also selects and deselects this fragment.
     */
    @Override
    public void enableActionMode() {
        super.enableActionMode();

        if (isAdded()) {
            onFragmentSelected();
        }
    }

    @Override
    public void disableActionMode() {
        super.disableActionMode();

        if (isAdded()) {
            onFragmentDeselected();
        }
    }

    @Override
    public void loadContent(ContentType contentType) {
        ;
    }

    /**
     * Called by the dialog when a sort option was selected
     *
     * @param sortOrder The sort order
     */
    @Override
    public void onSortSelected(final SortPlaylistDialog.SortOrder sortOrder) {
        // A 300 ms fade-out; the chosen order goes to the animation listener together with the
        // animation.
        final Animation out = com.common.android.ui.anim.AnimationHelper.createOutAnimation(300, new AccelerateInterpolator());
        out.setAnimationListener(new SortAnimationListener(this, sortOrder));

        listView.startAnimation(out);
    }

    /**
     * Called when a track was moved to a new position
     *
     * @param origin The origin position
     * @param target The target position
     */
    @Override
    public void drop(final int origin, final int target) {
        // Moves the row in the adapter first so the list redraws at once, then applies the same
        // move to the queue.
        final Track droppedTrack = adapter.getItemAt(origin);
        adapter.removeAt(origin);
        adapter.insertAt(droppedTrack, target);
        adapter.notifyDataSetChanged();

        PlaybackQueue.getInstance().moveTrack(origin, target, false);

        if (isAdded() && actionModeActive) {
            ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.genre_ntracks, PlaybackQueue.getInstance().size()));
            ((ActionBarActivity) getActivity()).getSupportActionBar().setSubtitle(getString(R.string.playback_time_remaining, FormatUtils.formatDuration(PlaybackQueue.getInstance().getRemainingDuration())));
        }
    }

    /**
     * Called when a track was removed from the playlist
     *
     * @param which The position of the removed track
     */
    @Override
    public void remove(final int which) {
        // The playing track is never removed; its row stays in both the adapter and the queue.
        if (which != PlaybackQueue.getPosition()) {
            adapter.removeAt(which);
            adapter.notifyDataSetChanged();

            PlaybackQueue.getInstance().removeTrack(which, false);
        }

        // Refreshes the count and remaining time even when nothing was removed.
        if (isAdded() && actionModeActive) {
            ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.genre_ntracks, PlaybackQueue.getInstance().size()));
            ((ActionBarActivity) getActivity()).getSupportActionBar().setSubtitle(getString(R.string.playback_time_remaining, FormatUtils.formatDuration(PlaybackQueue.getInstance().getRemainingDuration())));
        }
    }

    /**
     * Called when a track was clicked; plays it, or toggles playback if it is the current track.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        if (!LithiumMusicService.isFading()) {
            // While no crossfade runs, clicking the current row toggles playback and any other row
            // starts playing there; the rows are then redrawn to mark the new current track.
            if (position == PlaybackQueue.getPosition()) {
                LithiumMusicService.toggle();

            }
            else {
                PlaybackQueue.getInstance().playAt(position);
            }

            adapter.notifyDataSetChanged();
        }
        else {
            Toast.makeText(getActivity(), R.string.toast_fader_active, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void scrollToTop() {
        super.scrollToTop();

        // Also clears the saved position, so a later load starts at the top too.
        savedScrollPosition = 0;

        if (listView != null) {
            listView.setSelectionFromTop(0, listView.getPaddingTop());
        }
    }

    public void scrollToPlaying(final boolean isSmooth) {
        if (listView != null && adapter != null) {
            if (isSmooth) {
                // When the list is more than 10 rows away, it first jumps to 10 rows short of the
                // target so the smooth scroll covers about 10 rows. Example: first visible 50 and
                // playing 5 jumps to min(count - 1, 15) and scrolls to 5; first visible 0 and
                // playing 40 jumps to 30.
                final boolean farFromPlaying = Math.abs(listView.getFirstVisiblePosition() - PlaybackQueue.getPosition()) > 10;

                if (farFromPlaying) {
                    if (PlaybackQueue.getPosition() > listView.getFirstVisiblePosition()) {
                        listView.setSelection(Math.max(0, PlaybackQueue.getPosition() - 10));
                    }
                    else {
                        listView.setSelection(Math.min(adapter.getCount() - 1, PlaybackQueue.getPosition() + 10));
                    }
                }

                listView.smoothScrollToPosition(PlaybackQueue.getPosition());
            }
            else {
                // Without smoothing the list jumps straight to the playing row.
                listView.setSelection(PlaybackQueue.getPosition());
            }
        }
    }

    /**
     * Called when a menu item was selected
     */
    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {
            case R.id.menu_item_save:
                final android.support.v4.app.FragmentManager fm = getChildFragmentManager();
                final PlaylistNameDialogFragment playlistNameDialog = new PlaylistNameDialogFragment();
                final Bundle playlistBundle = new Bundle();
                // Hands the dialog a new ArrayList copy of the queue, taken when the menu item is
                // clicked, as a serializable argument.
                playlistBundle.putSerializable(PlaylistNameDialogFragment.TRACK_LIST_KEY, new ArrayList<Track>(PlaybackQueue.getInstance()));
                playlistNameDialog.setArguments(playlistBundle);
                playlistNameDialog.show(fm, "fragment_dialog_new_playlist");
                break;
            case R.id.menu_item_sort_bytitle:
                // The sort menu items go straight to onSortSelected, the same path the sort dialog
                // uses.
                onSortSelected(SortPlaylistDialog.SortOrder.BY_TRACK);
                break;
            case R.id.menu_item_sort_byartist:
                onSortSelected(SortPlaylistDialog.SortOrder.BY_ARTIST);
                break;
            case R.id.menu_item_sort_byduration:
                onSortSelected(SortPlaylistDialog.SortOrder.BY_DURATION);
                break;
            case R.id.menu_item_sort_byrandom:
                onSortSelected(SortPlaylistDialog.SortOrder.RANDOM);
                break;
            case R.id.menu_item_sort_byreverse:
                onSortSelected(SortPlaylistDialog.SortOrder.REVERSE);
                break;
            case R.id.menu_item_clear:
                // Clears the queue, then forces a reload so the list shows the empty state.
                PlaybackQueue.getInstance().clearWithTimestamp(true);
                needsReload = true;
                reloadPlaylist();
                break;
            default:
                // Unknown ids are reported as not consumed, so other handlers can take them.
                consumed = false;
        }

        return consumed;
    }

    /**
     * Runs on the Timer's own thread, so every UI change goes through runOnUiThread.
     */
    class RefreshTask extends TimerTask {
        final BasePlayListFragment fragment = BasePlayListFragment.this;
        /**
         * Flips on every tick while a crossfade runs.
         */
        boolean blinking = false;

        @Override
        public void run() {
            // Does work only when the pager offset equals 2 and action mode is active; otherwise
            // each tick does nothing.
            if (PagerActivity.pagerOffset == 2 && actionModeActive) {
                if (LithiumMusicService.isPlaying()) {
                    final String remaining = FormatUtils.formatDuration(PlaybackQueue.getInstance().getRemainingDuration() - LithiumMusicService.getPlaybackPosition());
                    getActivity().runOnUiThread(new RemainingTimeSubtitleUpdater(this, remaining));
                }

                if (LithiumMusicService.isFading()) {
                    blinking = !blinking;
                    getActivity().runOnUiThread(new CrossfaderSubtitleUpdater(this));
                }
            }
        }
    }
}
