package audiotags;

/**
 * Stand-in for TrackTags of the tag library the code imports as "audiotags" (no registry serves
 * it; the code also imports it as tags.TrackTags). Holds the title, artist and album of one tag;
 * a null field is absent when read and kept as it is when written.
 */
public class TrackTags {

    private String title;
    private String artist;
    private String album;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }
}
