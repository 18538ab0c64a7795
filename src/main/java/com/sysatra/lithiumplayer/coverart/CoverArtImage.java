package com.sysatra.lithiumplayer.coverart;

import org.json.JSONObject;

/**
 * One entry of a release's cover list: whether it is the front cover and where its image is.
 */
public class CoverArtImage {
	
	private boolean front;
	private String imageUrl;
	
	/**
	 * Reads "front" (false when missing) and "image" (null when missing) of one entry of the
	 * cover list's "images" array.
	 */
	public CoverArtImage(JSONObject data) {
		front = data.optBoolean("front", false);
		imageUrl = data.optString("image", null);
	}
	
	public boolean isFront() {
		return front;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}

}
