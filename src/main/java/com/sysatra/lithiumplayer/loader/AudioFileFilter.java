package com.sysatra.lithiumplayer.loader;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * Lets through directories, so that the folder view can navigate into them, and files whose
 * extension names an audio format.
 */
public class AudioFileFilter implements FileFilter {

    private static final String[] EXTENSIONS = new String[]{
            "mp3", "m4a", "aac", "mp4", "ogg", "oga", "opus", "flac", "wav", "wma",
            "mid", "midi", "amr", "3gp", "mka" };

    @Override
    public boolean accept(File file) {
        if (file.isDirectory()) {
            return true;
        }

        String name = file.getName().toLowerCase(Locale.ENGLISH);
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return false;
        }

        String extension = name.substring(dot + 1);
        for (String audioExtension : EXTENSIONS) {
            if (audioExtension.equals(extension)) {
                return true;
            }
        }
        return false;
    }
}
