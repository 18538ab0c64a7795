package com.sysatra.lithiumplayer.data;

import static org.junit.Assert.*;

import android.net.Uri;

import com.sysatra.lithiumplayer.model.TextItem;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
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

    /** On Android an exception that ends a thread ends the program, so none may end a writer. */
    @Test
    public void streamsAddedInQuickSuccessionAreAllWritten() throws Exception {
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            for (int i = 0; i < 40; i++) {
                cache.addStream(Uri.parse("http://localhost/quick/" + i + ".mp3"));
                Thread.sleep(i % 3);
            }
            Thread.sleep(1000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals("[]", crashes.toString());
        List<String> read = new ArrayList<String>();
        for (TextItem item : restart()) read.add(item.getText());
        for (int i = 0; i < 40; i++) {
            assertTrue(read.contains("http://localhost/quick/" + i + ".mp3"));
        }
    }
}
