/*
 * Groups raw comparators that sort tracks by title, by album then track number then title, by
 * artist, or by duration text. Each one casts both arguments to Track. The name-based comparators
 * compare MediaStore.Audio.keyFor keys rather than the raw strings, and treat null values as
 * equal.
 */
package com.sysatra.lithiumplayer.model;

import android.provider.MediaStore;

import java.util.Comparator;

@SuppressWarnings("rawtypes")
public class MediaComparators {
	
	public static class NameComparator implements Comparator {
		@Override public int compare(Object o1, Object o2) {
			return compareItems((Track)o1, (Track)o2);
		}
		public int compareItems(Track o1, Track o2) {
			// Any null track or null title makes the pair compare equal.
			if ((o1 == null) || (o2 == null) || (o1.getTitle() == null) || (o2.getTitle() == null)) {
				return 0;
			} else {
				return MediaStore.Audio.keyFor(o1.getTitle()).compareTo(MediaStore.Audio.keyFor(o2.getTitle()));
			}
		}
	}
	public static class AlbumTrackComparator implements Comparator {
		@Override public int compare(Object o1, Object o2) {
			return compareItems((Track)o1, (Track)o2);
		}
		public int compareItems(Track o1, Track o2) {
			int albumOrder = 0;
			int trackOrder = 0;
			if (o1.getAlbum() == null || o2.getAlbum() == null) {
				albumOrder = 0;
			} else {
				albumOrder = MediaStore.Audio.keyFor(o1.getAlbum()).compareTo(MediaStore.Audio.keyFor(o2.getAlbum()));
			}

			// Track numbers are subtracted directly: tracks 3 and 7 give -4, so track 3 comes
			// first.
			trackOrder = o1.getTrackNumber() - o2.getTrackNumber();

			int titleOrder = 0;
			if (o1.getTitle() == null || o2.getTitle() == null) {
				titleOrder = 0;
			} else {
				titleOrder = MediaStore.Audio.keyFor(o1.getTitle()).compareTo(MediaStore.Audio.keyFor(o2.getTitle()));
			}
			// Album order comes first, then the track number, then the title: album 1, track -300
			// and title 5 give 1.
			return  albumOrder != 0 ? albumOrder : trackOrder != 0 ? trackOrder : titleOrder;
		}
	}
	public static class ArtistComparator implements Comparator {
		@Override public int compare(Object o1, Object o2) {
			return compareItems((Track)o1, (Track)o2);
		}
		public int compareItems(Track o1, Track o2) {
			// Orders by artist key; a null artist on either track counts as equal.
			return (o1.getArtist() == null || o2.getArtist() == null) ? 0 : MediaStore.Audio.keyFor(o1.getArtist()).compareTo(MediaStore.Audio.keyFor(o2.getArtist()));
		}
	}
	public static class DurationComparator implements Comparator {
		@Override public int compare(Object o1, Object o2) {
			return compareItems((Track)o1, (Track)o2);
		}
		public int compareItems(Track o1, Track o2) {
			// Orders by the duration string character by character; a null duration on the first
			// track counts as equal.
			return (o1.getDurationText() == null) ? 0 : o1.getDurationText().compareTo(o2.getDurationText());
		}
	}
}
