/*
 * Renames a playlist from a text field pre-filled with its current name, inside a MaterialDialog
 * built in onCreateDialog. Pressing the keyboard's Done action renames the playlist id from the
 * arguments through Playlists, makes every BaseLibraryFragment in the fragment manager reload
 * playlists, and dismisses. The dialog has no buttons, so Done is the only way to save.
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

import com.afollestad.materialdialogs.MaterialDialog;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.data.Playlists;
import com.sysatra.lithiumplayer.library.BaseLibraryFragment;
import com.sysatra.lithiumplayer.util.FormatUtils;

/**
 * Name input dialog for renaming playlists.
 */
public class RenamePlaylistDialog extends DialogFragment implements TextView.OnEditorActionListener {

    public static final String PLAYLIST_NAME_KEY = RenamePlaylistDialog.class.getSimpleName() + ".key_playlist_name";
    public static final String PLAYLIST_ID_KEY = RenamePlaylistDialog.class.getSimpleName() + ".key_playlist_id";
    private EditText nameInput;
    private ProgressBar progressBar;

    public RenamePlaylistDialog() {
        // Retains the instance across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_new_playlist, null);

        nameInput = (EditText)v.findViewById(R.id.txt_your_name);
        progressBar = (ProgressBar)v.findViewById(R.id.progressBar1);

        // The current name is appended to the empty field; without the argument nothing is added.
        nameInput.append(getArguments().getString(PLAYLIST_NAME_KEY, ""));

        // Focus the input box
        nameInput.requestFocus();
        nameInput.setOnEditorActionListener(this);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.title(R.string.rename_playlist)
                .customView(v, false);
        return builder.build();
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set here rather than in onCreateDialog because getDialog() returns the dialog only after
        // onCreateDialog has returned it.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        boolean handled = false;
        // Other editor actions return false so their default handling still runs.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            // Auto-generate a playlist name
            String playlistName = nameInput.getText().toString();
            if (TextUtils.isEmpty(playlistName)) {
                // Empty input becomes the current time as formatted by FormatUtils.
                playlistName = FormatUtils.formatDate(System.currentTimeMillis());
            }

            // Perform the rename
            Playlists.renamePlaylist(getActivity(), getArguments().getLong(PLAYLIST_ID_KEY), playlistName);

            // Refresh any library fragments
            FragmentManager fm = getFragmentManager();
            // The refresh is skipped if the manager or its fragment list is null.
            if (fm != null && fm.getFragments() != null) {
                for (Fragment frag : fm.getFragments())
                    if (frag instanceof BaseLibraryFragment)
                        ((BaseLibraryFragment)frag).loadContent(BaseLibraryFragment.ContentType.PLAYLISTS);
            }

            // Dismiss the dialog
            progressBar.setVisibility(View.GONE);
            this.dismiss();
            handled = true;
        }
        return handled;
    }
}
