/*
 * Builds the loader for each library view. createLoader reads a media id, an id list or a search
 * query from the bundle, then picks a MediaStore projection, selection and sort order by
 * LoaderType and wraps them in a ScanAwareCursorLoader. Genres go through the nested GenreLoader,
 * which runs extra queries to drop genres without music tracks, and folders go through
 * FolderLoader. Types or ids that match no branch yield null, so callers must handle a missing
 * loader.
 */
package com.sysatra.lithiumplayer.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Audio.Albums;
import android.provider.MediaStore.Audio.Artists;
import android.provider.MediaStore.Audio.Genres;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.Audio.Playlists;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.sysatra.lithiumplayer.model.ScanAwareCursorLoader;
import com.sysatra.lithiumplayer.data.FavouritesManager;

import java.util.ArrayList;
import java.util.Locale;

public class MediaLoaders {

    public static final String KEY_MEDIA_ID = MediaLoaders.class.getSimpleName() + ".key_media_id";
    /**
     * Bundle keys read by createLoader; KEY_MEDIA_IDS takes precedence over KEY_MEDIA_ID for album
     * and artist loads.
     */
    public static final String KEY_SEARCH_QUERY = MediaLoaders.class.getSimpleName() + ".key_dearch_query";
    public static final String KEY_MEDIA_IDS = MediaLoaders.class.getSimpleName() + ".key_media_ids";

    public static AsyncTaskLoader<Cursor> createLoader(Context context, LoaderType type, Bundle bundle) {
        // A missing bundle gives 0, and so does a bundle without the key, since getLong defaults
        // to 0.
        long id = bundle == null ? 0 : bundle.getLong(KEY_MEDIA_ID);
        // Unchecked cast of a Serializable; it is null when the bundle or key is absent, which
        // sends the album and artist cases to the single id.
        ArrayList<Long> ids = (ArrayList<Long>) (bundle == null ? null : bundle.getSerializable(KEY_MEDIA_IDS));

        switch (type) {
            case ALL_TRACKS: {
                String[] projection = new String[]{ Media.TITLE, Media.TITLE_KEY, Media.ARTIST, Media._ID, Media.DURATION, Media.ALBUM, Media.ALBUM_ID, Media.IS_MUSIC };
                String selection = Media.IS_MUSIC + "=1";
                // The sort key upper-cases the title, removes every "THE ", double quote and "A "
                // in it, then trims leading spaces, so "The Beatles" sorts as "BEATLES".
                String order = "LTRIM (REPLACE (REPLACE (REPLACE (UPPER (title), 'THE ', ''), '\"', ''), 'A ', '')) ASC";

                return new ScanAwareCursorLoader(type, context, Media.EXTERNAL_CONTENT_URI, projection, selection, null, order);
            }
            case ALL_ALBUMS: {
                String[] projection = new String[]{ Albums.ALBUM, Albums.ALBUM_KEY, Albums.ARTIST, Albums.NUMBER_OF_SONGS, Albums._ID, Albums.ALBUM_ART };
                String order = "LTRIM (REPLACE (REPLACE (REPLACE (UPPER (album), 'THE ', ''), '\"', ''), 'A ', '')) ASC";

                return new ScanAwareCursorLoader(type, context, Albums.EXTERNAL_CONTENT_URI, projection, null, null, order);
            }
            case ALL_ARTISTS: {
                String[] projection = new String[]{ Artists.ARTIST, Artists.ARTIST_KEY, Artists.NUMBER_OF_TRACKS, Artists.NUMBER_OF_ALBUMS, Artists._ID };
                String order = "LTRIM (REPLACE (REPLACE (REPLACE (UPPER (artist), 'THE ', ''), '\"', ''), 'A ', '')) ASC";

                return new ScanAwareCursorLoader(type, context, Artists.EXTERNAL_CONTENT_URI, projection, null, null, order);
            }
            case SINGLE_ALBUM: {
                String args = "";

                // Joins the ids into an SQL IN list: [3, 7] becomes "(3,7,)" and then "(3,7)" once
                // the trailing comma is dropped; an empty list stays "()".
                if(ids != null) {
                    args = "(";

                    for(long albumId : ids) {
                        args += albumId + ",";
                    }

                    args += ")";
                    args = args.replace(",)", ")");
                } else {
                    args = "(" + id + ")";
                }

                String[] projection = new String[]{ Media.TITLE, Media.TITLE_KEY, Media.DATA, Media.ARTIST, Media.ALBUM, Media.ALBUM_ID, Media.ARTIST_ID, Media._ID, Media.DURATION, Media.TRACK, Media.IS_MUSIC };
                String selection = "ALBUM_ID IN " + args + " AND " + Media.IS_MUSIC + "=1";
                // Album tracks sort by track number, and the upper-cased title key breaks ties.
                String order = Media.TRACK + " ASC, UPPER(" + Media.TITLE_KEY + ") ASC";

                return new ScanAwareCursorLoader(type, context, Media.EXTERNAL_CONTENT_URI, projection, selection, null, order);
            }
            case SINGLE_ARTIST: {
                String args = "";

                if(ids != null) {
                    args = "(";

                    for(long artistId : ids) {
                        args += artistId + ",";
                    }

                    args += ")";
                    args = args.replace(",)", ")");
                } else {
                    args = "(" + id + ")";
                }

                String[] projection = new String[]{ Media.TITLE, Media.TITLE_KEY, Media.DATA, Media.ARTIST, Media.ALBUM, Media.ALBUM_KEY, Media.ALBUM_ID, Media.ARTIST_ID, Media._ID, Media.DURATION, Media.TRACK, Media.IS_MUSIC };
                String selection = "ARTIST_ID IN " + args + " AND " + Media.IS_MUSIC + "=1";
                // Artist tracks group by album key, then by track number and title key.
                String order = Media.ALBUM_KEY + "," + Media.TRACK + "," + Media.TITLE_KEY + " ASC";

                return new ScanAwareCursorLoader(type, context, Media.EXTERNAL_CONTENT_URI, projection, selection, null, order);
            }
            case ALL_GENRES: {
                return new GenreLoader(context);
            }
            case SINGLE_GENRE: {
                String[] projection = new String[]{ Media.TITLE, Media.TITLE_KEY, Media.DATA, Media.ARTIST, Media._ID, Media.ALBUM_ID, Media.ALBUM, Media.DURATION, Media.IS_MUSIC };
                String selection = Media.IS_MUSIC + "=1";
                String order = Media.TITLE_KEY + " ASC";

                // Genre members come from the per-genre members URI built from the single id, not
                // from the id list.
                return new ScanAwareCursorLoader(type, context, Uri.parse("content://media/external/audio/genres/" + id + "/members"), projection, selection, null, order);
            }
            case ALL_PLAYLISTS: {
                String[] projection = new String[]{ Playlists.NAME, Playlists.DATE_MODIFIED, Playlists.DATE_ADDED, Playlists._ID };
                String order = "UPPER(" + Playlists.NAME + ") ASC";

                return new ScanAwareCursorLoader(type, context, Playlists.EXTERNAL_CONTENT_URI, projection, null, null, order);
            }
            case SINGLE_PLAYLIST: {
                // Non-negative ids are real playlists read in play order. -2 selects favourites,
                // and -1 selects all music by newest date added. Any other negative id reaches the
                // break and returns null.
                if(id >= 0) {
                    String[] projection = new String[]{ Playlists.Members.TITLE, Playlists.Members.TITLE_KEY, Playlists.Members.PLAY_ORDER, Playlists.Members.DATA, Playlists.Members.ALBUM_ID, Playlists.Members.ALBUM, Playlists.Members.ARTIST, Playlists.Members._ID, Playlists.Members.AUDIO_ID, Playlists.Members.DURATION, Playlists.Members.IS_MUSIC };
                    String selection = Media.IS_MUSIC + "=1";
                    String order = Playlists.Members.PLAY_ORDER + " ASC";

                    return new ScanAwareCursorLoader(type, context, Uri.parse("content://media/external/audio/playlists/" + id + "/members"), projection, selection, null, order);
                } else if(id == -2L) {
                    final String[] projection = new String[]{ Media.TITLE, Media.TITLE_KEY, Media.ARTIST, Media._ID, Media.DURATION, Media.ALBUM, Media.ALBUM_ID, Media.IS_MUSIC };
                    // The favourites spec is placed straight after IN, so it has to be a
                    // parenthesized id list.
                    String topIds = FavouritesManager.getInstance().getTopIdsSpec();
                    String selection = Media.IS_MUSIC + "=1 AND " + android.provider.MediaStore.Audio.AudioColumns._ID + " IN " + topIds;
                    String order = "title_key ASC";

                    return new ScanAwareCursorLoader(type, context, Media.EXTERNAL_CONTENT_URI, projection, selection, null, order);
                } else if(id == -1L) {
                    final String[] projection = new String[]{ Media.TITLE, Media.TITLE_KEY, Media.ARTIST, Media._ID, Media.DURATION, Media.ALBUM, Media.ALBUM_ID, Media.DATE_ADDED, Media.IS_MUSIC };
                    String selection = Media.IS_MUSIC + "=1";
                    String order = Media.DATE_ADDED + " DESC";

                    return new ScanAwareCursorLoader(type, context, Media.EXTERNAL_CONTENT_URI, projection, selection, null, order);
                }

                break;
            }
            case SEARCH_QUERY: {
                // An empty or missing query matches no branch and falls through to return null.
                String query = bundle == null ? null : bundle.getString(KEY_SEARCH_QUERY);

                if(!TextUtils.isEmpty(query)) {
                    // Escape single quotes so the query cannot leave the LIKE literal
                    String escaped = query.replace("'", "''");
                    String[] projection = new String[]{ Media.TITLE, Media.TITLE_KEY, Media.ARTIST, Media._ID, Media.DURATION, Media.ALBUM, Media.ALBUM_ID, Media.IS_MUSIC };
                    // A track matches when the text appears anywhere in its title, artist or
                    // album, and non-music files are excluded.
                    String selection = "(" + Media.TITLE + " LIKE '%" + escaped + "%' OR " + Media.ARTIST + " LIKE '%" + escaped + "%' OR " + Media.ALBUM + " LIKE '%" + escaped + "%') AND " + Media.IS_MUSIC + "=1";
                    String order = Media.TITLE_KEY + " ASC";

                    return new ScanAwareCursorLoader(type, context, Media.EXTERNAL_CONTENT_URI, projection, selection, null, order);
                }

                break;
            }
            case FOLDER: {
                return new FolderLoader(context, bundle);
            }
        }

        // Reached for SINGLE_PLAYLIST and SEARCH_QUERY inputs that fit no branch, and for
        // FAVOURITE_TRACKS, which has no case.
        return null;
    }

    /**
     * Loads only genres that contain at least one music track, sorted by name case-insensitively.
     */
    private static class GenreLoader extends AsyncTaskLoader<Cursor> {

        public GenreLoader(Context context) {
            super(context);
        }

        /**
         * Queries all genres, then each genre's member list, and collects the ids whose member
         * count is above zero. Afterwards it queries the genres table again, limited to those ids.
         * A null or empty first cursor is returned as it is, so callers may get null.
         */
        public Cursor loadGenreCursor() {
            String[] projection = new String[]{ Genres.NAME, Genres._ID };
            Cursor cursor = getContext().getContentResolver().query(Genres.EXTERNAL_CONTENT_URI, projection, null, null, null);

            if(cursor != null && cursor.moveToFirst()) {
                String genreSelection = "(";
                int genreIdIndex = cursor.getColumnIndex(Genres._ID);

                try {
                    do {
                        long genreId = cursor.getLong(genreIdIndex);
                        // A members query per genre, so the cost grows with the number of genres.
                        Cursor genreGroup = getContext().getContentResolver().query(Uri.parse("content://media/external/audio/genres/" + genreId + "/members"), null, Media.IS_MUSIC + "=1", null, null);

                        if(genreGroup != null) {
                            if(genreGroup.getCount() > 0) {
                                // Collects the ids of genres that have members, e.g. "(4,9,)"
                                // before the trailing comma is trimmed to "(4,9)", in ASCII
                                // digits whatever the locale, as SQL needs.
                                genreSelection += String.format(Locale.ENGLISH, "%d,", genreId);
                            }

                            genreGroup.close();
                        }
                    } while(cursor.moveToNext());
                } catch(Exception e) {
                } finally {
                    // The outer cursor is closed here because the variable is reused for the
                    // filtered result.
                    if(cursor != null && !cursor.isClosed())
                        cursor.close();
                }

                genreSelection += ")";
                genreSelection = genreSelection.replace(",)", ")");
                // When no genre has music tracks, the selection is "IN ()".
                cursor = getContext().getContentResolver().query(Genres.EXTERNAL_CONTENT_URI, projection, Genres._ID + " IN " + genreSelection, null, "UPPER(" + Genres.NAME + ") ASC");

                return cursor;
            }

            return cursor;
        }

        @Override
        public Cursor loadInBackground() {
            return loadGenreCursor();
        }

        @Override
        public void onStartLoading() {
            // Reloads on every start; no earlier result is cached.
            forceLoad();
        }

    }

    /**
     * Chooses the branch in createLoader.
     */
    public static enum LoaderType {
        ALL_TRACKS, ALL_ARTISTS, ALL_GENRES, ALL_ALBUMS, ALL_PLAYLISTS, SINGLE_ALBUM, SINGLE_ARTIST, SINGLE_GENRE, SINGLE_PLAYLIST, SEARCH_QUERY, FOLDER, FAVOURITE_TRACKS
    }

}
