/*
 * Stands in for the device's MediaStore provider (authority "media"), which Robolectric lacks.
 * It is not declared in the manifest: the start and the tests register it, e.g.
 * Robolectric.setupContentProvider(MediaProvider.class, "media").
 *
 * Rows live in an in-memory SQLite database. It is filled the way the code writes it: a
 * ContentResolver.insert of audio rows on MediaStore.Audio.Media.EXTERNAL_CONTENT_URI (_data,
 * title, artist, album, duration, track, year, is_music, date_added, date_modified, and "genre",
 * which puts the row into that genre). As on the device, the provider sets title_key, artist_key,
 * artist_id, album_key and album_id itself (an album is its name within one folder), and albums and
 * artists are counted from the audio rows with is_music=1. Playlists, their members and album art
 * rows are written through their own URIs. Every change notifies the table URIs it touches.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Matches each URI to a code, runs SQL on the tables and views below, and notifies the table URIs
 * that result cursors watch. Audio inserts and updates pass through fillKeys, which finds or adds
 * the artist and album rows that the views then count. It serves fewer URIs and operations than
 * the device's provider, and a URI it does not handle throws IllegalArgumentException.
 */
public class MediaProvider extends ContentProvider {

    private static final Uri AUDIO_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private static final Uri ALBUMS_URI = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
    private static final Uri ARTISTS_URI = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
    private static final Uri GENRES_URI = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
    private static final Uri PLAYLISTS_URI = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
    private static final Uri ALBUMART_URI = Uri.parse("content://media/external/audio/albumart");

    private static final int AUDIO = 1;
    private static final int AUDIO_ID = 2;
    private static final int ALBUMS = 3;
    private static final int ARTISTS = 4;
    private static final int GENRES = 5;
    private static final int GENRE_ID = 6;
    private static final int GENRE_MEMBERS = 7;
    private static final int PLAYLISTS = 8;
    private static final int PLAYLIST_ID = 9;
    private static final int PLAYLIST_MEMBERS = 10;
    private static final int ALBUMART = 11;
    private static final int ALBUMART_ID = 12;
    private static final int MEDIA_SCANNER = 13;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "external/audio/media", AUDIO);
        MATCHER.addURI("media", "external/audio/media/#", AUDIO_ID);
        MATCHER.addURI("media", "external/audio/albums", ALBUMS);
        MATCHER.addURI("media", "external/audio/artists", ARTISTS);
        MATCHER.addURI("media", "external/audio/genres", GENRES);
        MATCHER.addURI("media", "external/audio/genres/#", GENRE_ID);
        MATCHER.addURI("media", "external/audio/genres/#/members", GENRE_MEMBERS);
        MATCHER.addURI("media", "external/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "external/audio/playlists/#", PLAYLIST_ID);
        MATCHER.addURI("media", "external/audio/playlists/#/members", PLAYLIST_MEMBERS);
        MATCHER.addURI("media", "external/audio/albumart", ALBUMART);
        MATCHER.addURI("media", "external/audio/albumart/#", ALBUMART_ID);
        MATCHER.addURI("media", "none/media_scanner", MEDIA_SCANNER);
    }

    private static final String[] SCHEMA = {
        "CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
            + " title_key TEXT, artist TEXT, artist_key TEXT, artist_id INTEGER, album TEXT,"
            + " album_key TEXT, album_id INTEGER, duration INTEGER, track INTEGER, year INTEGER,"
            + " date_added INTEGER, date_modified INTEGER, is_music INTEGER)",
        "CREATE TABLE artists (artist_id INTEGER PRIMARY KEY AUTOINCREMENT, artist_key TEXT, artist TEXT)",
        "CREATE TABLE albums (album_id INTEGER PRIMARY KEY AUTOINCREMENT, album_key TEXT, folder TEXT, album TEXT)",
        "CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)",
        "CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)",
        "CREATE TABLE audio_genres_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, audio_id INTEGER, genre_id INTEGER)",
        "CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, date_added INTEGER,"
            + " date_modified INTEGER)",
        "CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, audio_id INTEGER,"
            + " playlist_id INTEGER, play_order INTEGER)",
        "CREATE VIEW album_info AS SELECT audio.album_id AS _id, album, album_key, artist,"
            + " COUNT(*) AS numsongs, album_art._data AS album_art FROM audio LEFT OUTER JOIN album_art"
            + " ON audio.album_id = album_art.album_id WHERE is_music = 1 GROUP BY audio.album_id",
        "CREATE VIEW artist_info AS SELECT artist_id AS _id, artist, artist_key,"
            + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks FROM audio"
            + " WHERE is_music = 1 GROUP BY artist_id",
        "CREATE VIEW genre_members AS SELECT audio.*, audio._id AS audio_id, audio_genres_map.genre_id AS genre_id"
            + " FROM audio_genres_map JOIN audio ON audio._id = audio_genres_map.audio_id",
        "CREATE VIEW playlist_members AS SELECT audio_playlists_map._id AS _id, audio_id, playlist_id, play_order,"
            + " _data, title, title_key, artist, artist_id, artist_key, album, album_id, album_key, duration, track,"
            + " year, date_added, date_modified, is_music FROM audio_playlists_map JOIN audio"
            + " ON audio._id = audio_playlists_map.audio_id"
    };

    private SQLiteOpenHelper helper;

    static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // A null name makes SQLiteOpenHelper keep the database in memory only, so each new
            // provider instance starts with empty tables, unlike the device's store, which
            // persists on disk.
            super(context, null, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String sql : SCHEMA) {
                db.execSQL(sql);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, whereas the device's provider gives the MIME type of the media URIs it
        // serves.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String table;
        Uri notifyUri;
        String where = selection;
        String[] args = selectionArgs;

        // Member and item cursors watch their table's URI, so a change under it reaches them.
        switch (MATCHER.match(uri)) {
            case AUDIO:
                table = "audio";
                notifyUri = AUDIO_URI;
                break;
            case AUDIO_ID:
                table = "audio";
                where = and("_id=?", selection);
                args = prepend(uri.getPathSegments().get(3), selectionArgs);
                notifyUri = AUDIO_URI;
                break;
            case ALBUMS:
                table = "album_info";
                notifyUri = ALBUMS_URI;
                break;
            case ARTISTS:
                table = "artist_info";
                notifyUri = ARTISTS_URI;
                break;
            case GENRES:
                table = "genres";
                notifyUri = GENRES_URI;
                break;
            case GENRE_MEMBERS:
                table = "genre_members";
                where = and("genre_id=?", selection);
                args = prepend(uri.getPathSegments().get(3), selectionArgs);
                notifyUri = GENRES_URI;
                break;
            case PLAYLISTS:
                table = "playlists";
                notifyUri = PLAYLISTS_URI;
                break;
            case PLAYLIST_MEMBERS:
                table = "playlist_members";
                where = and("playlist_id=?", selection);
                args = prepend(uri.getPathSegments().get(3), selectionArgs);
                notifyUri = PLAYLISTS_URI;
                break;
            case MEDIA_SCANNER:
                // No scan is ever running here; the device answers null between scans.
                return null;
            // Single genre and single playlist URIs land here and throw, though the device's
            // provider answers queries on them.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        Cursor c = helper.getReadableDatabase().query(table, projection, where, args, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), notifyUri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        long id;
        Uri result;

        switch (MATCHER.match(uri)) {
            case AUDIO: {
                ContentValues cv = new ContentValues(values);
                String genre = cv.getAsString("genre");
                cv.remove("genre");
                String data = cv.getAsString(MediaStore.Audio.Media.DATA);
                if (cv.get(MediaStore.Audio.Media.TITLE) == null && data != null) {
                    String name = new File(data).getName();
                    int dot = name.lastIndexOf('.');
                    cv.put(MediaStore.Audio.Media.TITLE, dot > 0 ? name.substring(0, dot) : name);
                }
                if (cv.get(MediaStore.Audio.Media.ARTIST) == null) {
                    cv.put(MediaStore.Audio.Media.ARTIST, MediaStore.UNKNOWN_STRING);
                }
                if (cv.get(MediaStore.Audio.Media.ALBUM) == null) {
                    cv.put(MediaStore.Audio.Media.ALBUM, MediaStore.UNKNOWN_STRING);
                }
                if (cv.get(MediaStore.Audio.Media.IS_MUSIC) == null) {
                    cv.put(MediaStore.Audio.Media.IS_MUSIC, 1);
                }
                long now = System.currentTimeMillis() / 1000;
                if (cv.get(MediaStore.Audio.Media.DATE_ADDED) == null) {
                    cv.put(MediaStore.Audio.Media.DATE_ADDED, now);
                }
                if (cv.get(MediaStore.Audio.Media.DATE_MODIFIED) == null) {
                    cv.put(MediaStore.Audio.Media.DATE_MODIFIED, now);
                }
                fillKeys(db, cv, null, null);
                id = db.insert("audio", null, cv);
                if (id >= 0 && !TextUtils.isEmpty(genre)) {
                    ContentValues genreRow = new ContentValues();
                    genreRow.put("name", genre);
                    ContentValues member = new ContentValues();
                    member.put("audio_id", id);
                    member.put("genre_id", rowId(db, "genres", "_id", "name=?", new String[] {genre}, genreRow));
                    db.insert("audio_genres_map", null, member);
                }
                result = ContentUris.withAppendedId(AUDIO_URI, id);
                notifyAudioChanged();
                break;
            }
            case PLAYLISTS:
                id = db.insert("playlists", null, values);
                result = ContentUris.withAppendedId(PLAYLISTS_URI, id);
                notify(PLAYLISTS_URI);
                break;
            case PLAYLIST_MEMBERS: {
                ContentValues cv = new ContentValues(values);
                cv.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
                id = db.insert("audio_playlists_map", null, cv);
                result = ContentUris.withAppendedId(uri, id);
                notify(uri, PLAYLISTS_URI);
                break;
            }
            case ALBUMART:
                // One art row per album: a new one replaces the old.
                id = db.insertWithOnConflict("album_art", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                result = ContentUris.withAppendedId(ALBUMART_URI, id);
                notify(ALBUMART_URI, ALBUMS_URI);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return id < 0 ? null : result;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int count = 0;
        for (ContentValues cv : values) {
            if (insert(uri, cv) != null) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;

        switch (MATCHER.match(uri)) {
            case AUDIO:
                return updateAudio(db, values, selection, selectionArgs);
            case AUDIO_ID:
                return updateAudio(db, values, and("_id=?", selection),
                        prepend(uri.getPathSegments().get(3), selectionArgs));
            case GENRE_ID:
                count = db.update("genres", values, and("_id=?", selection),
                        prepend(uri.getPathSegments().get(3), selectionArgs));
                if (count > 0) {
                    notify(uri, GENRES_URI);
                }
                return count;
            case PLAYLISTS:
                count = db.update("playlists", values, selection, selectionArgs);
                if (count > 0) {
                    notify(PLAYLISTS_URI);
                }
                return count;
            case ALBUMART_ID:
                count = db.update("album_art", values, and("album_id=?", selection),
                        prepend(uri.getPathSegments().get(3), selectionArgs));
                if (count > 0) {
                    notify(uri, ALBUMS_URI);
                }
                return count;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;

        switch (MATCHER.match(uri)) {
            case PLAYLIST_ID: {
                String id = uri.getPathSegments().get(3);
                count = db.delete("playlists", and("_id=?", selection), prepend(id, selectionArgs));
                if (count > 0) {
                    db.delete("audio_playlists_map", "playlist_id=?", new String[] {id});
                    notify(uri, PLAYLISTS_URI);
                }
                return count;
            }
            case PLAYLIST_MEMBERS:
                count = db.delete("audio_playlists_map", and("playlist_id=?", selection),
                        prepend(uri.getPathSegments().get(3), selectionArgs));
                if (count > 0) {
                    notify(uri, PLAYLISTS_URI);
                }
                return count;
            // Deleting audio rows lands here and throws, whereas the device's provider deletes
            // them.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Opens the cover that the album's art row names (external/audio/albumart/<albumId>).
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only album art can be opened here; the device's provider also opens the files behind
        // audio rows (external/audio/media/<id>).
        if (MATCHER.match(uri) != ALBUMART_ID) {
            throw new FileNotFoundException("Unknown URI " + uri);
        }
        String path = null;
        Cursor c = helper.getReadableDatabase().query("album_art", new String[] {"_data"}, "album_id=?",
                new String[] {uri.getPathSegments().get(3)}, null, null, null);
        try {
            if (c.moveToFirst()) {
                path = c.getString(0);
            }
        } finally {
            c.close();
        }
        // Only a stored art row counts here; the device's provider can also take the cover
        // embedded in an album's audio files when no such row exists.
        if (path == null) {
            throw new FileNotFoundException("No album art for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Updates the audio rows one by one, so that a new title, artist, album or path gets its keys
     * and ids anew, as on the device (a renamed artist joins the artist of that name, or a new one).
     */
    private int updateAudio(SQLiteDatabase db, ContentValues values, String where, String[] args) {
        int count = 0;
        Cursor c = db.query("audio", new String[] {"_id", "_data", "album"}, where, args, null, null, null);
        try {
            while (c.moveToNext()) {
                ContentValues cv = new ContentValues(values);
                fillKeys(db, cv, c.getString(1), c.getString(2));
                count += db.update("audio", cv, "_id=?", new String[] {c.getString(0)});
            }
        } finally {
            c.close();
        }
        if (count > 0) {
            notifyAudioChanged();
        }
        return count;
    }

    /**
     * Sets title_key, artist_key, artist_id, album_key and album_id for the title, artist, album and
     * path the values hold; oldData and oldAlbum stand in for an album or path they leave out.
     */
    private static void fillKeys(SQLiteDatabase db, ContentValues cv, String oldData, String oldAlbum) {
        if (cv.containsKey(MediaStore.Audio.Media.TITLE)) {
            cv.put(MediaStore.Audio.Media.TITLE_KEY, MediaStore.Audio.keyFor(cv.getAsString(MediaStore.Audio.Media.TITLE)));
        }
        if (cv.containsKey(MediaStore.Audio.Media.ARTIST)) {
            String artist = cv.getAsString(MediaStore.Audio.Media.ARTIST);
            String key = MediaStore.Audio.keyFor(artist);
            ContentValues row = new ContentValues();
            row.put("artist_key", key);
            row.put("artist", artist);
            cv.put(MediaStore.Audio.Media.ARTIST_KEY, key);
            cv.put(MediaStore.Audio.Media.ARTIST_ID, rowId(db, "artists", "artist_id", "artist_key=?", new String[] {key}, row));
        }
        if (cv.containsKey(MediaStore.Audio.Media.ALBUM) || cv.containsKey(MediaStore.Audio.Media.DATA)) {
            String album = cv.containsKey(MediaStore.Audio.Media.ALBUM) ? cv.getAsString(MediaStore.Audio.Media.ALBUM) : oldAlbum;
            String data = cv.containsKey(MediaStore.Audio.Media.DATA) ? cv.getAsString(MediaStore.Audio.Media.DATA) : oldData;
            String folder = data == null || new File(data).getParent() == null ? "" : new File(data).getParent();
            String key = MediaStore.Audio.keyFor(album);
            ContentValues row = new ContentValues();
            row.put("album_key", key);
            row.put("folder", folder);
            row.put("album", album);
            cv.put(MediaStore.Audio.Media.ALBUM_KEY, key);
            cv.put(MediaStore.Audio.Media.ALBUM_ID, rowId(db, "albums", "album_id", "album_key=? AND folder=?",
                    new String[] {key, folder}, row));
        }
    }

    /**
     * The id of the row the selection finds, or of the new row inserted when there is none.
     */
    private static long rowId(SQLiteDatabase db, String table, String idColumn, String where, String[] args,
            ContentValues newRow) {
        Cursor c = db.query(table, new String[] {idColumn}, where, args, null, null, null);
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        return db.insert(table, null, newRow);
    }

    private static String and(String where, String selection) {
        return TextUtils.isEmpty(selection) ? where : where + " AND (" + selection + ")";
    }

    private static String[] prepend(String arg, String[] args) {
        String[] all = new String[args == null ? 1 : args.length + 1];
        all[0] = arg;
        if (args != null) {
            System.arraycopy(args, 0, all, 1, args.length);
        }
        return all;
    }

    /** Audio rows feed the albums, artists, genre members and playlist members. */
    private void notifyAudioChanged() {
        notify(AUDIO_URI, ALBUMS_URI, ARTISTS_URI, GENRES_URI, PLAYLISTS_URI);
    }

    private void notify(Uri... uris) {
        for (Uri uri : uris) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }
}
