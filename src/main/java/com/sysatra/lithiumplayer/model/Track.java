/*
 * Represents one audio item: either a local track read from a MediaStore cursor or a stream given
 * by a URL. fromCursor fills the fields from the cursor's columns and uses defaults for optional
 * ones. Whether a track is online is worked out on every call from streamUrl or uri. Online tracks
 * report fixed artist, album and duration text and use their URI as title. Tracks are ordered by
 * audio id.
 */
package com.sysatra.lithiumplayer.model;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.sysatra.lithiumplayer.util.FormatUtils;

import java.io.Serializable;
import java.util.Locale;

public class Track extends MediaItem implements Serializable, Comparable {
    private long lastSeen = -1;
    protected String artist;
    protected String album;
    protected String durationText;
    protected long duration;
    protected int playOrder;
    protected long audioId;
    protected long albumId;
    protected int trackNumber;
    protected String streamUrl;
    /**
     * Not serialized; the getters rebuild it from streamUrl when that is set.
     */
    protected transient Uri uri;

    public static Track fromCursor(final Cursor cursor) {
        // A null cursor gives a null track.
        final Track result = cursor != null ? new Track() : null;

        if (cursor != null) {
            result.title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            // A missing title becomes empty, and double quotes are removed from it.
            result.title = result.title == null ? "" : result.title.replace("\"", "");
            // Optional columns fall back to defaults: album "", audio id from _ID, play order 0,
            // album id -1 and track number -1.
            result.album = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM) >= 0 ? cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM)) : "";
            result.artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            result.audioId = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID) >= 0 ? cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID)) : cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
            result.playOrder = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.PLAY_ORDER) >= 0 ? cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.PLAY_ORDER)) : 0;
            result.albumId = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID) >= 0 ? cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID)) : -1;
            result.duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
            result.durationText = FormatUtils.formatDuration(result.duration);
            result.trackNumber = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TRACK) >= 0 ? cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TRACK)) : -1;
            // Keeps only the remainder below 1000, e.g. 2005 becomes 5; the default -1 stays -1
            // because -1 / 1000 is 0.
            result.trackNumber -= (result.trackNumber / 1000) * 1000;
            result.uri = null;
        }

        return result;
    }

    public Track() {
        super(MediaItem.MediaType.TRACK);
    }

    public Track(Track otherTrack) {
        this();
        // A null source gives a blank track; the uri reference is shared, not copied.
        if (otherTrack != null) {
            this.artist = otherTrack.getArtist();
            this.album = otherTrack.getAlbum();
            this.durationText = otherTrack.getDurationText();
            this.duration = otherTrack.getDuration();
            this.playOrder = otherTrack.getPlayOrder();
            this.audioId = otherTrack.getAudioId();
            this.albumId = otherTrack.getAlbumId();
            this.trackNumber = otherTrack.getTrackNumber();
            this.title = otherTrack.getTitle();
            this.streamUrl = otherTrack.streamUrl;
            this.uri = otherTrack.getUri();
        }
    }

    public String getArtist() {
        // Online tracks report fixed values here and in getAlbum and getDurationText; a local
        // album that is null reads as empty.
        return isOnline() ? "Online Stream" : artist;
    }

    public String getAlbum() {
        return isOnline() ? "" : album != null ? album : "";
    }

    public String getDurationText() {
        return isOnline() ? "--:--" : durationText;
    }

    public long getAudioId() {
        return audioId;
    }

    public void setAudioId(final long audioId) {
        this.audioId = audioId;
    }

    public int compareByAudioId(final Track another) {
        // Orders by the difference of the ids cast to int; a null argument yields -1.
        return (int) (another != null ? audioId - another.audioId : -1);
    }

    @Override
    public int compareTo(final Object o) {
        return compareByAudioId((Track) o);
    }

    public long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(final long albumId) {
        this.albumId = albumId;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    public int getPlayOrder() {
        return playOrder;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isOnline() {
        boolean result = false;

        if (streamUrl != null) {
            try {
                // Sets uri from streamUrl as a side effect, so later calls see the parsed value; a
                // failed parse counts as not online.
                this.uri = Uri.parse(streamUrl);
            }
            catch (final Exception ignored) {
                return false;
            }
        }

        if (uri != null) {
            final String scheme = uri.getScheme() == null ? "" : uri.getScheme().toUpperCase(Locale.ENGLISH);

            // A track is online only when the scheme is HTTP, HTTPS or FTP, in any letter case.
            result = "HTTP".equals(scheme) || "HTTPS".equals(scheme) || "FTP".equals(scheme);
        }

        return result;
    }

    /**
     * Returns the URI to the track's audio file.
     * @return URI of track
     */
    public Uri getUri() {
        // A set streamUrl takes precedence over the stored uri, which is replaced by the parsed
        // value.
        if (streamUrl != null) {
            try {
                this.uri = Uri.parse(streamUrl);
            }
            catch (final Exception ignored) {
                ;
            }
        }

        return this.uri;
    }

    public void setUri(final Uri uri) {
        this.uri = uri;
        // The uri must not be null, because its string form is stored as streamUrl.
        streamUrl = uri.toString();
   }

    @Override
    public void setSelected(boolean value) {
        // Section headers can never be marked selected.
        super.setSelected(value && !this.getType().equals(MediaType.SECTION_HEADER));
    }

    @Override
    public String getTitle() {
        return isOnline() ? uri.toString() : super.getTitle();
    }
}
