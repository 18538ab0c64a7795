/*
 * Renames a genre from a text field pre-filled with its current name. The view is built in
 * onCreateView and the keyboard's Done action does the work: it renames the genre id from the
 * arguments through MediaQueries, has every BaseLibraryFragment in the fragment manager reload its
 * genres, then dismisses. Callers supply GENRE_ID_KEY and usually GENRE_NAME_KEY.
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
 * Name input dialog for renaming genres.
 */
public class RenameGenreDialog extends DialogFragment implements TextView.OnEditorActionListener {

    public static final String GENRE_NAME_KEY = RenameGenreDialog.class.getSimpleName() + ".key_genre_name";
    public static final String GENRE_ID_KEY = RenameGenreDialog.class.getSimpleName() + ".key_genre_id";
    private EditText nameInput;
    private ProgressBar progressBar;

    public RenameGenreDialog() {
        // Keeps the same instance across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_new_playlist, container, false);
        nameInput = (EditText)view.findViewById(R.id.txt_your_name);
        progressBar = (ProgressBar)view.findViewById(R.id.progressBar1);

        // Without a name argument the field starts empty.
        nameInput.setText(getArguments().getString(GENRE_NAME_KEY, ""));
        nameInput.setHint(R.string.rename_genre_dialog_hint);

        getDialog().setTitle(getString(R.string.rename_genre));

        nameInput.requestFocus();
        // Requests the soft keyboard as soon as the window opens, with focus already in the field.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        nameInput.setOnEditorActionListener(this);
        return view;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        boolean handled = false;
        // Only Done is handled; any other action returns false so the editor's default handling
        // still runs.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            // Fall back to a generated name if the input is empty
            String genreName = nameInput.getText().toString();
            if (TextUtils.isEmpty(genreName)) {
                // The fallback is the current time formatted by FormatUtils, so renameGenre never
                // receives an empty string.
                genreName = FormatUtils.formatDate(System.currentTimeMillis());
            }

            // Perform the rename
            MediaQueries.renameGenre(getActivity(), getArguments().getLong(GENRE_ID_KEY), genreName);

            // Refresh any library fragments
            FragmentManager fm = getFragmentManager();
            // No refresh happens when the manager or its fragment list is null.
            if (fm != null && fm.getFragments() != null) {
                for (Fragment frag : fm.getFragments())
                    if (frag instanceof BaseLibraryFragment)
                        ((BaseLibraryFragment)frag).loadContent(BaseLibraryFragment.ContentType.GENRES);
            }

            // Dismiss the dialog
            progressBar.setVisibility(View.GONE);
            this.dismiss();
            handled = true;
        }
        return handled;
    }
}
