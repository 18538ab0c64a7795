package audiotags;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.KeyNotFoundException;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.wav.WavTag;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for TagFileIO of the tag library the code imports as "audiotags" (no registry serves
 * it). Reads and writes the title, artist and album tags of an audio file; the file work is done
 * by jaudiotagger (net.jthink:jaudiotagger).
 */
public class TagFileIO {

    /**
     * Reads the tags of the file, one TrackTags per kind of tag it carries. A file that cannot be
     * read as audio gives an IOException.
     */
    public TagContainer read(File file) throws IOException {
        AudioFile audioFile = open(file);
        TagContainer container = new TagContainer();

        if (audioFile instanceof MP3File) {
            MP3File mp3File = (MP3File) audioFile;
            container.primaryTags = toTrackTags(mp3File.getID3v2Tag());
            container.secondaryTags = toTrackTags(mp3File.getID3v1Tag());
        } else if (audioFile.getTag() instanceof WavTag) {
            WavTag wavTag = (WavTag) audioFile.getTag();
            if (wavTag.isExistingId3Tag())
                container.primaryTags = toTrackTags(wavTag.getID3Tag());
            if (wavTag.isExistingInfoTag())
                container.fallbackTags = toTrackTags(wavTag.getInfoTag());
        } else {
            container.primaryTags = toTrackTags(audioFile.getTag());
        }

        return container;
    }

    /**
     * Writes the non-null fields of tags into the file's tags, creating a main tag where the file
     * has none. A field left null keeps the value the container shows (primary, then secondary,
     * then fallback tags), so it survives in a newly created tag too.
     */
    public void write(File file, TagContainer container, TrackTags tags) throws TagWriteException, IOException {
        TrackTags shown = container.primaryTags != null ? container.primaryTags
                : container.secondaryTags != null ? container.secondaryTags : container.fallbackTags;
        TrackTags values = new TrackTags();
        values.setTitle(tags.getTitle() != null ? tags.getTitle() : shown != null ? shown.getTitle() : null);
        values.setArtist(tags.getArtist() != null ? tags.getArtist() : shown != null ? shown.getArtist() : null);
        values.setAlbum(tags.getAlbum() != null ? tags.getAlbum() : shown != null ? shown.getAlbum() : null);

        AudioFile audioFile = open(file);
        try {
            if (audioFile instanceof MP3File) {
                MP3File mp3File = (MP3File) audioFile;
                // The ID3v1 tag of the file, if any, gets the same values as the main tag.
                if (mp3File.hasID3v1Tag())
                    setFields(mp3File.getID3v1Tag(), values);
            }
            setFields(audioFile.getTagOrCreateAndSetDefault(), values);
            audioFile.commit();
        } catch (CannotWriteException | FieldDataInvalidException | KeyNotFoundException e) {
            throw new TagWriteException(e);
        }
    }

    private static AudioFile open(File file) throws IOException {
        try {
            return AudioFileIO.read(file);
        } catch (CannotReadException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
            throw new IOException(e);
        }
    }

    private static void setFields(Tag tag, TrackTags values) throws FieldDataInvalidException {
        if (values.getTitle() != null)
            tag.setField(FieldKey.TITLE, values.getTitle());
        if (values.getArtist() != null)
            tag.setField(FieldKey.ARTIST, values.getArtist());
        if (values.getAlbum() != null)
            tag.setField(FieldKey.ALBUM, values.getAlbum());
    }

    /** Null for a missing or empty tag; an absent field stays null. */
    private static TrackTags toTrackTags(Tag tag) {
        if (tag == null || tag.isEmpty())
            return null;

        TrackTags trackTags = new TrackTags();
        trackTags.setTitle(emptyToNull(tag.getFirst(FieldKey.TITLE)));
        trackTags.setArtist(emptyToNull(tag.getFirst(FieldKey.ARTIST)));
        trackTags.setAlbum(emptyToNull(tag.getFirst(FieldKey.ALBUM)));
        return trackTags;
    }

    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }
}
