/*
 * Holds a track's start and end positions, -1 when unset, with their display text.
 */
package com.sysatra.lithiumplayer.model;

import java.io.Serializable;

public class TrackInfo implements Serializable {

	public long startPosition = -1;
	public long endPosition = -1;
	public String startText = "";
	public String endText = "";

}
