/*
 * Static helpers for Android system services and resources, with no shared state between them.
 * They share audio URIs through a send intent, check whether a service class is among the running
 * services, post and cancel notifications by id, copy an Integer set into an array and read an
 * asset file into a string. Some of them return null or do nothing on null input instead of
 * throwing.
 */
package com.sysatra.lithiumplayer.util;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sysatra.lithiumplayer.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Set;

public class AndroidUtils {
	public static void shareFiles(Context context, ArrayList<Uri> uris) {
        // A null context or an empty list does nothing. The intent is started directly and is not
        // wrapped in a chooser.
        if (context != null && uris != null && uris.size() > 0) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putExtra(Intent.EXTRA_SUBJECT, 
            		String.format(context.getResources().getQuantityString(R.plurals.share_files_message, uris.size()), uris.size()));
            intent.setType("audio/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            context.startActivity(intent);
        }
	}

	/**
     * @return True if the service is running, otherwise false.
     */
	public static boolean isServiceRunning(Context context, Class<?> service) {
		ActivityManager manager = (ActivityManager) context.getSystemService(
				Context.ACTIVITY_SERVICE);

		// Integer.MAX_VALUE asks for every running service. A match needs the exact fully
		// qualified class name.
		for (ActivityManager.RunningServiceInfo info : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (service.getName().equals(info.service.getClassName())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Convert {@link Set} of integers to integer array.
	 */
	public static Integer[] toIntegerArray(Set<Integer> list) {
		Integer[] result = null;

		// A null set gives null rather than an empty array; an empty set gives a zero-length
		// array.
		if (list != null) {
			result = new Integer[list.size()];

			int i = 0;
			for (Integer item : list) {
				// Elements land in the set's own iteration order.
				result[i++] = item;
			}
		}

		return result;
	}

	public static void cancelNotification(Context context, int notificationID) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(notificationID);
	}

	public static void showNotification(Context context, int notificationID, Notification notification) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(notificationID, notification);
	}
	
	/**
	 * @return The contents of an Assets text file as a String. 
	 */
	public static String readAssetText(Context context, String path) {
		String result = null;
		
		// A null context or an empty path returns null without opening any asset.
		if (context != null && !TextUtils.isEmpty(path)) {
			try {
				InputStream input = context.getAssets().open(path);

				if (input != null) {
					// The buffer is sized from available() and filled by a single read call.
					int size = input.available();
					byte[] buffer = new byte[size];
					input.read(buffer);
					input.close();

					// The bytes are decoded with the platform default charset.
					result = new String(buffer);
				}
			} catch (IOException e) {
				// Any IOException, such as a missing asset, gives null.
				result = null;
			}
		}
		
		return result;
	}
}
