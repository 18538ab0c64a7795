/*
 * Finds a front cover image URL for an artist and track in two network steps. A recording search
 * gives a release id, and the release's image listing is then fetched and scanned for a front
 * image. Both hosts come from shared preferences, with built-in defaults. Each step yields null on
 * missing input or an empty or failed response, so lookupCoverArt returns null whenever any step
 * falls through.
 */
package com.sysatra.lithiumplayer.coverart;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.util.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class CoverArtLookup {
	
	/**
	 * Preference keys of the two services the lookup asks, each a scheme and host with no
	 * trailing slash, such as the address of a local stand-in server. While unset, the hosts below are asked.
	 */
	public static final String SEARCH_HOST_KEY = "coverart_search_host";
	public static final String ARCHIVE_HOST_KEY = "coverart_archive_host";
	public static final String DEFAULT_SEARCH_HOST = "http://www.musicbrainz.org";
	public static final String DEFAULT_ARCHIVE_HOST = "http://coverartarchive.org";
	
	/**
	 * Falls back to the default host when no preferences object exists yet, as well as when the
	 * key is unset.
	 */
	private static String getHost(String key, String defaultHost) {
		SharedPreferences prefs = MainApp.getPreferences();
		return prefs != null ? prefs.getString(key, defaultHost) : defaultHost;
	}
	
	/**
	 * Returns null unless both strings are non-empty. Each string is trimmed and stripped of
	 * everything but ASCII letters, spaces and the six umlaut letters. Spaces then become plus
	 * signs, the text is lowercased, and umlauts are folded to plain vowels. For example "Über
	 * Alles 2" becomes "Über Alles ", then "Über+Alles+", then "über+alles+", then "uber+alles+".
	 * Lowercasing runs before folding, so capital umlauts fold too.
	 */
	public static String buildRecordingSearchUrl(String artist, String track) {
		if(!TextUtils.isEmpty(track) && !TextUtils.isEmpty(artist)) {
			track = track.trim();
			track = track.replaceAll("[^a-z A-ZÖöÜüÄä]", "");
			track = track.replace(" ", "+");
			track = track.toLowerCase();
			track = track.replace("ö", "o");
			track = track.replace("ü", "u");
			track = track.replace("ä", "a");
			
			artist = artist.trim();
			artist = artist.replaceAll("[^a-z A-ZÖöÜüÄä]", "");
			artist = artist.replace(" ", "+");
			artist = artist.toLowerCase();
			artist = artist.replace("ö", "o");
			artist = artist.replace("ü", "u");
			artist = artist.replace("ä", "a");
			
			return String.format("%s/ws/2/recording/?query=artist:%s+recording:%s", getHost(SEARCH_HOST_KEY, DEFAULT_SEARCH_HOST), artist, track);
		}
		
		return null;
	}
	
	/**
	 * Builds the release listing address on the archive host; an empty or null id gives null.
	 */
	public static String buildCoverArtUrl(String releaseId) {
		if(!TextUtils.isEmpty(releaseId)) {
			String url =  String.format("%s/release/%s/", getHost(ARCHIVE_HOST_KEY, DEFAULT_ARCHIVE_HOST), releaseId);
			try {
				URLEncoder.encode(url, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// This should never happen, UTF-8 should always be supported
			}
			return url;
		}
		
		return null;
	}
	
	public static String lookupCoverArt(String artist, String track) {
		String url = buildRecordingSearchUrl(artist, track);
		String resultString = null;
		if(url != null) {
			resultString = NetworkUtils.fetchText(url);
		}
		RecordingInfo info = null;
		// An empty response is treated like a failed fetch, and parsing is skipped.
		if(!TextUtils.isEmpty(resultString)) {
			info = RecordingInfoParser.parse(resultString);
		}
		String coverartUrl;
		JSONObject coverartResult;
		CoverArtImages images;
		CoverArtImage frontImage = null; 
		if(info != null) {
			coverartUrl = buildCoverArtUrl(info.releaseId);
			if(coverartUrl != null) {
				coverartResult = NetworkUtils.fetchJson(coverartUrl);
				if(coverartResult != null) {
					images = new CoverArtImages(coverartResult);
					frontImage = images.findFrontImage();
				}
			}
		}
		if(frontImage != null) return frontImage.getImageUrl();
		return null;
	}
	
}
