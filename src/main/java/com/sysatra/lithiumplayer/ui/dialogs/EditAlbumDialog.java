/*
 * Lets the user replace an album's cover art, either by looking one up and downloading it in the
 * background or by picking an image. onCreateDialog shows the current art and wires both buttons
 * to onClick; CoverDownloadTask or setCoverFromUri then put their bitmap in pendingBitmap and show
 * it. Nothing is written until the OK button's AlbumSaveCallback calls saveCover, which stores the
 * bitmap, evicts the cached art and asks the albums list to redraw; Cancel just drops
 * pendingBitmap. The arguments must carry the album id, and the artist and album names for a
 * download.
 */
package com.sysatra.lithiumplayer.ui.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sysatra.lithiumplayer.BitmapCache;
import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.data.MediaQueries;
import com.sysatra.lithiumplayer.coverart.CoverArtLookup;
import com.sysatra.lithiumplayer.albums.AlbumsFragment;
import com.sysatra.lithiumplayer.util.DisplayUtils;
import com.sysatra.lithiumplayer.util.NetworkUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class EditAlbumDialog extends DialogFragment implements View.OnClickListener {

    public static final String ARTIST_NAME_KEY = EditAlbumDialog.class.getSimpleName() + ".key_artist_name";
    public static final String ALBUM_NAME_KEY = EditAlbumDialog.class.getSimpleName() + ".key_album_name";
    public static final String ALBUM_ID_KEY = EditAlbumDialog.class.getSimpleName() + ".key_album_id";

    private ImageView coverView;
    private ProgressBar progressBar;
    Button downloadButton, pickImageButton;
    /**
     * Non-null only while a download runs: set in onPreExecute, cleared in showResult. onClick
     * checks it to refuse a second download and onDestroy cancels it.
     */
    private CoverDownloadTask coverTask;
    private TextView statusText;
    /**
     * Set by setCoverFromUri and by a found download. While it is null, saveCover writes nothing.
     */
    private Bitmap pendingBitmap = null;

    public EditAlbumDialog () {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Views
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_album, null);
        coverView = (ImageView) v.findViewById(R.id.preservingImageView1);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar2);
        downloadButton = (Button) v.findViewById(R.id.button1);
        pickImageButton = (Button) v.findViewById(R.id.button2);
        statusText = (TextView) v.findViewById(R.id.progressText);
        downloadButton.setOnClickListener(this);
        pickImageButton.setOnClickListener(this);
        // Starts with the album's current art, loaded by album id through the app's bitmap cache.
        MainApp.getInstance().getBitmapCache().loadArt(coverView, getArguments().getLong(ALBUM_ID_KEY), null, null);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        // OK saves and dismisses, Cancel only dismisses; the custom view is not wrapped in a
        // scroll view.
        builder.positiveText(android.R.string.ok)
                .onPositive(new AlbumSaveCallback(this))
                .negativeText(android.R.string.cancel)
                .onNegative(new AlbumCancelCallback(this))
                .title(R.string.edit_album)
                .customView(v, false);
        return builder.build();
    }

    @Override
    public void onDestroy () {
        // A cancelled AsyncTask skips onPostExecute, so showResult never touches views or calls
        // getActivity after the fragment is gone.
        if (coverTask != null)
            coverTask.cancel(true);
        super.onDestroy();
    }

    private class CoverDownloadTask extends AsyncTask<String, Void, Bitmap> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so coverTask is already set by the time
            // another click could arrive.
            coverTask = this;

            statusText.setText(R.string.contacting_database);
            statusText.setVisibility(View.VISIBLE);
            coverView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            // Both buttons are disabled during the download so no second task or image pick can
            // race it.
            downloadButton.setEnabled(false);
            pickImageButton.setEnabled(false);
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            return loadCover(params);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            showDownloadingStatus(values);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showResult(bitmap);
        }

        /**
         * Loads a cover.
         * @param params a String array with the artist's name at index 0 and the album title at index 1.
         * @return A Bitmap with the results, null if not found.
         */
        protected Bitmap loadCover(String... params) {

            Bitmap bitmap = null;
            // A null or empty URL means no art was found; the download is skipped and null reaches
            // showResult.
            String coverUrl = CoverArtLookup.lookupCoverArt(params[0], params[1]);
            if (!TextUtils.isEmpty(coverUrl)) {
                // Between lookup and download, switches the status text to the downloading message
                // on the UI thread via onProgressUpdate.
                this.publishProgress();
                // Decodes a sample sized for half the screen width, e.g. a 1080-pixel wide screen
                // asks for 540 pixels (integer division, so 1081 also gives 540).
                bitmap = NetworkUtils.loadSampledBitmap(coverUrl, DisplayUtils.getScreenWidth(getActivity()) / 2);
            }
            return bitmap;
        }

        /**
         * Updates the status text.
         */
        protected void showDownloadingStatus(Void... values) {
            super.onProgressUpdate(values);
            statusText.setText(R.string.downloading_cover);
        }

        /**
         * Sets the cover art.
         * @param result the Bitmap to use. Null if not found
         */
        protected void showResult(Bitmap result) {
            // On a null result pendingBitmap keeps any image picked earlier, so OK would still
            // save that one.
            super.onPostExecute(result);
            if (result != null) {
                pendingBitmap = result;
                coverView.setImageBitmap(result);
            } else
                Toast.makeText(getActivity(), getString(R.string.toast_noartwork_found), Toast.LENGTH_LONG).show();

            // The download button is hidden once an attempt finishes, found or not, while picking
            // stays available.
            downloadButton.setVisibility(View.GONE);
            coverView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            pickImageButton.setEnabled(true);
            statusText.setVisibility(View.GONE);
            coverTask = null;
        }
    }

    // called by save button listener
    final void saveCover () {
        // Writes the picked or downloaded image as the album's art. Only on success does it drop
        // the cached bitmap for that album id and ask the albums list to redraw the album's items.
        if (pendingBitmap != null) {
            if (MediaQueries.saveAlbumArt(getActivity(), pendingBitmap, getArguments().getLong(ALBUM_ID_KEY))) {
                // reload the covers
                MainApp.getInstance().getBitmapCache().remove(BitmapCache.albumKey(getArguments().getLong(ALBUM_ID_KEY)));

                // The albums list is found by a tag built from a fixed number; if no fragment has
                // that tag, only the cache eviction happens.
                AlbumsFragment subFragment = (AlbumsFragment) getFragmentManager().findFragmentByTag(String.format("library_subfragment%d", 62933));
                if (subFragment != null) {
                    subFragment.invalidateItemViews(getArguments().getLong(ALBUM_ID_KEY));
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // A click while coverTask is set is ignored; the two names reach loadCover as params[0]
        // and params[1].
        if (v.getId() == R.id.button1) {
            // download cover button
            if (coverTask == null)
                new CoverDownloadTask().execute(getArguments().getString(ARTIST_NAME_KEY), getArguments().getString(ALBUM_NAME_KEY));

        } else if (v.getId() == R.id.button2) {
            // load from uri button
            Intent pickImageIntent = new Intent(Intent.ACTION_PICK);
            pickImageIntent.setType("image/*");
            // Started through the activity, so the result is delivered to the activity's
            // onActivityResult with request code 1, not to this fragment.
            getActivity().startActivityForResult(pickImageIntent, 1);
        }
    }

    /**
     * Decodes the chosen image at full size into pendingBitmap and shows it. A null Uri does
     * nothing; a Uri that cannot be opened only logs the stack trace and leaves the earlier
     * bitmap.
     */
    public void setCoverFromUri (Uri dataUri) {
        if (dataUri != null) {
            try {
                InputStream ims = getActivity().getContentResolver().openInputStream(dataUri);


                // If the stream is not a decodable image, decodeStream returns null, which clears
                // the preview and makes saveCover write nothing.
                pendingBitmap = BitmapFactory.decodeStream(ims);

                coverView.setImageBitmap(pendingBitmap);
            } catch (FileNotFoundException fnfe) {
                fnfe.printStackTrace();
            }
        }
    }
}
