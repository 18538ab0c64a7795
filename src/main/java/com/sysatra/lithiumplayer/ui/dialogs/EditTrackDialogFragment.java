/*
 * Dialog for editing the title, artist and album of one or more tracks. The track list comes from
 * the arguments, and a background loader reads each track's tags, keeping only the values all
 * tracks share to fill the three fields. A text watcher marks a field as changed only after
 * loading finishes and only while the field is non-empty. Pressing Done writes the changed fields
 * to every track's tags and to its MediaStore row, then dismisses the dialog.
 */
package com.sysatra.lithiumplayer.ui.dialogs;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.data.MediaTags;
import com.sysatra.lithiumplayer.model.Track;

import java.util.List;

import audiotags.TrackTags;

public class EditTrackDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<TrackTags>, TextView.OnEditorActionListener {
    /**
     * Argument key for the Serializable list of tracks.
     */
    public static final String trackListKey = EditTrackDialogFragment.class.getSimpleName() + ".key_track_list";

    private EditText titleEdit;
    private EditText artistEdit;
    private EditText albumEdit;
    private View contentFrame;
    private View progressBar;
    private View errorView;

    private boolean titleChanged = false;
    private boolean albumChanged = false;
    private boolean artistChanged = false;
    /**
     * Gates the text watchers. It stays false while onLoadFinished fills the fields, so text set
     * by the code is not counted as a user edit.
     */
    private boolean loaded = false;

    private List<Track> tracks;
    private TrackTags metadata;

    private class TrackTextWatcher implements TextWatcher {
        private final int fieldId;

        public TrackTextWatcher(int fieldId) {
            this.fieldId = fieldId;
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Clearing a field sets its flag back to false, so an emptied field is left unchanged
            // rather than saved as blank.
            if (loaded)
                switch (fieldId) {
                    case R.id.editText1:
                        titleChanged = s != null && s.length() > 0;
                        break;
                    case R.id.editText2:
                        artistChanged = s != null && s.length() > 0;
                        break;
                    case R.id.editText3:
                        albumChanged = s != null && s.length() > 0;
                        break;
                }
        }

    }

    private static class MetadataLoader extends AsyncTaskLoader {
        private List<Track> tracks;

        public MetadataLoader(Context context, List<Track> tracks) {
            super(context);

            this.tracks = tracks;
        }

        /**
         * Uses the first readable track's tags as the base, compares each later track against it,
         * and nulls any field that differs. A nulled field stays null, because the comparison
         * needs a non-null base value. Example: titles "A", "A", "B" leave the title null after
         * the third track, while matching albums survive. Returns null for a null or empty list,
         * or when every read returns null.
         */
        public TrackTags computeCommonMetadata() {
            TrackTags commonMeta = null;

            if (tracks != null) {
                boolean set = false;
                for (Track t : tracks) {

                    // If the base read returned null, the next track's tags become the base
                    // instead.
                    if (!set || commonMeta == null) {
                        commonMeta = MediaTags.readTags(getContext(), t.getAudioId());
                        set = true;
                    } else {
                        TrackTags meta = MediaTags.readTags(getContext(), t.getAudioId());
                        // Tracks whose tags cannot be read are skipped and do not clear the shared
                        // values.
                        if (meta != null) {
                            if (commonMeta.getTitle() != null && !commonMeta.getTitle().equals(meta.getTitle()))
                                commonMeta.setTitle(null);

                            if (commonMeta.getArtist() != null && !commonMeta.getArtist().equals(meta.getArtist()))
                                commonMeta.setArtist(null);

                            if (commonMeta.getAlbum() != null && !commonMeta.getAlbum().equals(meta.getAlbum()))
                                commonMeta.setAlbum(null);
                        }
                    }
                }
            }

            return commonMeta;
        }

        @Override
        public Object loadInBackground() {
            return computeCommonMetadata();
        }

        @Override
        public void onStartLoading() {
            // AsyncTaskLoader does not run its background work on start by itself, so the load is
            // forced here.
            forceLoad();
        }
    }

    public EditTrackDialogFragment() {
        // Keeps the same fragment instance, with its fields, across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.dialog_edit_track, container, false);

        // Reset so the watchers ignore text until the loader delivers its result again.
        loaded = false;
        tracks = (List<Track>) getArguments().getSerializable(trackListKey);

        titleEdit = (EditText) v.findViewById(R.id.editText1);
        artistEdit = (EditText) v.findViewById(R.id.editText2);
        albumEdit = (EditText) v.findViewById(R.id.editText3);
        progressBar = v.findViewById(R.id.progressBar1);
        contentFrame = v.findViewById(R.id.contentFrame);
        errorView = v.findViewById(R.id.textView1);

        titleEdit.setOnEditorActionListener(this);
        artistEdit.setOnEditorActionListener(this);
        albumEdit.setOnEditorActionListener(this);

        titleEdit.addTextChangedListener(new TrackTextWatcher(R.id.editText1));
        artistEdit.addTextChangedListener(new TrackTextWatcher(R.id.editText2));
        albumEdit.addTextChangedListener(new TrackTextWatcher(R.id.editText3));

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getDialog().setTitle(tracks.size() > 1 ? R.string.title_edit_tracks_dialog : R.string.title_edit_track_dialog);

        // onLoadFinished checks this same loader id. The arguments are passed along, but
        // onCreateLoader reads the tracks field instead.
        getLoaderManager().initLoader(45793, getArguments(), this);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done on any of the three fields saves and closes the dialog. Other actions return false,
        // so their default handling still runs.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            saveChanges();
            dismiss();
            return true;
        }

        return false;
    }

    private void saveChanges() {

        // Nothing is written unless at least one field holds a new non-empty value.
        if (titleChanged || artistChanged || albumChanged) {

            // Save metadata changes. Keep fields with no changes the same.
            if (metadata != null) {
                contentFrame.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);

                metadata.setTitle(titleChanged ? titleEdit.getText().toString() : null);
                metadata.setArtist(artistChanged ? artistEdit.getText().toString() : null);
                metadata.setAlbum(albumChanged ? albumEdit.getText().toString() : null);

                for (Track t : tracks)
                    MediaTags.writeTags(getActivity(), t.getAudioId(), metadata);
            }

            // Now save changes to Android's database. Again, don't override fields with no changes.
            ContentValues cv = new ContentValues();

            if (titleChanged)
                cv.put(MediaStore.Audio.Media.TITLE, titleEdit.getText().toString());

            if (artistChanged)
                cv.put(MediaStore.Audio.Media.ARTIST, artistEdit.getText().toString());

            if (albumChanged)
                cv.put(MediaStore.Audio.Media.ALBUM, albumEdit.getText().toString());

            // Builds an SQL IN list from the audio ids; for ids 5 and 9 it yields "(5,9)".
            String idList = "(";
            for (int i = 0; i < tracks.size(); ++i) {
                Track t = tracks.get(i);
                idList = idList + (i < tracks.size() - 1 ? (t.getAudioId() + ",") : (t.getAudioId() + ")"));
            }

            // The update touches only the columns placed in cv. The change notification is sent
            // only when at least one row was updated.
            if (getActivity().getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    cv, MediaStore.Audio.Media._ID + " IN " + idList, null) > 0) {

                // Let Android know that the media entries changed.
                getActivity().getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        null);
            }
        }
    }

    @Override
    public Loader<TrackTags> onCreateLoader(int id, Bundle args) {
        return new MetadataLoader(getActivity(), tracks);
    }

    @Override
    public void onLoadFinished(Loader<TrackTags> loader, TrackTags data) {
        // The progress bar is hidden in both outcomes, and then either the fields or the error
        // text is shown.
        progressBar.setVisibility(View.GONE);

        if (data != null && loader.getId() == 45793) {

            metadata = data;
            // Fields that differ between the tracks are null here, so they appear empty.
            titleEdit.setText(metadata.getTitle());
            artistEdit.setText(metadata.getArtist());
            albumEdit.setText(metadata.getAlbum());
            contentFrame.setVisibility(View.VISIBLE);

        } else
            errorView.setVisibility(View.VISIBLE);

        loaded = true;
    }

    @Override
    public void onLoaderReset(Loader<TrackTags> loader) {
    }

}
