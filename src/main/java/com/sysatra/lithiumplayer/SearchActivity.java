/*
 * Activity that answers search intents for the media library. A view intent carrying a track,
 * album or artist content URI either queues and plays the track at once or, for an album or
 * artist, starts a cursor loader; a search intent with a non-empty query starts a query loader.
 * The loader id chosen in handleIntent selects the loader type in onCreateLoader, onLoadFinished
 * lists the returned tracks, and tapping one replaces the playback queue with that list and plays
 * it. onNewIntent sends later intents down the same path.
 */
package com.sysatra.lithiumplayer;

import android.app.SearchManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;

import com.sysatra.lithiumplayer.activities.BaseActivity;
import com.sysatra.lithiumplayer.adapters.SearchResultAdapter;
import com.sysatra.lithiumplayer.data.MediaQueries;
import com.sysatra.lithiumplayer.data.PlaybackQueue;
import com.sysatra.lithiumplayer.loader.MediaLoaders;
import com.sysatra.lithiumplayer.model.MediaItem;
import com.sysatra.lithiumplayer.model.MediaList;
import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.util.DisplayUtils;

import java.util.ArrayList;

public class SearchActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
    private ListView listView;
    private ProgressBar progressBar;
    private View placeholderView;
    /**
     * Null until a loader has delivered tracks; onItemClick checks for this.
     */
    private SearchResultAdapter trackAdapter;

    // types of searches that can be performed
    enum SearchType {
        INVALID,
        TRACK,
        ALBUM,
        ARTIST
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        listView = (ListView) findViewById(R.id.listView1);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        placeholderView = findViewById(R.id.imageView1);

        listView.setFastScrollEnabled(false);
        listView.setOnItemClickListener(this);
        listView.setEmptyView(findViewById(R.id.emptyText));
        listView.setSelector(R.drawable.selector_list);
        listView.setDrawSelectorOnTop(true);
        // The bottom padding grows by the navigation bar height, so the last rows can be scrolled
        // clear of that bar.
        listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(),
                listView.getPaddingRight(), listView.getPaddingBottom() + DisplayUtils.getNavigationBarHeight(this));

        findViewById(R.id.emptyText).setVisibility(View.INVISIBLE);
        Intent intent = getIntent();
        // With no intent there is nothing to show, so the activity closes.
        if (intent != null) {
            handleIntent(intent);
        } else {
            finish();
        }

        setToolbar((Toolbar) findViewById(R.id.my_awesome_toolbar));
    }

    @Override
    protected void updateTopFrame(View newTopFrame, boolean forceSet) {
        // The arguments are ignored: the top frame is always this layout's topFrame, never forced.
        super.updateTopFrame(findViewById(R.id.topFrame), false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.search, menu);

        SearchManager searchManager = (SearchManager)this.getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView)menu.findItem(R.id.menu_item_search).getActionView();
        // If the menu item has no action view, a new SearchView is configured instead.
        if (searchView == null) {
            searchView = new SearchView(SearchActivity.this);
        }

        // Binding this activity's searchable info makes submitted queries come back as
        // ACTION_SEARCH intents, which handleIntent reads.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(this.getComponentName()));
        searchView.setFocusable(true);
        // No extract UI keeps the keyboard from opening its full-screen edit field, e.g. in
        // landscape.
        searchView.setImeOptions(searchView.getImeOptions()|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Expanded and focused so the user can type right away.
        searchView.setIconified(false);
        searchView.requestFocusFromTouch();
        return true;

    }

    @Override
    protected void setToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        // The up arrow enabled in setToolbar just closes the search.
        if (item.getItemId() == android.R.id.home) {
            finish();
            consumed = true;
        } else {
            // from superclass
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    @Override
    public void onPlaybackChanged() {

    }


    @Override
    public void onPageSelected(int position) {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            String dataString = intent.getDataString();

            SearchType type = detectSearchType(dataString);
            switch (type) {
                case TRACK: {
                    // A track URI is played directly: the queue position is read before the track
                    // is inserted, playAt is then called with that earlier index, and the activity
                    // closes without showing results.
                    Track track = MediaQueries.getTrackFromUri(SearchActivity.this, Uri.parse(dataString));
                    ArrayList<Track> list = new ArrayList<>();
                    list.add(track);
                    int position = PlaybackQueue.getPosition();
                    PlaybackQueue.getInstance().insertBeforeCurrent(list);
                    PlaybackQueue.getInstance().playAt(position);
                    finish();
                    break;
                }
                case ALBUM: {
                    Bundle bundle = new Bundle();
                    // parseId takes the URI's last path segment as the id, e.g. .../albums/42
                    // gives 42.
                    bundle.putLong(MediaLoaders.KEY_MEDIA_ID, ContentUris.parseId(Uri.parse(dataString)));
                    // initLoader would reuse a loader that already has this id and ignore the new
                    // bundle, so an existing one is destroyed first to make the new id take
                    // effect.
                    if(getSupportLoaderManager().getLoader(12323) != null) {
                        getSupportLoaderManager().destroyLoader(12323);
                    }
                    getSupportLoaderManager().initLoader(12323, bundle, this);
                    break;
                }
                case ARTIST: {
                    Bundle bundle = new Bundle();
                    bundle.putLong(MediaLoaders.KEY_MEDIA_ID, ContentUris.parseId(Uri.parse(dataString)));
                    if(getSupportLoaderManager().getLoader(12322) != null) {
                        getSupportLoaderManager().destroyLoader(12322);
                    }
                    getSupportLoaderManager().initLoader(12322, bundle, this);
                    break;
                }
                // An unrecognised URI, or none at all, closes the activity.
                default:
                    finish();
                    break;
            }
        } else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // handle a search query
            String query = intent.getStringExtra(SearchManager.QUERY);
            // An empty or missing query is ignored and the current results stay.
            if (!TextUtils.isEmpty(query)) {
                Bundle args = new Bundle();
                args.putString(MediaLoaders.KEY_SEARCH_QUERY, query);
                if(getSupportLoaderManager().getLoader(12321) != null) {
                    getSupportLoaderManager().destroyLoader(12321);
                }
                getSupportLoaderManager().initLoader(12321, args, this);
            }
        }
    }

    /**
     * Classifies by substring: the first of the album, artist and media external content URIs that
     * the string contains decides, and a null or empty string is INVALID.
     */
    private SearchType detectSearchType(String dataString) {
        SearchType type = SearchType.INVALID;
        if (!TextUtils.isEmpty(dataString)) {

            if (dataString.contains(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI.toString())) {
                type = SearchType.ALBUM;
            } else if (dataString.contains(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI.toString())) {
                type = SearchType.ARTIST;
            } else if (dataString.contains(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())) {
                type = SearchType.TRACK;
            }
        }

        return type;
    }

    // create the loader matching the requested id
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Each new load shows only the progress bar until onLoadFinished swaps in the list or the
        // placeholder.
        progressBar.setVisibility(View.VISIBLE);
        placeholderView.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);

        // The ids match those used in handleIntent: 12321 search query, 12323 single album, 12322
        // single artist; any other id gets no loader.
        switch (id) {
            case 12321: {
                return MediaLoaders.createLoader(SearchActivity.this, MediaLoaders.LoaderType.SEARCH_QUERY, args);
            }
            case 12323: {
                return MediaLoaders.createLoader(SearchActivity.this, MediaLoaders.LoaderType.SINGLE_ALBUM, args);
            }
            case 12322: {
                return MediaLoaders.createLoader(SearchActivity.this, MediaLoaders.LoaderType.SINGLE_ARTIST, args);
            }
            default: {
                return null;
            }
        }

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor leaves the progress bar showing.
        if (data != null) {
            progressBar.setVisibility(View.GONE);

            // Every row is read as a track, whichever loader produced the cursor; a null list
            // shows the placeholder instead.
            MediaList trackList = MediaList.fromCursor(data, MediaItem.MediaType.TRACK);
            if (trackList != null) {
                // A fresh adapter replaces the previous results.
                trackAdapter = new SearchResultAdapter(SearchActivity.this, trackList);
                listView.setVisibility(View.VISIBLE);
                listView.setAdapter(trackAdapter);
            } else {
                placeholderView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions past the adapter's count are ignored.
        if (trackAdapter != null && trackAdapter.getCount() > position) {
            PlaybackQueue.getInstance().replaceTracks(trackAdapter.getItemList(), true);
            // The clicked list position is mapped through getTrackIndexAt rather than used
            // directly as the queue index.
            PlaybackQueue.getInstance().playAt(trackAdapter.getTrackIndexAt(position));
            finish();
        }
    }
}
