/*
 * Opens the album editor from a long-press in the albums grid and checks the two ways it gets a
 * cover: an online search, and an image picked through the main screen. It also checks what the OK
 * button leaves under the album's albumart URI. Each test runs in a new process over the sample
 * library, with both cover hosts pointed at a local server that is started before the test and
 * stopped after it. openEditor must run first, because it sets activity and editor, which
 * dialog(), storedArt() and the assertions read.
 */
package com.sysatra.lithiumplayer.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sysatra.lithiumplayer.Await;
import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.TrackLibrary;
import com.sysatra.lithiumplayer.activities.PagerActivity;
import com.sysatra.lithiumplayer.coverart.CoverArtLookup;
import com.sysatra.lithiumplayer.views.librarynavigators.Navigator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import coverartserver.CoverArtServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The album editor as the albums grid opens it, on the sample library (albums in the grid: First
 * Steps, Second Tide, Signals, Small Rooms); the cover services are the local server answering from
 * src/test/resources/coverart, which knows "First Steps" only.
 */
@RunWith(RobolectricTestRunner.class)
public class EditAlbumDialogTest {

    /**
     * The application Robolectric builds for each test; it is the context for the library install,
     * the content resolver and the expected toast text.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private CoverArtServer server;
    private PagerActivity activity;
    private EditAlbumDialog editor;

    @Before
    public void startLibraryAndServer() throws Exception {
        // Drops the singletons left by the previous test before the library is installed, so the
        // library and preferences set up here are the ones the screen reads.
        Await.newProcess();
        TrackLibrary.installSample(context);
        server = new CoverArtServer(resource("catalogue.txt"));
        server.start();
        // The search host and the archive host get the same local base URL, so every lookup goes
        // to the test server; commit writes both before any dialog reads them.
        MainApp.getPreferences().edit().putString(CoverArtLookup.SEARCH_HOST_KEY, server.getBaseUrl())
                .putString(CoverArtLookup.ARCHIVE_HOST_KEY, server.getBaseUrl()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void coverFoundOnlineIsShownAndSaved() throws Exception {
        openEditor(0);
        // button1 starts the online search; the wait ends when the progress bar is hidden again,
        // which is how the dialog marks the search finished, whether or not it found a cover.
        dialog().findViewById(R.id.button1).performClick();
        DialogScreen.waitFor(() -> dialog().findViewById(R.id.progressBar2).getVisibility() == View.GONE);
        assertShownAndSavedOnOk();
    }

    @Test
    public void pickedImageComesBackThroughTheMainScreenAndIsSaved() throws Exception {
        openEditor(0);
        dialog().findViewById(R.id.button2).performClick();
        // The pick must be started for a result from the activity, not from the dialog; the test
        // answers it on the activity, so the image reaches the dialog only through the main
        // screen's result handling.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(resource("front.png"))));
        assertShownAndSavedOnOk();
    }

    /** "Signals" is not in the catalogue: the search finds nothing, and OK stores nothing. */
    @Test
    public void coverNotFoundIsToldAndNothingIsSaved() throws Exception {
        // Index 2 is "Signals" in the grid order given above.
        openEditor(2);
        dialog().findViewById(R.id.button1).performClick();
        DialogScreen.waitFor(() -> dialog().findViewById(R.id.progressBar2).getVisibility() == View.GONE);
        assertEquals(context.getString(R.string.toast_noartwork_found), ShadowToast.getTextOfLatestToast());
        // After an empty search the search button is hidden.
        assertEquals(View.GONE, dialog().findViewById(R.id.button1).getVisibility());

        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertNull(storedArt());
    }

    /** Long-presses the album at the index in the albums grid, then taps Edit. */
    private void openEditor(int album) throws InterruptedException {
        activity = DialogScreen.start();
        activity.loadContent(Navigator.Category.ALBUMS);
        // The albums fragment is added after the content loads, so the lookup by tag is retried
        // until it finds it.
        DialogScreen.waitFor(() -> DialogScreen.library(activity, "library_subfragment62933") != null);
        final GridView grid = (GridView) DialogScreen.library(activity, "library_subfragment62933").getView().findViewById(R.id.gridView1);
        // The test skips the grid's first row of getNumColumns() cells, so it waits for at least
        // one cell past that row and long-presses album plus that offset; with 2 columns, album 0
        // is cell 2.
        DialogScreen.waitFor(() -> grid.getCount() > grid.getNumColumns());
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, grid.getNumColumns() + album, 0);
        DialogScreen.tapActionItem(activity, R.id.item_edit);
        // Edit shows the dialog in the library's child fragment manager under this tag, and the
        // transaction runs later, hence the wait.
        DialogScreen.waitFor(() -> DialogScreen.library(activity, "editalbumdialog") != null);
        editor = (EditAlbumDialog) DialogScreen.library(activity, "editalbumdialog");
    }

    /** The dialog shows the 8x6 test image, and OK stores it as the album's art. */
    private void assertShownAndSavedOnOk() throws Exception {
        ImageView cover = (ImageView) dialog().findViewById(R.id.preservingImageView1);
        assertEquals("8x6", size(((BitmapDrawable) cover.getDrawable()).getBitmap()));
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("8x6", size(storedArt()));
    }

    private MaterialDialog dialog() {
        return (MaterialDialog) editor.getDialog();
    }

    /** The album's art as the albumart URI gives it, null when none is stored. */
    private Bitmap storedArt() throws Exception {
        // The album id is read back from the dialog's arguments, so the check follows whichever
        // album was opened.
        Uri art = Uri.parse("content://media/external/audio/albumart/" + editor.getArguments().getLong(EditAlbumDialog.ALBUM_ID_KEY));
        try (InputStream in = context.getContentResolver().openInputStream(art)) {
            return BitmapFactory.decodeStream(in);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    private static String size(Bitmap bitmap) {
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    private static File resource(String name) throws Exception {
        // Resources are looked up on the test classpath under coverart/ and turned into files, so
        // the server and the picked-image URI can use file paths.
        return new File(EditAlbumDialogTest.class.getClassLoader().getResource("coverart/" + name).toURI());
    }
}
