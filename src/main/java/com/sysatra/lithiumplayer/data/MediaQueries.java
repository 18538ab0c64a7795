/*
 * Static helpers over the MediaStore audio provider. They query track cursors for a genre, artist,
 * album, playlist or id list, look up a genre name, a single track or the album ids behind an
 * artist or genre, rename genres and artists, save album art, and check the media scanner.
 * Returned cursors are left for the caller to close. Playlist ids -1 and -2 select built-in lists,
 * the second built from FavouritesManager's play counts.
 */
package com.sysatra.lithiumplayer.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.sysatra.lithiumplayer.model.Track;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MediaQueries {

  /**
   * Gets a genre cursor
   */
  public static Cursor getGenreTracks(Context ctx, long genreId) {
    // Members of the genre are read from the genre's members URI, filtered to IS_MUSIC=1 and
    // sorted by title key.
    String[] projection = new String[] {
      MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.TITLE_KEY, MediaStore.Audio.Media.DATA,
      MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DURATION,
      MediaStore.Audio.Media.IS_MUSIC, MediaStore.Audio.Media.ALBUM_ID,
      MediaStore.Audio.Media.ALBUM
    };
    return ctx.getContentResolver().query(
        Uri.parse("content://media/external/audio/genres/" + String.valueOf(genreId) + "/members"),
        projection, MediaStore.Audio.Media.IS_MUSIC + "=1", null,
        MediaStore.Audio.Media.TITLE_KEY + " ASC");
  }

  public static String getGenreName(Context ctx, long genreId) {
    // Stays null when the query returns no cursor or no row for this genre id.
    String ret = null;
    String[] projection = new String[] {MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME};
    Cursor c = ctx.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                    projection, MediaStore.Audio.Genres._ID + "=" + genreId, null, null);
    if (c != null) {
      if (c.getCount() > 0) {
        c.moveToFirst();
        ret = c.getString(
            c.getColumnIndex(MediaStore.Audio.Genres.NAME));
        c.close();
      }
    }
    return ret;
  }

  /**
   * Gets an Artist cursor
   */
  public static Cursor getArtistTracks(Context ctx, long artistId) {
    String[] projection = new String[] {
      MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.TITLE_KEY, MediaStore.Audio.Media.DATA,
      MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID,
      MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DURATION,
      MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.IS_MUSIC
    };
    // Artist id and IS_MUSIC=1 are joined with AND, so non-music files by the artist are left out.
    return ctx.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
        "ARTIST_ID = " + String.valueOf(artistId) + " AND "
            + MediaStore.Audio.Media.IS_MUSIC + "=1", null,
        MediaStore.Audio.Media.TITLE_KEY + " ASC");
  }

  public static List<Long> getArtistAlbumIds(Context ctx, long artistId) {
    Cursor c = getArtistTracks(ctx, artistId);
    ArrayList<Long> list = new ArrayList<Long>();
    if (c != null) {
      if (c.moveToFirst()) {
        // Map keys de-duplicate album ids, e.g. tracks on albums 4, 4 and 9 give [4, 9]; list
        // order follows the map's iteration, not track order.
        HashMap<Long, Boolean> albumIds = new HashMap<Long, Boolean>();
        do {
          long albumId = -1;
          if (c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID) >= 0) {
            albumId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
          }
          // Missing columns and ids of 0 or below are skipped.
          if (albumId > 0) {
            albumIds.put(albumId, true);
          }
        } while (c.moveToNext());
        c.close();
        list.addAll(albumIds.keySet());
      }
    }
    return list;
  }

  /**
   * Gets an Album cursor
   */
  public static Cursor getAlbumTracks(Context ctx, long albumId) {
    String[] albumProjection = new String[] {
      MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.TITLE_KEY, MediaStore.Audio.Media.DATA,
      MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID,
      MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DURATION,
      MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.IS_MUSIC
    };
    // Sorted by track number, then by upper-cased title key for tracks with equal numbers.
    return ctx.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        albumProjection, "ALBUM_ID = " + String.valueOf(albumId)
            + " AND " + MediaStore.Audio.Media.IS_MUSIC + "=1", null,
        MediaStore.Audio.Media.TRACK + " ASC, UPPER(" + MediaStore.Audio.Media.TITLE_KEY + ") ASC");
  }

  public static Cursor getPlaylistTracks(Context ctx, long playlistId) {
    Cursor ret = null;
    // Ids of 0 and up are real playlists; -1 means all music, newest first; -2 means most played;
    // any other negative id returns null.
    if (playlistId >= 0) {
      String[] projection = new String[] {
        MediaStore.Audio.Playlists.Members.TITLE, MediaStore.Audio.Playlists.Members.TITLE_KEY,
        MediaStore.Audio.Playlists.Members.ALBUM, MediaStore.Audio.Playlists.Members.DATA,
        MediaStore.Audio.Playlists.Members.ARTIST, MediaStore.Audio.Playlists.Members.AUDIO_ID,
        MediaStore.Audio.Playlists.Members._ID, MediaStore.Audio.Playlists.Members.DURATION,
        MediaStore.Audio.Playlists.Members.IS_MUSIC, MediaStore.Audio.Media.ALBUM_ID
      };
      ret = ctx.getContentResolver().query(
          Uri.parse(
              "content://media/external/audio/playlists/"
                  + String.valueOf(playlistId) + "/members"
          ), projection, MediaStore.Audio.Playlists.Members.IS_MUSIC + "=1",
          null, MediaStore.Audio.Playlists.Members.TITLE_KEY + " ASC");
    } else if (playlistId == -1) {
      String[] recentProjection = new String[] {
        MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.TITLE_KEY,
        MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATE_ADDED,
        MediaStore.Audio.Media.IS_MUSIC
      };
      ret = ctx.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
          recentProjection, MediaStore.Audio.Media.IS_MUSIC + "=1", null,
          MediaStore.Audio.Media.DATE_ADDED + " DESC");
    } else if (playlistId == -2) {
      String[] topProjection = new String[] {
        MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.TITLE_KEY,
        MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.IS_MUSIC
      };
      FavouritesManager favs = FavouritesManager.getInstance();
      // Builds e.g. "_id IN (7,12)"; with no recorded plays this becomes "IN ()".
      String ids = "IN " + favs.getTopIdsSpec();
      ret = ctx.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
          topProjection, MediaStore.Audio.Media.IS_MUSIC + "=1 AND "
              + MediaStore.Audio.Media._ID + " " + ids, null,
          MediaStore.Audio.Media.TITLE_KEY + " ASC");
    }
    return ret;
  }

  /**
   * ids is a comma-separated list such as "3,5,8", inserted into the selection as is; no sort
   * order is passed, so rows come in the provider's default order.
   */
  public static Cursor getTracksByIds(Context ctx, String ids) {
    String[] projection = new String[] {
      MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.TITLE_KEY, MediaStore.Audio.Media.DATA,
      MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DURATION,
      MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.IS_MUSIC,
      MediaStore.Audio.Media.ALBUM_ID
    };
    return ctx.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
        MediaStore.Audio.Media._ID + " IN (" + ids + ") AND "
            + MediaStore.Audio.Media.IS_MUSIC + "=1", null,
        null);
  }

  public static Track getTrackFromUri(Context ctx, Uri uri) {
    Track ret = null;
    if (uri != null) {
      String where = "";
      try {
        // A content URI ending in a numeric id selects by _ID. Otherwise parseId throws a subclass
        // of IllegalArgumentException, and the path is used instead.
        long id = ContentUris.parseId(uri);
        where = MediaStore.Audio.Media._ID + " IN (" + String.valueOf(id) + ")";
      } catch (IllegalArgumentException e) {
        String path = uri.getPath();
        if (path == null) {
          return ret;
        } else {
          // Single quotes are doubled for the SQL literal, e.g. /music/Rock'n.mp3 becomes
          // /music/Rock''n.mp3.
          path = path.replace("'", "''");
          where = MediaStore.Audio.Media.DATA + " LIKE '" + path + "'";
        }
      }
      String[] projection = new String[] {
        MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.TITLE_KEY, MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DURATION,
        MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.IS_MUSIC,
        MediaStore.Audio.Media.ALBUM_ID
      };
      Cursor cur = null;
      try {
        cur = ctx.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection, where, null, null);
        // Only the first matching row becomes the Track.
        if (cur != null && cur.moveToFirst()) {
          ret = Track.fromCursor(cur);
        }
      } catch (SQLiteException ex) {
        cur = null;
      } catch (Exception ex) {
        // ignored
      } finally {
        if (cur != null && !cur.isClosed()) {
          cur.close();
        }
      }
    }
    return ret;
  }

  public static void renameGenre(Context ctx, long genreId, String name) {
    // A null context or an empty name leaves the genre unchanged.
    if (TextUtils.isEmpty(name) || ctx == null) {
      return;
    }
    ContentValues cv = new ContentValues();
    cv.put(MediaStore.Audio.Genres.NAME, name);
    Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, genreId);
    ctx.getContentResolver().update(uri, cv, null, null);
    // Notifies on the whole genres URI, so observers of any genre list refresh.
    ctx.getContentResolver().notifyChange(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, null);
  }

  public static void renameArtist(Context ctx, long artistId, String name) {
    if (TextUtils.isEmpty(name) || ctx == null) {
      return;
    }
    ContentValues cv = new ContentValues();
    cv.put(MediaStore.Audio.Media.ARTIST, name);
    // Rewrites the ARTIST column on every media row with this artist id; the artists URI is
    // notified only when at least one row changed.
    int rows = ctx.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        cv, MediaStore.Audio.Media.ARTIST_ID + " = " + String.valueOf(artistId), null);
    if (rows > 0) {
      ctx.getContentResolver().notifyChange(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, null);
    }
  }

  private static File createCacheFile(Context ctx, String ext, String subfolder) {
    // The file name is the current time in milliseconds plus ext. A second call in the same
    // millisecond gets the same name, and the exists check then skips creating the file.
    String cacheId = String.valueOf(System.currentTimeMillis());
    File subfolderDir = new File(ctx.getApplicationContext().getExternalCacheDir()
        + "/" + subfolder);
    // Creates the subfolder under the external cache dir first so createNewFile has a parent.
    subfolderDir.mkdirs();
    File file = new File(ctx.getApplicationContext().getExternalCacheDir()
        + "/" + subfolder + "/" + cacheId + ext);
    if (file != null && !file.exists()) {
      try {
        file.createNewFile();
      } catch (IOException e) {
        // ignored
      }
    }
    return file;
  }

  public static boolean saveAlbumArt(Context ctx, Bitmap bm, long albumId) {
    boolean ret = true;
    if (ctx != null && bm != null && albumId >= 0) {
      ContentValues cv = new ContentValues();

      // The art is written to a new file in albumthumbs, and its canonical path is stored as the
      // DATA value.
      File saveFile = createCacheFile(ctx, "", "albumthumbs");
      try {
        cv.put(MediaStore.Images.Media.DATA, saveFile.getCanonicalPath());
      } catch (IOException e1) {
        return false;
      }
      FileOutputStream out = null;
      try {
        out = new FileOutputStream(saveFile);
        if (out != null) {
          // JPEG at quality 75.
          bm.compress(Bitmap.CompressFormat.JPEG, 75, out);
          out.flush();
          out.close();
        }
      } catch (Exception e) {
        return false;
      }
      cv.put(MediaStore.Audio.Media.ALBUM_ID, albumId);
      InputStream in = null;
      boolean hasExisting = true;
      // Existing art is detected by trying to open its stream: a null stream, a missing file or an
      // illegal state all count as no art.
      Uri uri = ContentUris.withAppendedId(
          Uri.parse("content://media/external/audio/albumart/"), albumId);
      try {
        in = ctx.getContentResolver().openInputStream(uri);
        if (in == null) {
          hasExisting = false;
        }
      } catch (FileNotFoundException e) {
        hasExisting = false;
      } catch (IllegalStateException e) {
        hasExisting = false;
      }
      if (hasExisting) {
        try {
          in.close();
        } catch (IOException e) {
          // ignored
        }
        // Existing art is updated in place; without it a new albumart row is inserted. Zero rows
        // updated or a null insert URI make the method return false.
        int rows = ctx.getContentResolver().update(uri, cv, null, null);
        if (rows <= 0) {
          ret = false;
        }
      } else {
        Uri newuri = ctx.getContentResolver().insert(
            Uri.parse("content://media/external/audio/albumart/"), cv);
        if (newuri == null) {
          ret = false;
        }
      }

    } else {
      ret = false;
    }
    return ret;
  }

  public static boolean isScanningExternalVolume(Context ctx) {
    // The media scanner URI reports the volume being scanned; the result is true only when there
    // is exactly one row and it names the external volume.
    Cursor c = ctx.getContentResolver().query(MediaStore.getMediaScannerUri(),
        new String[] {
          "volume"
        }, null, null, null);
    boolean ret = false;
    try {
      if (c != null && c.getCount() == 1) {
        c.moveToFirst();
        ret = MediaStore.VOLUME_EXTERNAL.equals(c.getString(0));
      }
    } catch (Exception ex) {
      // ignored
    } finally {
      if (c != null && !c.isClosed()) {
        c.close();
      }
    }
    return ret;
  }

  public static List<Long> getGenreAlbumIds(Context ctx, long genreId) {
    // Same de-duplication as getArtistAlbumIds, applied to the genre's member tracks.
    Cursor c = getGenreTracks(ctx, genreId);
    ArrayList<Long> list = new ArrayList<Long>();
    if (c != null) {
      if (c.moveToFirst()) {
        HashMap<Long, Boolean> albumIds = new HashMap<Long, Boolean>();
        do {
          long albumId = -1;
          if (c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID) >= 0) {
            albumId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
          }
          if (albumId > 0) {
            albumIds.put(albumId, true);
          }
        } while (c.moveToNext());
        c.close();
        list.addAll(albumIds.keySet());
      }
    }
    return list;
  }
}
