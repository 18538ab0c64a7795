package com.sysatra.lithiumplayer.coverart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules of the cover lookup beyond the paths its job test in EditAlbumDialogTest takes (there the
 * search reply holds a release without id and a release group, the cover list a back image and an
 * entry that is no object).
 */
@RunWith(RobolectricTestRunner.class)
public class CoverArtLookupTest {

    @Test
    public void searchReplyWithoutReleaseOrNotXmlGivesNothing() {
        assertNull(RecordingInfoParser.parse("<metadata><recording-list count=\"0\"/></metadata>"));
        assertNull(RecordingInfoParser.parse("<html><body>Service unavailable"));
    }

    @Test
    public void searchUrlKeepsOnlyLettersUmlautsAndSpacesOnTheDefaultHost() {
        assertEquals("http://www.musicbrainz.org/ws/2/recording/?query=artist:uber+alles+recording:abc+df",
                CoverArtLookup.buildRecordingSearchUrl(" Über Alles!", "ABC, déf"));
        assertNull(CoverArtLookup.buildRecordingSearchUrl("", "Title"));
        assertNull(CoverArtLookup.buildRecordingSearchUrl("Artist", null));
    }

    @Test
    public void coverListUrlNamesTheReleaseOnTheDefaultHost() {
        assertEquals("http://coverartarchive.org/release/rel-2/", CoverArtLookup.buildCoverArtUrl("rel-2"));
        assertNull(CoverArtLookup.buildCoverArtUrl(""));
    }
}
