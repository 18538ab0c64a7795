/*
 * Checks that an edit of several tracks in the track list writes the changed field to the audio
 * files' tags, to every selected row in the MediaStore and to the list's rows. The test builds a
 * three-track library, gives two of the tracks tagged WAV files, selects all three through an
 * action mode, and saves by pressing Done in the artist field. taggedWav() writes a file and
 * tags() reads one back, both through jaudiotagger.
 */
package com.sysatra.lithiumplayer.ui.dialogs;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.sysatra.lithiumplayer.Await;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.TrackLibrary;
import com.sysatra.lithiumplayer.activities.PagerActivity;
import com.sysatra.lithiumplayer.model.Track;

import java.io.File;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EditTrackDialogTest {

    /** Held, so the quieted level stays: jaudiotagger logs every chunk it reads. */
    private static final Logger TAGGER_LOG = Logger.getLogger("org.jaudiotagger");

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() {
        // Starts from a new process so the library installed by the test is read fresh.
        Await.newProcess();
    }

    /**
     * Edit of three tracks selected in the track list. "Lost", first, has no file, so the loaded
     * values come from the other two: their titles differ (the field stays blank), artist and album
     * agree. Only the edited artist is written.
     */
    @Test
    public void savedEditGoesToTheFilesTheMediaStoreAndTheList() throws Exception {
        // Turned off before any file is written or read, since both taggedWav and tags go through
        // jaudiotagger.
        TAGGER_LOG.setLevel(Level.OFF);
        // One tab-separated row per track; the returned URIs follow the rows, so index 1 is "One"
        // and index 2 is "Two", while "Lost" gets no file.
        List<Uri> uris = TrackLibrary.install(context, new StringReader(
                "Lost\tArt\tAlb\tRock\t1000\t1\t2020\nOne\tArt\tAlb\tRock\t1000\t2\t2020\nTwo\tArt\tAlb\tRock\t1000\t3\t2020\n"));
        File one = taggedWav(uris.get(1), "One");
        File two = taggedWav(uris.get(2), "Two");
        PagerActivity activity = DialogScreen.start();
        final ListView list = (ListView) DialogScreen.library(activity, "library_subfragment41755").getView().findViewById(R.id.list);
        // Four rows: the three tracks sit at positions 1 to 3, after a row at position 0 that the
        // test does not select.
        DialogScreen.waitFor(() -> list.getCount() == 4);

        // The long-press selects "Lost" and opens the action mode; the two clicks then add "One"
        // and "Two" to the selection.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        list.performItemClick(null, 2, 0);
        list.performItemClick(null, 3, 0);
        DialogScreen.tapActionItem(activity, R.id.item_edit);
        // The dialog loads the tags before it shows its form, so the wait holds until contentFrame
        // is visible, not merely until the fragment exists.
        DialogScreen.waitFor(() -> editor(activity) != null
                && editor(activity).getDialog().findViewById(R.id.contentFrame).getVisibility() == View.VISIBLE);
        View form = editor(activity).getDialog().findViewById(R.id.contentFrame);
        EditText artist = (EditText) form.findViewById(R.id.editText2);
        assertEquals("", ((EditText) form.findViewById(R.id.editText1)).getText().toString());
        assertEquals("Art", artist.getText().toString());
        assertEquals("Alb", ((EditText) form.findViewById(R.id.editText3)).getText().toString());

        artist.setText("New Artist");
        // Done saves at once: the file and MediaStore checks below run without waiting.
        artist.onEditorAction(EditorInfo.IME_ACTION_DONE);

        assertEquals("One|New Artist|Alb", tags(one));
        assertEquals("Two|New Artist|Alb", tags(two));
        // SQLite concatenation in the projection returns title, artist and album as one string per
        // row, and the TITLE sort orders the rows Lost, One, Two.
        try (Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {"title||'|'||artist||'|'||album"}, null, null, MediaStore.Audio.Media.TITLE)) {
            for (String row : new String[] {"Lost|New Artist|Alb", "One|New Artist|Alb", "Two|New Artist|Alb"}) {
                c.moveToNext();
                assertEquals(row, c.getString(0));
            }
        }
        // The list reloads after the save, so its row 3 ("Two") is waited for before the check.
        DialogScreen.waitFor(() -> "New Artist".equals(((Track) list.getItemAtPosition(3)).getArtist()));
        assertEquals("New Artist", ((Track) list.getItemAtPosition(3)).getArtist());
    }

    private static DialogFragment editor(PagerActivity activity) {
        return (DialogFragment) DialogScreen.library(activity, "track_editor_dialog_fragment");
    }

    /** Writes a short silent WAV file tagged title, "Art", "Alb" and makes it the track's file. */
    private File taggedWav(Uri track, String title) throws Exception {
        File file = new File(context.getCacheDir(), title + ".wav");
        // A 44-byte WAV header followed by 400 zero bytes of 16-bit mono PCM at 8000 Hz, which is
        // 200 samples or 25 ms of silence. The RIFF size 436 is the file length 444 less the 8
        // bytes of "RIFF" and the size field, and the byte rate 16000 is 8000 samples times 2
        // bytes.
        ByteBuffer wav = ByteBuffer.allocate(444).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(436).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(400);
        Files.write(file.toPath(), wav.array());
        AudioFile audio = AudioFileIO.read(file);
        Tag tag = audio.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.TITLE, title);
        tag.setField(FieldKey.ARTIST, "Art");
        tag.setField(FieldKey.ALBUM, "Alb");
        // commit writes the tag into the file; the track's DATA column is then pointed at it, so
        // the editor reads and writes this file.
        audio.commit();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getPath());
        context.getContentResolver().update(track, values, null, null);
        return file;
    }

    private static String tags(File file) throws Exception {
        Tag tag = AudioFileIO.read(file).getTag();
        return tag.getFirst(FieldKey.TITLE) + "|" + tag.getFirst(FieldKey.ARTIST) + "|" + tag.getFirst(FieldKey.ALBUM);
    }
}
