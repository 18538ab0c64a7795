package com.sysatra.lithiumplayer.data;

import static org.junit.Assert.*;

import android.net.Uri;

import com.sysatra.lithiumplayer.model.TextItem;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stream history lives in streams.dat, which a start of the program reads. */
@RunWith(RobolectricTestRunner.class)
public class StreamCacheTest {
    private final StreamCache cache = StreamCache.INSTANCE;
    private File file;

    @Before
    public void setUp() {
        // the folder is fixed at the cache's first use, which may have been in an earlier test
        new File(cache.cacheDir).mkdirs();
        file = new File(cache.cacheDir, "streams.dat");
    }

    /** What a new start of the program does: a fresh cache reads the file. */
    private List<TextItem> restart() throws Exception {
        Method load = StreamCache.class.getDeclaredMethod("load");
        load.setAccessible(true);
        cache.entries = null;
        load.invoke(cache);
        return cache.getEntries();
    }

    @Test
    public void aStreamIsWrittenToTheFileAndReadOnTheNextStart() throws Exception {
        file.delete();
        Uri stream = Uri.parse("http://localhost/kept.mp3");
        cache.addStream(stream);
        // the file is written by a thread of its own
        List<TextItem> read = null;
        for (int i = 0; i < 100 && (read == null || read.isEmpty()); i++) {
            Thread.sleep(20);
            read = file.exists() ? restart() : null;
        }
        assertEquals(stream.toString(), read.get(read.size() - 1).getText());
    }

    @Test
    public void aFileThatCannotBeReadStartsAnEmptyHistory() throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not a list".getBytes("UTF-8"));
        }
        assertTrue(restart().isEmpty());
        cache.addStream(Uri.parse("http://localhost/next.mp3"));
        assertEquals(1, cache.getEntries().size());
    }
}
