/*
 * Base for all library entries: a title, a type tag, a lazily built sort key and a selection flag.
 * Subclasses override merge to absorb duplicates, and copy turns an item into a section header of
 * the same subclass, titled with its sort key.
 */
package com.sysatra.lithiumplayer.model;

import com.sysatra.lithiumplayer.util.FormatUtils;

import java.io.Serializable;

public abstract class MediaItem implements Serializable {

	public static enum MediaType {UNDEF, SECTION_HEADER, TRACK, ARTIST, ALBUM, PLAYLIST, GENRE, FOLDER, STREAM};

	protected String title;
	private MediaType type = MediaType.UNDEF;
	protected String sortKey = null;
	protected boolean selected = false;
	
	/**
	 * Does nothing by default; duplicates are combined only by subclasses that override it.
	 */
	public void merge(MediaItem item) {
	}


	
	/**
	 * Constructors
	 */
	public MediaItem (MediaType type) {
		setType(type);
	}
	
	/**
	 * Getters & Setters
	 */

	public MediaType getType() {
		return type;
	}
	public void setType(MediaType type) {
		this.type = type;
	}
	

    public String getTitle() {
    	// A null title reads as an empty string.
    	return (title == null) ? "" : title;
    }
    
    public void setTitle(String title) {
    	this.title = title;
    }

    public String getSortKey() {
    	// Computed once from title and cached, so a later setTitle keeps the old key.
    	if (sortKey == null) sortKey = FormatUtils.getSortKey(title);
    	return sortKey;
    }

    
    public void toggleSelected() {
    	selected = !selected;
    }
    public void setSelected(boolean selected) {
    	this.selected = selected;
    }

    public boolean isSelected() {
    	return selected;
    }

    public MediaItem copy() {
    	MediaItem result = null;
    	// Builds a blank instance of the same subclass; only a track copies its data from this
    	// item.
    	switch (type) {
			case TRACK:
				result = new Track((Track)this);
				break;
			case ARTIST:
				result = new Artist();
				break;
			case ALBUM:
				result = new Album();
				break;
			case PLAYLIST:
				result = new Playlist();
				break;
			case GENRE:
				result = new Genre();
				break;
			case FOLDER:
				result = new Folder();
				break;
		}
		
		result.setType(MediaType.SECTION_HEADER);
		// Reads the cached field, so the header title is null unless getSortKey ran on this item
		// first.
		result.setTitle(sortKey);
    	return result;
    }

}
