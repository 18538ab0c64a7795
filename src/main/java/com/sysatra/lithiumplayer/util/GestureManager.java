/*
 * Stores user-drawn gestures in a file-backed gesture library under the app's external cache
 * directory, named after the player action each one triggers, and maps newly drawn gestures back
 * to those actions. getInstance() lazily creates one shared manager, whose constructor reads the
 * minimum length from resources and loads the library. Adding or removing a gesture saves the
 * library at once, and a failed save shows a toast.
 */
package com.sysatra.lithiumplayer.util;

import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.Prediction;
import android.text.TextUtils;
import android.widget.Toast;

import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.ui.gestures.GestureEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class GestureManager {

	public static enum GestureType {
		UNKNOWN,
		PLAYPAUSE,
		NEXT,
		PREV,
		RANDOM;
	}

	/**
	 * A null type is labelled as UNKNOWN.
	 */
	public static CharSequence getGestureLabel(GestureType gestureType) {
		GestureType type = gestureType == null ? GestureType.UNKNOWN : gestureType;

		int id = 0;

		switch(type) {
			case PREV:
				id = R.string.gesture_type_skipb;
				break;
			case NEXT:
				id = R.string.gesture_type_skipf;
				break;
			case PLAYPAUSE:
				id = R.string.gesture_type_playpause;
				break;
			case RANDOM:
				id = R.string.gesture_type_random;
				break;
			case UNKNOWN:
				id = R.string.gesture_type_unknown;
				break;
		}

		return id == 0 ? null : MainApp.getInstance().getString(id);
	}

	/**
	 * Inner class, so creating it needs a GestureManager; the message uses minGestureLength as set
	 * when it is thrown.
	 */
	public class GestureTooShortException extends Exception {
		public GestureTooShortException() {
			super("Gesture is too short. Minimum is " + minGestureLength);
		}
	}

	/**
	 * Set by the constructor from resources; it stays 0 until the first manager exists.
	 */
	public static int minGestureLength;

	private static GestureManager instance;

	private GestureLibrary library;

	private final String gesturesDirectory = MainApp.getInstance().getExternalCacheDir()+"/gestures/";
	private final String gestureFileName = "gestures.dat";

	public GestureManager() {
		minGestureLength = MainApp.getInstance().getResources().getInteger(R.integer.gesture_min_length);

		library = GestureLibraries.fromFile(new File(gesturesDirectory+gestureFileName));
        if (library != null) {
            library.load();
        }
	}

	public static GestureManager getInstance() {
		if(instance == null)
			instance = new GestureManager();

		return instance;
	}

	public boolean saveLibrary() {
		boolean saved = library.save();

		if(!saved)
			Toast.makeText(MainApp.getInstance(), MainApp.getInstance().getString(R.string.error_storing_gestures),Toast.LENGTH_LONG).show();

		return saved;
	}

	/**
	 * The gesture is stored under the action's enum name, which listGestures() and recognize()
	 * later parse back; a null gesture or missing library is ignored.
	 */
	public void addGesture(GestureType type, Gesture gesture) throws GestureTooShortException {
		if(gesture != null && library != null) {
			// A gesture whose length equals the minimum passes this check.
			if(gesture.getLength() < minGestureLength)
				throw new GestureTooShortException();

			library.addGesture(type.name(),gesture);
			saveLibrary();
		}
	}

	public void removeGesture(GestureType type, Gesture gesture) {
		if(type != null && gesture != null && library != null) {
			library.removeGesture(type.name(),gesture);
			saveLibrary();
		}
	}

	/**
	 * Returns one entry per stored gesture; entry names must be GestureType constant names, as
	 * addGesture() writes them, since valueOf throws otherwise.
	 */
	public ArrayList<GestureEntry> listGestures() {
		ArrayList<GestureEntry> list = new ArrayList<GestureEntry>();

		Set<String> entries = library.getGestureEntries();
		Iterator<String> iterator = entries.iterator();
		String name;

		while (iterator.hasNext()) {
			name = iterator.next();
			ArrayList<Gesture> gestures = library.getGestures(name);

			for (Gesture gesture : gestures) {
				list.add(new GestureEntry(GestureType.valueOf(name), gesture));
			}
		}

		return list;
	}

	/**
	 * Requires a length strictly above minGestureLength.
	 */
	public static boolean isLongEnough(Gesture gesture) {
		return gesture != null && gesture.getLength() > minGestureLength;
	}

	/**
	 * Takes the first qualifying prediction in the order the library returns them; a missing
	 * library or gesture, or no such prediction, gives UNKNOWN.
	 */
	public GestureType recognize(Gesture gesture) {
		GestureType ret = GestureType.UNKNOWN;

		if(library != null && gesture != null) {
			ArrayList<Prediction> predictions = library.recognize(gesture);
			if(predictions != null && predictions.size() > 0) {
				for (Prediction prediction : predictions) {
					if (prediction.score >= 1.0) { // only accept predictions with a score of at least 1.0
						ret = parseGestureType(prediction.name);
						break;
					}
				}
			}
		}

		return ret;
	}

    /**
     * Unlike valueOf, returns UNKNOWN for an empty or unmatched name instead of throwing.
     */
    private GestureType parseGestureType(String value) {
		GestureType ret = GestureType.UNKNOWN;

		if(!TextUtils.isEmpty(value)) {
			for(GestureType type : GestureType.values())
				if(value.equals(type.name())) {
					ret = type;
					break;
				}
		}

		return ret;
    }
}
