package com.sysatra.lithiumplayer.coverart;

/**
 * What a recording search tells about its first match: the id of a release holding it.
 */
public class RecordingInfo {
	
	public String releaseId;

}
