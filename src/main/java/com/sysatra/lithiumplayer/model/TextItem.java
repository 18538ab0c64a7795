/*
 * Wraps a text string as a stream-type media item and orders items by that text; a null text is
 * stored as an empty string.
 */
package com.sysatra.lithiumplayer.model;

import java.io.Serializable;

public class TextItem extends MediaItem implements Serializable, Comparable {
    private String text;

    public TextItem(final String text) {
        super(MediaItem.MediaType.STREAM);

        this.text = text == null ? "" : text;
    }

    public String getText() {
        return text;
    }

    public int compareText(final TextItem another) {
        return text.compareTo(another.getText());
    }

    @Override
    public int compareTo(final Object another) {
        // Throws ClassCastException when given anything other than a TextItem.
        return compareText((TextItem) another);
    }
}
