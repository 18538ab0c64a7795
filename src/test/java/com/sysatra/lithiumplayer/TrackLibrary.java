package com.sysatra.lithiumplayer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The device's part for tests and the start: registers the MediaStore stand-in and fills it from a
 * track list, one track a line, tab-separated: title, artist, album, genre, duration in ms, track
 * number, year ('#' lines are comments). Each track gets a file path under Music/ and its
 * MediaStore URI is registered with ShadowMediaPlayer, so playback runs on the fake clock.
 */
public class TrackLibrary {

    public static final String SAMPLE = "tracks.tsv";

    /** Registers the MediaStore stand-in and fills it with the sample track list; returns the track URIs. */
    public static List<Uri> installSample(Context context) throws IOException {
        return install(context, new InputStreamReader(TrackLibrary.class.getClassLoader().getResourceAsStream(SAMPLE), "UTF-8"));
    }

    public static List<Uri> install(Context context, File trackList) throws IOException {
        return install(context, new FileReader(trackList));
    }

    public static List<Uri> install(Context context, Reader trackList) throws IOException {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        ContentResolver resolver = context.getContentResolver();
        List<Uri> uris = new ArrayList<Uri>();
        try (BufferedReader in = new BufferedReader(trackList)) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\t");
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Media.TITLE, f[0]);
                values.put(MediaStore.Audio.Media.ARTIST, f[1]);
                values.put(MediaStore.Audio.Media.ALBUM, f[2]);
                values.put("genre", f[3]);
                values.put(MediaStore.Audio.Media.DURATION, Long.parseLong(f[4]));
                values.put(MediaStore.Audio.Media.TRACK, Integer.parseInt(f[5]));
                values.put(MediaStore.Audio.Media.YEAR, Integer.parseInt(f[6]));
                values.put(MediaStore.Audio.Media.DATA,
                        "/storage/emulated/0/Music/" + f[1] + "/" + f[2] + "/" + f[5] + " " + f[0] + ".mp3");
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                addSource(context, uri, Integer.parseInt(f[4]));
                uris.add(uri);
            }
        }
        return uris;
    }

    /** Makes a source playable: the player prepares it at once and it lasts durationMs of fake time. */
    public static void addSource(Context context, Uri uri, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    public static long idOf(Uri uri) {
        return ContentUris.parseId(uri);
    }
}
