/*
 * Snapshots one band of an Android Equalizer: its index, its center frequency with a display
 * label, its level range and its current level.
 */
package com.sysatra.lithiumplayer.model;

import android.media.audiofx.Equalizer;

import java.io.Serializable;

public class EqualizerBand implements Serializable, Comparable{
	public short level;
	public short minLevel;
	public short maxLevel;
	public short index;
	public int centerFreq;
	public String label;
	
	@Override
	public int compareTo(Object another) {
		return compareByFrequency((EqualizerBand)another);
	}

	public int compareByFrequency(EqualizerBand another) {
		// Subtracts this frequency from the other, so sorting puts the highest center frequency
		// first: bands at 60000 and 14000000 sort with 14000000 first.
		return another.centerFreq - centerFreq;
	}

	
	public EqualizerBand() {
	}
	
	public static EqualizerBand fromEqualizer (Equalizer eq, short bandIndex) {
		EqualizerBand b = null;
		// Returns null for a null equalizer or for an index at or past the band count.
		if (eq != null && bandIndex < eq.getNumberOfBands()) {
			b = new EqualizerBand();
			b.index = bandIndex;
			b.centerFreq = eq.getCenterFreq(bandIndex);
			
			// Center frequency is given in milliHertz
			if (b.centerFreq >= 1000000) {
				// For example, 14000000 mHz gives "14kHz".
				b.label=String.format("%dkHz", b.centerFreq/1000000);
			} else if (b.centerFreq >= 10000) {
				// For example, 60000 mHz gives "60Hz".
				b.label=String.format("%dHz", b.centerFreq/1000);
			} else {
				b.label=String.format("%dmHz", b.centerFreq);
			}
			
			b.minLevel = eq.getBandLevelRange()[0];
			b.maxLevel = eq.getBandLevelRange()[1];
			b.level  = eq.getBandLevel(bandIndex);
		}
		return b;
	}

}
