/*
 * Screen that lists each genre with the equalizer preset mapped to it, and lets the user remap a
 * genre, clear every mapping or switch mapping off. Genres come from a one-shot cursor loader.
 * Because the instance is retained, the genre list and adapter survive view recreation. The
 * adapter is rebuilt from the shared GenrePresetMapper on resume and on mapper callbacks. Tapping
 * a row opens a preset picker, and the code expects the choice back in onActivityResult, carrying
 * the genre id under genreIdKey. While the screen is visible, a new-track broadcast receiver keeps
 * the action bar subtitle showing the current track's genre.
 */
package com.sysatra.lithiumplayer.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;

import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.activities.BaseActivity;
import com.sysatra.lithiumplayer.adapters.EqPresetAdapter;
import com.sysatra.lithiumplayer.data.MediaQueries;
import com.sysatra.lithiumplayer.equalizer.EqualizerManager;
import com.sysatra.lithiumplayer.equalizer.GenrePresetMapper;
import com.sysatra.lithiumplayer.loader.MediaLoaders;
import com.sysatra.lithiumplayer.model.EqualizerPreset;
import com.sysatra.lithiumplayer.model.Genre;
import com.sysatra.lithiumplayer.model.MediaItem;
import com.sysatra.lithiumplayer.model.MediaList;
import com.sysatra.lithiumplayer.model.TrackInfo;
import com.sysatra.lithiumplayer.services.LithiumMusicService;
import com.sysatra.lithiumplayer.ui.dialogs.PresetPickerDialog;
import com.sysatra.lithiumplayer.util.DisplayUtils;

public class EqualizerMappingFragment extends Fragment
    implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
        AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener,
        GenrePresetMapper.MappingListener {
    
    /**
     * Key for the genre id in the picker dialog's arguments and in its result intent. The
     * class-name prefix keeps it distinct from other classes' keys.
     */
    public static final String genreIdKey = EqualizerMappingFragment.class.getSimpleName() + 
        ".key_genre_id";
    
    /**
     * Id of the genre loader. The loader is destroyed as soon as its results arrive, so initLoader
     * builds it afresh each time.
     */
    private final int loaderId = 376245;
    private ListView mappingList;
    private ProgressBar progressBar;
    /**
     * Null until a non-empty load finishes. While it is null, onResume and onMappingsChanged skip
     * rebuilding the adapter.
     */
    private MediaList<Genre> genres;
    /**
     * A non-null adapter means the genres are already loaded, and onViewCreated then reuses it
     * instead of querying again.
     */
    private EqPresetAdapter adapter;
    /**
     * Non-null only between registration in onStart and the reset in onStop, so the receiver is
     * never registered twice.
     */
    private NewTrackReceiver newTrackReceiver;
    
    /**
     * Broadcast Receiver that updates the action bar subtitle upon track changes
     */
    private class NewTrackReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            if (intent.getAction().equals("com.sysatra.lithiumplayer.brdcst.newtrack")) {
                refreshSubtitle ();
            }
        }
    }
    
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setHasOptionsMenu(true);
        // Retaining the instance keeps genres and adapter alive across configuration changes,
        // which is what lets onViewCreated skip the loader.
        setRetainInstance(true);
    }
    
    @Override
    public void onStart() {
        super.onStart ();
        if (newTrackReceiver == null) {
            newTrackReceiver = new NewTrackReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.sysatra.lithiumplayer.brdcst.newtrack");
            getActivity().registerReceiver(newTrackReceiver, filter);
        }
    }
    
    @Override
    public void onStop () {
        super.onStop ();
        if (newTrackReceiver != null) {
            // Any failure to unregister is ignored, and the field is still cleared so the next
            // onStart registers afresh.
            try {
                getActivity().unregisterReceiver(newTrackReceiver);
            } catch (Exception e) { /* ignore */ }
            newTrackReceiver = null;
        }
    }
    
    @Override
    public void onResume () {
        super.onResume ();
        // Rebuilding here picks up mapping changes made while the listener was detached during
        // pause.
        if (genres != null) {
            adapter = new EqPresetAdapter (getActivity(), 
                GenrePresetMapper.getInstance().mappingsForGenres(genres));
            mappingList.setAdapter(adapter);
        }
        // The mapper listener is attached only while resumed, and onPause removes it, so
        // onMappingsChanged is not delivered while paused.
        GenrePresetMapper.getInstance().setListener(this);
        refreshSubtitle ();
    }
    
    /**
     * Looks up the genre of the playing track and shows it as the subtitle. An empty genre name
     * clears the subtitle. With no current track or a negative genre id, the subtitle is left as
     * it was. For example, genre 7 named "Jazz" yields R.string.current_genre formatted with
     * "Jazz".
     */
    private void refreshSubtitle () {
        long genreId = -1;
        if (LithiumMusicService.currentTrack != null) {
            // Set the current genre as action bar subtitle
            genreId = GenrePresetMapper.getInstance().getGenreForTrack(
                LithiumMusicService.currentTrack.getAudioId());
            if (genreId >= 0) {
                String genreName = MediaQueries.getGenreName(getActivity(), genreId);
                if (TextUtils.isEmpty(genreName)) {
                    ((BaseActivity)getActivity()).getSupportActionBar().setSubtitle(null);
                } else {
                    ((BaseActivity)getActivity()).getSupportActionBar().setSubtitle(
                        getString(R.string.current_genre, genreName));
                }
            }
        }
    }
    
    @Override
    public void onPause () {
        // The listener is removed before super.onPause, which mirrors the order used in onResume.
        GenrePresetMapper.getInstance().setListener(null);
        super.onPause ();
    }
    
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_equalizer_mapping, container, false);
        mappingList = (ListView) root.findViewById(R.id.listView1);
        mappingList.setDivider(null);
        mappingList.setDividerHeight(0);
        mappingList.setOnItemClickListener(this);
        mappingList.setSelector(R.drawable.selector_list);
        mappingList.setDrawSelectorOnTop (true);
        Switch enableDisable = (Switch) root.findViewById (R.id.switch1);
        // The switch starts from the mapper's stored state, so it reflects any change made before
        // this view existed.
        enableDisable.setChecked (GenrePresetMapper.getInstance().isMappingEnabled());
        enableDisable.setOnCheckedChangeListener(this);
        Button buttonClear = (Button) root.findViewById(R.id.button1);
        buttonClear.setOnClickListener (this);
        progressBar = (ProgressBar)root.findViewById (R.id.progressBar1);
        
        // On KitKat and later, the bottom padding grows by the navigation bar height so the last
        // rows can scroll clear of the bar. For example, 8 px padding and a 96 px bar give 104 px.
        // Without a bar the padding is unchanged.
        if (MainApp.isKitKatOrLater()) {
            mappingList.setPadding(mappingList.getPaddingLeft(), mappingList.getPaddingTop(),
                    mappingList.getPaddingRight(), mappingList.getPaddingBottom() +
                    (!DisplayUtils.hasNavigationBar(getActivity()) ? 0 :
                        DisplayUtils.getNavigationBarHeight(getActivity())));
        }
        
        return root;
    }
    
    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated (view, savedInstanceState);
        // A null adapter means nothing has loaded yet, so the loader starts. Otherwise the
        // retained adapter is reattached to the new list view and shown at once.
        if (adapter == null) {
            getLoaderManager().initLoader(loaderId, null, this);
        } else {
            progressBar.setVisibility(View.GONE);
            mappingList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            mappingList.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void onCheckedChanged (CompoundButton v, boolean isChecked) {
        if (v.getId() == R.id.switch1) {
            // Only the switch is wired to this listener, and its state is written straight to the
            // mapper.
            GenrePresetMapper.getInstance().setMappingEnabled(isChecked);
        }
    }
    
    @Override
    public void onClick (View view) {
        if (view.getId() == R.id.button1) {
            // Stored mappings are cleared first, then the visible rows. The adapter may still be
            // null if genres have not loaded.
            GenrePresetMapper.getInstance().clearMappings();
            if (adapter != null) {
                adapter.clearPresets();
            }
        }
    }
    
    @Override
    public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
        // The row id is passed on as the genre id, so the adapter's item ids must be genre ids.
        PresetPickerDialog picker = PresetPickerDialog.newInstance(getString(R.string.eq_pick_preset));
        Bundle args = picker.getArguments();
        args.putLong(genreIdKey, id);
        picker.setArguments(args);
        // This request code must match the case in onActivityResult, or the picked preset is
        // dropped.
        picker.setTargetFragment(this, 6475);
        picker.show(getFragmentManager(), "dialog_pick_preset");
    }
    
    @Override
    public void onLoadFinished (Loader<Cursor> loader, Cursor cursor) {
        // The progress bar is hidden in every case. A null cursor shows neither the list nor the
        // empty text. An empty cursor shows the empty text and leaves genres and adapter null.
        progressBar.setVisibility(View.GONE);
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                getView().findViewById(R.id.emptyText).setVisibility(View.VISIBLE);
            } else {
                genres = (MediaList<Genre>) MediaList.fromCursor(
                    cursor, MediaItem.MediaType.GENRE);
                adapter = new EqPresetAdapter (getActivity(), 
                        GenrePresetMapper.getInstance().mappingsForGenres(genres));
                mappingList.setAdapter(adapter);
                mappingList.setVisibility(View.VISIBLE);
            }
        }
        // Destroying the loader makes it one-shot, so later lifecycle passes do not deliver the
        // same cursor again.
        getLoaderManager().destroyLoader(loader.getId());
    }
    
    @Override
    public void onLoaderReset (Loader<Cursor> loader) {
        getLoaderManager().destroyLoader(loader.getId());
    }

    @Override
    public Loader<Cursor> onCreateLoader (int id, Bundle args) {
        return MediaLoaders.createLoader(getActivity(), 
            MediaLoaders.LoaderType.ALL_GENRES, args);
    }
    
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult (requestCode, resultCode, data);
        switch (requestCode) {
            case 6475: {
                if (resultCode == Activity.RESULT_OK) {
                    // The -1 defaults make a result without a genre fail the genreId >= 0 check.
                    // An unknown preset id is skipped by the null check on the preset.
                    long genreId = data.getLongExtra(genreIdKey, -1);
                    long presetId = data.getLongExtra (PresetPickerDialog.PRESET_ID_KEY, -1);
                    if (adapter != null && genreId >= 0) {
                        EqualizerPreset preset = EqualizerManager.getInstance().getPresetById(presetId);
                        if (preset != null) {
                            // TrackInfo is used as a mapping record: startPosition and startText
                            // hold the genre id and name, and endPosition and endText hold the
                            // preset id and name.
                            TrackInfo mapping = new TrackInfo ();
                            mapping.startPosition = genreId;
                            mapping.endPosition = preset.getId();
                            mapping.endText = preset.getName();
                            mapping.startText = adapter.findById(genreId).startText;
                            // After saving, the matching row is updated in place and redrawn
                            // instead of rebuilding the adapter.
                            GenrePresetMapper.getInstance().saveMapping(mapping);
                            adapter.findById(genreId).endPosition = presetId;
                            adapter.findById(genreId).endText = mapping.endText;
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
        }
    }
    
    /**
     * The whole adapter is rebuilt from the mapper, whichever genre changed.
     */
    @Override
    public void onMappingsChanged (String genre) {
        // reload mappings!
        if (genres != null) {
            adapter = new EqPresetAdapter (getActivity(), 
                GenrePresetMapper.getInstance().mappingsForGenres(genres));
            mappingList.setAdapter(adapter);
        }
    }
}
