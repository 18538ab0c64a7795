/*
 * Turns a cover-art JSON response into a list of image entries and picks the first one marked as
 * front. A null response, a missing "images" array or an entry that cannot be read gives fewer or
 * no entries rather than an exception.
 */
package com.sysatra.lithiumplayer.coverart;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoverArtImages {
	
	private ArrayList<CoverArtImage> images;
	
	public CoverArtImages(JSONObject data) {
		images = new ArrayList<CoverArtImage>();
		
		if(data != null) {
			JSONArray imagesarray = data.optJSONArray("images");
			if(imagesarray != null) {
				for(int i = 0; i < imagesarray.length(); i++) {
					try {
						images.add(new CoverArtImage(imagesarray.getJSONObject(i)));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	public CoverArtImage findFrontImage() {
		Iterator<CoverArtImage> iterator = images.iterator();
		while(iterator.hasNext()) {
			CoverArtImage image = iterator.next();
			if(image.isFront()) return image;
		}
		
		// Reached when the list is empty or no entry reports isFront.
		return null;
	}

}
