/*
 * Asks for a playlist name and creates a playlist holding the tracks stored in the arguments under
 * TRACK_LIST_KEY when the keyboard's Done action fires. The dialog opens with the name field
 * focused and the soft keyboard shown. After the create attempt, or after a notice that there are
 * no tracks, it asks every BaseLibraryFragment in the same fragment manager to reload its
 * playlists, then dismisses.
 */
package com.sysatra.lithiumplayer.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.data.Playlists;
import com.sysatra.lithiumplayer.library.BaseLibraryFragment;
import com.sysatra.lithiumplayer.model.Track;
import com.sysatra.lithiumplayer.util.FormatUtils;

import java.util.ArrayList;

/**
 * Dialog for choosing a new playlist name.
 * 
 */
public class PlaylistNameDialogFragment
        extends DialogFragment implements TextView.OnEditorActionListener {

    /**
     * Callers must put the track list in the arguments under this key, because onEditorAction
     * reads it from there.
     */
    public static final String TRACK_LIST_KEY = PlaylistNameDialogFragment.class
            .getSimpleName() + ".key_track_list";

    private ProgressBar progressBar;
    private EditText nameInput;

    public PlaylistNameDialogFragment() {
    	setRetainInstance(true);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        View dialogView = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_new_playlist, null);
        nameInput = (EditText) dialogView.findViewById(R.id.txt_your_name);
        progressBar = (ProgressBar) dialogView.findViewById(R.id.progressBar1);

        nameInput.requestFocus();
        nameInput.setOnEditorActionListener(this);

        builder.title(R.string.new_playlist);
        builder.customView(dialogView, false);

        return builder.build();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateDialog, once getDialog() has a window. STATE_VISIBLE shows the
        // keyboard for the field focused there.
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            @SuppressWarnings("unchecked")
            ArrayList<Track> tracks = (ArrayList<Track>) getArguments()
            .getSerializable(TRACK_LIST_KEY);
            String name = nameInput.getText().toString();

            // Blank input becomes the current time formatted as a date, so the playlist is never
            // created without a name.
            if (TextUtils.isEmpty(name)) {
            	name = FormatUtils.formatDate(System.currentTimeMillis());
            }

            // Null tracks skip creation and show the no-tracks message, while the reload and
            // dismiss below still run.
            if (tracks != null) {
                progressBar.setVisibility(View.VISIBLE);
                long id = Playlists.createPlaylistWithTracks(
                        getActivity(), name, tracks);

                // An id above zero marks success; the new playlist is not stored as the last-used
                // one here.
                if (id > 0) {
                    Toast.makeText(getActivity(),
                            getString(R.string.playlist_created_success, name),
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(),
                            getString(R.string.playlist_create_error, name),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(),
                        getString(R.string.playlist_no_tracks_to_add),
                        Toast.LENGTH_SHORT).show();
            }

            FragmentManager fragManager = getFragmentManager();

            // Let library fragments reload their playlists
            if (fragManager != null && fragManager.getFragments() != null) {
                for (Fragment fragment : fragManager
                        .getFragments()) {
                    if (fragment instanceof BaseLibraryFragment) {
                        ((BaseLibraryFragment) fragment)
                        .loadContent(BaseLibraryFragment.ContentType.PLAYLISTS);
                    }
                }
            }

            // Creation returns its result within this handler, so the spinner is hidden again here
            // before the dialog closes.
            progressBar.setVisibility(View.GONE);
            dismiss();
            handled = true;
        }
        return handled;
    }
}
