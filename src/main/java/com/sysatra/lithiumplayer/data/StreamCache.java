/*
 * Keeps a de-duplicated list of streamed URI strings as TextItem entries and persists it as a
 * serialized list in a file under the app's external cache directory. The enum's single constant
 * loads the file when created. addStream and clear change the list under the instance lock, then
 * scheduleSave writes the whole list on a background thread. The writePending flag keeps more than
 * one write from being queued at once.
 */
package com.sysatra.lithiumplayer.data;

import android.net.Uri;

import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.model.TextItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

/**
 * This singleton represents the cache of all streamed URIs. Its only
 * instance is {@link #INSTANCE}.
 * 
 * @see Uri
 * 
 */
public enum StreamCache {
	INSTANCE;
	
	List<TextItem> entries;
	
	private final String fileName = "streams.dat";
	final String cacheDir = MainApp.getInstance().getExternalCacheDir() + "/streams/";
	boolean writePending = false;
	
	private StreamCache() {
		load();
	}
	
	/**
	 * Returns a copy of the list, so callers can iterate while addStream changes the original.
	 */
	public List<TextItem> getEntries() {
		return new ArrayList<TextItem>(entries);
	}
	
	public synchronized void addStream(Uri uri) {
		if (uri != null) {
			TextItem entry = new TextItem(uri.toString());
			
			if (!containsStream(entry)) {
				entries.add(entry);
				scheduleSave();
			}
		}
	}
	
	/**
	 * Matches by text alone, so two TextItems for the same URI string count as duplicates.
	 */
	private boolean containsStream(TextItem item) {
		if (entries == null || item == null || item.getText() == null)
			return false;
		
		for (TextItem listItem : entries)
			if (listItem.getText() != null
					&& listItem.getText().equals(item.getText()))
				return true;
		return false;
	}
	
	private void load() {
		File cacheFile = new File(cacheDir + fileName);
		// Starts empty, so a file that cannot be read leaves an empty list rather than none.
		entries = new ArrayList<TextItem>();
		if (cacheFile.exists()) {
			try {
				FileInputStream fis = new FileInputStream(cacheFile);
				// Resolves only classes that isCacheClass accepts. Any other class, or a proxy,
				// raises InvalidClassException, which the IOException branch below catches,
				// leaving the empty list.
				ObjectInputStream ois = new ObjectInputStream(fis) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException {
						if (!isCacheClass(desc.getName()))
							throw new InvalidClassException(desc.getName());
						return super.resolveClass(desc);
					}
					
					@Override
					protected Class<?> resolveProxyClass(String[] interfaces)
							throws IOException, ClassNotFoundException {
						throw new InvalidClassException("proxy");
					}
				};
				@SuppressWarnings("unchecked")
				ArrayList<TextItem> list = (ArrayList<TextItem>)ois.readObject();
				entries = list;
				ois.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Strips array prefixes and the L...; wrapper, then accepts primitives, ArrayList, classes
	 * directly in java.lang and anything in TextItem's package. For example, [Ljava.lang.String;
	 * becomes java.lang.String, whose last dot is at index 9, equal to the length of java.lang, so
	 * it passes. java.lang.reflect.Method fails that test.
	 */
	private static boolean isCacheClass(String name) {
		String type = name;
		while (type.startsWith("["))
			type = type.substring(1);
		if (type.length() == 1)
			return true;
		if (type.startsWith("L") && type.endsWith(";"))
			type = type.substring(1, type.length() - 1);
		
		// Keeps the trailing dot so a package that merely shares the prefix does not match.
		String modelPackage = TextItem.class.getName().substring(0, TextItem.class.getName().lastIndexOf('.') + 1);
		return type.equals(ArrayList.class.getName())
				|| (type.startsWith("java.lang.") && type.lastIndexOf('.') == "java.lang".length())
				|| type.startsWith(modelPackage);
	}
	
	private void scheduleSave() {
		// A change made while a write thread is started but still waiting for the lock needs no
		// new thread, because that thread writes the list as it stands when it runs.
		if (!writePending) {
			writePending = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Holds the lock that addStream and clear take, so the list does not change
					// while it is written; a change after the write schedules another.
					synchronized (StreamCache.this) {
						try {
							File cacheDir = new File(StreamCache.this.cacheDir);
							// mkdir creates only the last directory level, so the external cache
							// directory itself must already exist.
							cacheDir.mkdir();
							File cacheFile = new File(StreamCache.this.cacheDir + fileName);
							cacheFile.createNewFile();
							FileOutputStream fos = new FileOutputStream(cacheFile);
							ObjectOutputStream oos = new ObjectOutputStream(fos);
							oos.writeObject(entries);
							oos.flush();
							oos.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						writePending = false;
					}
				}
			}).start();
		}
	}
	
	public synchronized void clear() {
		if (entries != null) {
			entries.clear();
			scheduleSave();
		}
	}
	
}
