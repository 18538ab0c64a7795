/*
 * Blocking HTTP GET helpers that run network I/O on the calling thread. fetchText reads a URL into
 * a string and fetchJson parses that string into a JSONObject. openUrlStream opens a connection
 * with fixed timeouts. loadSampledBitmap downloads an image twice: once to read its bounds, then
 * again to decode it at the sample size from calculateInSampleSize. Most failures come back as
 * null or empty results, but openUrlStream throws connection errors to its caller.
 */
package com.sysatra.lithiumplayer.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtils {

	public static String fetchText(String url) {
		StringBuilder content = new StringBuilder();
		
		if (!TextUtils.isEmpty(url)) {
			try {
				InputStream urlStream = openUrlStream(url);
				
				if (urlStream != null) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(urlStream));
					
					String line;
					while ((line = reader.readLine()) != null) {
						// Line breaks are dropped, so "a" and "b" on two lines become "ab". This
						// does not affect JSON parsing.
						content.append(line);
					}
					
					urlStream.close();
				}
			} catch (IOException e) {
				// On an I/O failure, the text read so far is returned, which may be empty.
				e.printStackTrace();
			}
		}
		
		// Null comes back only for a null or empty URL. A not-found address, which yields no
		// stream, gives an empty string.
		return TextUtils.isEmpty(url) ? null : content.toString();
	}
	
	public static JSONObject fetchJson(String url) {
		JSONObject content = null;
		
		String text = NetworkUtils.fetchText(url);
		
        try {
        	// Empty text skips parsing and gives null. Malformed JSON also ends as null.
        	if (!TextUtils.isEmpty(text)) {
                content = new JSONObject(text);
        	}
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return content;
	}
	
	public static InputStream openUrlStream(String url) throws IOException {
		InputStream result = null;
		
        // A MalformedURLException is an IOException, so it reaches fetchText's catch.
        URL urlObj = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
        
        // Waits up to 10 s between reads and up to 15 s to connect.
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.connect();
		
        try {
        	// HttpURLConnection throws FileNotFoundException for a not-found response such as 404,
        	// which becomes a null result. Other error responses throw IOException to the caller.
        	result = conn.getInputStream();
        } catch (FileNotFoundException ex) {
        	// no content at this address
        }
        
        return result;
	}
	
	public static Bitmap loadSampledBitmap(String url, int size) {
		Bitmap art = null;

		try {
			URL imageUrl = new URL(url);
			HttpURLConnection httpConnection = null;

			try {
			  httpConnection = (HttpURLConnection)imageUrl.openConnection();
			  InputStream stream = httpConnection.getInputStream();
			  
			  BitmapFactory.Options options = new BitmapFactory.Options();
			  // The first pass decodes only the bounds into outWidth and outHeight, with no pixel
			  // memory.
			  options.inJustDecodeBounds = true;
			  BitmapFactory.decodeStream(stream, null, options);
			  options.inJustDecodeBounds = false;
			  options.inSampleSize = calculateInSampleSize(options, size, size);
			  // The bounds pass consumed the first stream, so a second connection is opened for
			  // the real decode.
			  httpConnection.disconnect();
			  
			  httpConnection = (HttpURLConnection)imageUrl.openConnection();
			  // The Rect receives padding. The result is null if the data cannot be decoded.
			  art = BitmapFactory.decodeStream(httpConnection.getInputStream(), new Rect(), options);
			} 
			finally {
				if (httpConnection != null) {
					try {
						httpConnection.disconnect();
					} catch (Exception e) { }
				}
			}
		} catch (Exception exc) {
			art = null;
		}

		return art;
	}
	
    /**
     * Calculate sample size for loaded bitmap to fit into specific size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Each doubling keeps the sample size a power of two while both halved sides still exceed
        // the request. Example: 1000x800 with a request of 200 halves to 500x400. That gives 2,
        // because 500>200 and 400>200. Then 250>200 but 200>200 fails, so the result stays 2.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        
        return inSampleSize;
    }
}
