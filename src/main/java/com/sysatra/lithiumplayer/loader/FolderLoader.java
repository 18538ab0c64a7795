/*
 * Lists one folder as a cursor for a folder browser. The folder path comes from the bundle under
 * KEY_PATH, and each load builds a MatrixCursor with a ".." row for the parent followed by the
 * entries accepted by AudioFileFilter.
 */
package com.sysatra.lithiumplayer.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import java.io.File;

public class FolderLoader extends AsyncTaskLoader {

    public static final String KEY_PATH = FolderLoader.class.getSimpleName() + ".key_path";

    private static final String[] COLUMNS = new String[]{ "filename", "abspath", "isdirectory" };

    /**
     * Stays null when there is no bundle or no path, and then buildFileCursor returns null instead
     * of a cursor.
     */
    private File folder = null;

    public FolderLoader(Context context, Bundle bundle) {
        super(context);

        if(bundle != null) {
            String path = bundle.getString(KEY_PATH);
            folder = path == null ? null : new File(path);
        }
    }

    public Cursor buildFileCursor() {
        MatrixCursor files = null;

        if(folder != null) {
            files = new MatrixCursor(COLUMNS);

            // The parent row reuses the directory flag 1, so it can be opened like any subfolder;
            // a root folder gets no such row.
            if(folder.getParent() != null)
                files.addRow(new Object[]{"..", folder.getParent(), 1});

            // listFiles returns null when the folder can't be read, which leaves only the ".." row
            // in the cursor.
            File[] fileList = folder.listFiles(new AudioFileFilter());

            if(fileList != null) {
                for(File file : fileList) {
                    files.addRow(new Object[]{file.getName(), file.getAbsolutePath(), file.isDirectory() ? 1 : 0});
                }
            }
        }

        return files;
    }

    @Override
    public Cursor loadInBackground() {
        return buildFileCursor();
    }

    @Override
    public void onStartLoading() {
        // Forces a new scan on every start, because no earlier result is kept.
        forceLoad();
    }
}
