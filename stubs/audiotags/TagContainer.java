package audiotags;

/**
 * Stand-in for TagContainer of the tag library the code imports as "audiotags" (no registry
 * serves it). The tags TagFileIO found in one file, one field per kind of tag; a field is null
 * when the file carries no such tag.
 */
public class TagContainer {

    /** The file's main tag: ID3v2 of an MP3, the ID3 chunk of a WAV, the own tag of other formats. */
    public TrackTags primaryTags;
    /** The ID3v1 tag of an MP3. */
    public TrackTags secondaryTags;
    /** The LIST INFO chunk of a WAV. */
    public TrackTags fallbackTags;
}
