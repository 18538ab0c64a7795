/*
 * Holds a named equalizer setting: a band list copied from a live Equalizer, plus bass boost
 * strength and preamp values. The constructor stamps the id with the current time and loads the
 * bands, which are sorted by descending frequency, so a band's list position and its band index
 * can differ. getBand reads by list position, while setBandLevel finds the band whose stored index
 * matches.
 */
package com.sysatra.lithiumplayer.model;

import android.media.audiofx.Equalizer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EqualizerPreset implements Serializable, Comparable{

	private long id;
	private String name;
	private ArrayList<EqualizerBand> bands;
	
	@Override
	public int compareTo(Object another) {
		return compareByName((EqualizerPreset)another);
	}

	public int compareByName(EqualizerPreset another) {
		// A preset with a null name compares equal to any other.
		return (name == null) ? 0 : name.compareTo(another.name);
	}

	
	public EqualizerPreset(Equalizer eq, String name) {
		setId(System.currentTimeMillis());
		this.name = name;
		loadBands(eq);
	}
	public List<EqualizerBand> getBands() {
		return bands;
	}
	public EqualizerBand getBand(int i) {
		return (bands != null && bands.size() > i) ? bands.get(i) : null;
	}
	public void centerBands() {
		for (EqualizerBand b : bands) {
			// Sets each level to the midpoint of its range: min -1500 and max 1500 give -1500 +
			// (3000 >> 1) = 0.
			b.level =(short) (b.minLevel + ((b.maxLevel - b.minLevel) >> 1));
		}
	}
	public int getBandCount() {
		return (bands == null) ? 0 :bands.size();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	private short bassBoostStrength = 0;
	private float preamp = 0.f;

	public void loadBands(Equalizer eq) {
		// Calling this again discards the earlier bands and their levels; with a null equalizer
		// the list stays empty.
		bands = new ArrayList<EqualizerBand>();;
		if (eq != null) {
			for (short i=0;i<eq.getNumberOfBands();i++) {
				bands.add(EqualizerBand.fromEqualizer(eq, i));
			}
			if (bands.size() > 1) {
				Collections.sort(bands);
			}
		}
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public short getBassBoostStrength() {
		return bassBoostStrength;
	}

	public void setBassBoostStrength(short bassBoostStrength) {
		this.bassBoostStrength = bassBoostStrength;
	}

	public float getPreamp() {
		return preamp;
	}

	public void setPreamp(float preamp) {
		this.preamp = preamp;
	}

	public void setBandLevel(short bandIndex, short level) {
		// Indices at or past the band count are ignored; a matching band is found by its stored
		// index, not by list position.
		if (bands == null || bands.size() <= bandIndex) {
			return;
		} else {
			for (EqualizerBand b : bands) {
				if (b.index == bandIndex) {
					b.level = level;
					return;
				}
			}
		}
	}
	

}
