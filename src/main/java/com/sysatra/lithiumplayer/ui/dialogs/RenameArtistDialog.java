/*
 * Renames an artist from a text field pre-filled with its current name. The view is built in
 * onCreateView and the field's Done action drives the work: it renames the artist id from the
 * arguments through MediaQueries, makes every BaseLibraryFragment in the fragment manager reload
 * its artists, then dismisses. Callers supply ARTIST_ID_KEY and usually ARTIST_NAME_KEY.
 */
package com.sysatra.lithiumplayer.ui.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.data.MediaQueries;
import com.sysatra.lithiumplayer.library.BaseLibraryFragment;
import com.sysatra.lithiumplayer.util.FormatUtils;

/**
 * Name input dialog for renaming artists.
 */
public class RenameArtistDialog extends DialogFragment implements TextView.OnEditorActionListener {

    public static final String ARTIST_NAME_KEY = RenameArtistDialog.class.getSimpleName() + ".key_artist_name";
    public static final String ARTIST_ID_KEY = RenameArtistDialog.class.getSimpleName() + ".key_artist_id";
    private EditText nameInput;
    private ProgressBar progressBar;

    public RenameArtistDialog() {
        // Keeps the same instance across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_new_playlist, container, false);
        nameInput = (EditText)view.findViewById(R.id.txt_your_name);
        progressBar = (ProgressBar)view.findViewById(R.id.progressBar1);

        // Without a name argument the field starts empty.
        nameInput.setText(getArguments().getString(ARTIST_NAME_KEY, ""));
        nameInput.setHint(R.string.rename_artist_dialog_hint);

        getDialog().setTitle(getString(R.string.rename_artist));

        nameInput.requestFocus();
        // Asks for the soft keyboard to show as soon as the window opens, with focus already in
        // the field.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        nameInput.setOnEditorActionListener(this);
        return view;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        boolean handled = false;
        // Only the Done action is handled; for any other action false is returned and the editor's
        // default handling applies.
        if (EditorInfo.IME_ACTION_DONE == actionId) {

            String artistName = nameInput.getText().toString();
            if (TextUtils.isEmpty(artistName)) {
                // Empty input is replaced by the current time formatted by FormatUtils, so the
                // rename never gets an empty name.
                artistName = FormatUtils.formatDate(System.currentTimeMillis());
            }

            // Perform the rename
            MediaQueries.renameArtist(getActivity(), getArguments().getLong(ARTIST_ID_KEY), artistName);

            // Refresh any library fragments
            FragmentManager fm = getFragmentManager();
            // Skipped when the manager or its fragment list is null.
            if (fm != null && fm.getFragments() != null) {
                for (Fragment frag : fm.getFragments())
                    if (frag instanceof BaseLibraryFragment)
                        ((BaseLibraryFragment)frag).loadContent(BaseLibraryFragment.ContentType.ARTISTS);
            }

            // Dismiss the dialog
            progressBar.setVisibility(View.GONE);
            this.dismiss();
            handled = true;
        }
        return handled;
    }
}
