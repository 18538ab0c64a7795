/*
 * Reads and writes the tag block of an audio file that the media store knows by its audio id. Both
 * public methods first resolve the id to a file path through getFilePath. writeTags then reads the
 * file's existing tag container before writing into it. Afterwards it copies non-empty title,
 * album and artist into the media store row so listings match the file.
 */
package com.sysatra.lithiumplayer.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import audiotags.TagContainer;
import audiotags.TagFileIO;
import audiotags.TagWriteException;
import audiotags.TrackTags;

import java.io.File;
import java.io.IOException;

public class MediaTags {
	
	/**
	 * Returns the first non-null of the primary, secondary and fallback tag sets. It returns null
	 * when the id has no path, the read fails or the file holds none.
	 */
	public static TrackTags readTags(Context context, long id) {
		TrackTags trackTags = null;
		
		File file = getFilePath(context, id);
		
		if (file != null) {
			TagFileIO tagFileIo = new TagFileIO();
			TagContainer container = null;
			
			try {
				container = tagFileIo.read(file);
			} catch (IOException e) {}
			
			if (container != null) {
				if (container.primaryTags != null)
					trackTags = container.primaryTags;
				else if (container.secondaryTags != null)
					trackTags = container.secondaryTags;
				else if (container.fallbackTags != null)
					trackTags = container.fallbackTags;
			}
		}
		
		return trackTags;
	}
	
	public static boolean writeTags(Context context, long id, TrackTags tags) {
		boolean success = false;
		
		File file = getFilePath(context, id);
		
		if (file != null && tags != null) {
			TagFileIO tagFileIo = new TagFileIO();
			TagContainer container = null;
			
			// The container read here is handed to write, so a file whose tags cannot be read is
			// never written.
			try {
				container = tagFileIo.read(file);
			} catch (IOException e) {
				return false;
			}
			
			if (container != null) {
				try {
					tagFileIo.write(file, container, tags);
				} catch (TagWriteException e) {
					return false;
				} catch (IOException e) {
					return false;
				}
			} else
				return false;
			
			if (id >= 0) {
				Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
				ContentValues values = new ContentValues();
				
				// Empty values are left out so a blank tag field does not blank the stored column.
				if (!TextUtils.isEmpty(tags.getTitle()))
					values.put(MediaStore.Audio.Media.TITLE, tags.getTitle());
				
				if (!TextUtils.isEmpty(tags.getAlbum()))
					values.put(MediaStore.Audio.Media.ALBUM, tags.getAlbum());
				
				if (!TextUtils.isEmpty(tags.getArtist()))
					values.put(MediaStore.Audio.Media.ARTIST, tags.getArtist());
				
				context.getContentResolver().update(uri, values, null, null);
				// Notifies the whole media authority rather than the one row, so any observer of
				// media content refreshes.
				context.getContentResolver().notifyChange(Uri.parse("content://media"), null);
			}
			
			success = true;
		}
		
		
		return success;
	}
	
	
	/**
	 * Queries the media store's file path column for the id. It returns null when the query gives
	 * no cursor, no row or a null path.
	 */
	private static File getFilePath(Context context, long id) {
		File file = null;
		
		String[] projection = { MediaStore.Audio.Media.DATA };
		
		Cursor cur = context.getContentResolver().query(
				ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id),
				projection, null, null, null);
		
		if (cur != null) {
			String path = null;
			
			try {
				if (cur.moveToFirst())
					path = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.DATA));
			} catch (Exception e) {
				if (cur != null && !cur.isClosed())
					cur.close();
			} finally {
				if (cur != null && !cur.isClosed())
					cur.close();
			}
			
			if (path != null)
				file = new File(path);
		}
		
		return file;
	}
	
}
