/*
 * Dialog for adding a prepared list of tracks to a playlist, offered three ways: a row for the
 * last-used playlist, a list of all playlists filled by a cursor loader, and a text field that
 * creates a new playlist from a typed name. The caller passes the tracks with setTracks before
 * showing it. onCreateDialog starts the loader, onCreateView builds the layout, and onLoadFinished
 * fills the list when the cursor arrives. AddToPlaylistClickListener and PlaylistPickListener
 * handle picks by reading the package-visible playlists and tracks fields, while onEditorAction
 * here handles a new name.
 */
package com.sysatra.lithiumplayer.ui.dialogs;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.data.Playlists;
import com.sysatra.lithiumplayer.loader.MediaLoaders;
import com.sysatra.lithiumplayer.model.MediaItem;
import com.sysatra.lithiumplayer.model.MediaList;
import com.sysatra.lithiumplayer.model.Playlist;
import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.util.FormatUtils;

import java.util.ArrayList;

/**
 * Fragment that appears in the
 * "Add to playlist" dialog, showing a list of all playlists for
 * the user to pick from.
 */
public class AddToPlaylistDialogFragment extends DialogFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, TextView.OnEditorActionListener {

    public static final String TRACK_LIST_KEY = PlaylistNameDialogFragment.class
            .getSimpleName() + ".key_track_list";

    // Playlists read from the loaded cursor
    MediaList<Playlist> playlists;

    // Tracks to save to playlist
    ArrayList<Track> tracks;
    private EditText playlistNameInput;
    
    public AddToPlaylistDialogFragment() {
    	// Retained across activity re-creation, so the tracks given to setTracks survive rotation
    	// even though they are never put in the arguments.
    	setRetainInstance(true);
    }
    
    /**
     * Must be called before any pick or name entry, because those paths hand this list to
     * Playlists as it is.
     */
    public void setTracks(ArrayList<Track> tracks) {
        this.tracks = tracks;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_add_to_playlist, container,
                false);

        playlistNameInput = (EditText) v.findViewById(R.id.editText1);
        getDialog().setTitle(getString(R.string.title_add_to_playlist_dialog));
        playlistNameInput.setOnEditorActionListener(this);
        playlistNameInput.setHintTextColor(inflater
                .getContext()
                .getResources()
                .getColor(R.color.abc_secondary_text_material_dark));

        TextView lastPlaylistRow = (TextView) v.findViewById(R.id.textView1);
        // A stored id above zero means a last-used playlist exists. Otherwise its row and the
        // border under it are hidden.
        long lastPlaylistId = Playlists.getLastPlaylistId();

        if (lastPlaylistId > 0) {
            String lastPlaylist = Playlists.getLastPlaylistName();
            lastPlaylistRow.setText(lastPlaylist);
            lastPlaylistRow.setOnClickListener(new AddToPlaylistClickListener(this,
                    lastPlaylistId, lastPlaylist));
        } else {
            lastPlaylistRow.setVisibility(View.GONE);
            v.findViewById(R.id.border_bottom).setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Starts loading the playlists
        getLoaderManager().initLoader(92321, null, this);

        return dialog;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // The fragment arguments go straight to the loader factory; only one loader is started, so
        // the id is not checked.
        return MediaLoaders.createLoader(getActivity(),
                MediaLoaders.LoaderType.ALL_PLAYLISTS, this.getArguments());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    	// Hidden first, so the spinner disappears even when the cursor is missing or holds no
    	// playlists.
    	View progressBar = getDialog().findViewById(R.id.progressBar1);
    	progressBar.setVisibility(View.INVISIBLE);
    	
    // A null or closed cursor leaves the list hidden.
    if (data == null || data.isClosed()) {
    		return;
    	}
    	
    	ListView list = (ListView) getDialog().findViewById(R.id.list);
    	
    	// Stored in the field that PlaylistPickListener reads, so list position n maps to
    	// playlists.get(n).
    	playlists = (MediaList<Playlist>) MediaList.fromCursor(
                data, MediaItem.MediaType.PLAYLIST);
    	
    	// With no playlists, only the last-used row and the name field remain usable.
    	if (playlists == null || playlists.getItems().size() == 0) {
    		return;
    	}
    	
    	// Titles are copied in cursor order, which keeps adapter positions aligned with the
    	// playlists field.
    	String[] titles = new String[playlists.getItems().size()];
    	int idx = 0;
    	
    	for (Playlist playlist : playlists.getItems()) {
    		titles[idx++] = playlist.getTitle();
    	}

    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(
    			getActivity(), android.R.layout.simple_list_item_1, titles);
    	
    		list.setAdapter(adapter);
    		list.setSelector(R.drawable.selector_list);
    		
    		list.setOnItemClickListener(new PlaylistPickListener(this));
    	
    		progressBar.setVisibility(View.INVISIBLE);
    		list.setVisibility(View.VISIBLE);
      
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
        // Only the keyboard's Done action creates a playlist. Other actions return false and are
        // left to the editor.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            String name = playlistNameInput.getText().toString();
            
            if (TextUtils.isEmpty(name)) {
          		// Empty input falls back to the current time formatted as a date.
          		name = FormatUtils.formatDate(System.currentTimeMillis());
            }

            // A returned id above zero means success. That id and name become the last-used
            // playlist shown the next time the dialog opens.
            long id = Playlists.createPlaylistWithTracks(getActivity(), name, tracks);
         
            if (id > 0) {
                Playlists.setLastPlaylistId(id);
                Playlists.setLastPlaylistName(name);
                
                Toast.makeText(getActivity(), getString(R.string.playlist_created_success, name), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.playlist_create_error, name), Toast.LENGTH_SHORT)
                        .show();
            }
            
            // The dialog is dismissed on success and on failure alike.
            dismiss();
            
            handled = true;
        }
        return handled;
	}
}
