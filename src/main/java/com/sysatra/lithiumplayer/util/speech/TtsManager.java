/*
 * Singleton that announces tracks by speech. getInstance creates the subclass for the running
 * version once, and while announcements are enabled it also creates the engine. Engine setup
 * finishes later in onInit, which collects the supported locales, applies the saved language and
 * speaks any track requested before the engine was ready. speak posts message 1 and then speaks;
 * the subclass listeners post message 0 when the utterance ends. The handler turns both messages
 * into listener calls. The static helpers all go through getInstance, so calling them can create
 * the engine.
 */
package com.sysatra.lithiumplayer.util.speech;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import com.sysatra.lithiumplayer.AppSettings;
import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.model.Track;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;

public class TtsManager implements TextToSpeech.OnInitListener {
	/**
	 * The one manager shared by all the static methods.
	 */
	protected static TtsManager instance = null;
	
	protected TextToSpeech tts;
	/**
	 * Set by speak even before the engine is ready, so onInit can speak it later. Cleared by stop
	 * and after onDone is dispatched.
	 */
	protected Track currentItem;
	private Locale language;
	/**
	 * Becomes true only after a successful onInit. Until then, speak records the item but leaves
	 * the engine alone.
	 */
	private boolean ready = false;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that first calls getInstance, so
	 * listener callbacks run on that thread.
	 */
	protected TtsHandler handler = new TtsHandler();
	
	/**
	 * Reused for every speak call; only the utterance id is replaced each time.
	 */
	HashMap<String, String> utteranceParams = new HashMap<String, String>();
	
	/**
	 * Filled once, on the first successful initialization. Display names from it are matched
	 * against the saved setting.
	 */
	private ArrayList<Locale> availableLocales = new ArrayList<Locale>();
	
	protected ArrayList<TtsListener> listeners = new ArrayList<TtsListener>();
	
	public static TtsManager getInstance() {
		if (instance == null) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				instance = new ProgressTtsManager();
			} else {
				instance = new LegacyTtsManager();
			}
		}
		
		// The engine is created only while announcements are enabled. While they are off, no
		// engine exists and speak returns false.
		if ((instance.tts == null) && (AppSettings.getInstance().voiceAnnounceEnabled)) {
			instance.createTts();
		}
		
		return instance;
	}
	
	protected void createTts() {
		// Initialization is asynchronous, and onInit is called on this instance later.
		instance.tts = new TextToSpeech(MainApp.getInstance(), instance);
	}
	
	public String[] getAvailableLanguageNames() { 
		String[] result = new String[availableLocales.size()];
		
		int i = 0;
		for (Locale item : availableLocales) {
			result[i++] = item.getDisplayName();
		}
		
		return result;
	}
	
	/**
	 * Needs an exact display-name match. Null comes back when nothing matches, and setLanguage
	 * maps that to the default locale.
	 */
	public Locale findLocaleByName(String languageName) {
		for (Locale item : availableLocales) {
			if (item.getDisplayName().equals(languageName)) {
				return item;
			}
		}
		
		return null;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			// The scan runs only once, and the list is kept across later initializations.
			if (availableLocales.size() == 0) {
				for (Locale locale : Locale.getAvailableLocales()) {
					int res = TextToSpeech.LANG_NOT_SUPPORTED;
					
		            try {
		                // Locales whose getISO3Country throws, and locales the engine rejects with
		                // an exception, keep LANG_NOT_SUPPORTED and are skipped.
		                if(locale.getISO3Country() != null) {
			                try {
				                res = tts.isLanguageAvailable(locale);
			                } catch(Exception e) {
			            		// skip
			                }
		                }
		            } catch (MissingResourceException e1) {
		                // skip
		            } finally {
		                if (res == TextToSpeech.LANG_AVAILABLE 
			                    || res == TextToSpeech.LANG_COUNTRY_AVAILABLE
			                    || res == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
		                	availableLocales.add(locale);
		                }
		            }
				}
			}
	
			setLanguage(findLocaleByName(AppSettings.getInstance().voiceLanguage));
			
			ready = true;
			
			// A track requested before the engine was ready is spoken now.
			if (getInstance().currentItem != null) {
				speak(getInstance().currentItem);
			}
		} else {
			// A failed initialization leaves ready false, so speak never reaches the engine.
			ready = false;
		}
	}
	
	public Locale getLanguage() {
		return language;
	}
	
	public void setLanguage(final Locale language) {
		// The chosen locale's display name is also saved to preferences. If the saved language is
		// unknown, it is overwritten by the device default's name.
		this.language = language == null ? Locale.getDefault() : language;
		
		if (tts != null) {
			tts.setLanguage(this.language);
		}
		
		MainApp.getPreferences().edit()
			.putString(MainApp.getInstance().getString(R.string.pref_key_voice_announce_language), 
					this.language.getDisplayName()).apply();
	}
	
	private String buildSpeechText(Track item) {
		String text = "";
		
		if (item != null) {
			// The parts said are joined with a comma, which the engine reads as a short pause.
			// Only surrounding whitespace is trimmed.
			if (AppSettings.getInstance().voiceAnnounceArtist) {
				// Example: with the artist "A", the title "T" and the album off, the text is "A,
				// T". Without an artist, the title starts with no leading comma.
				text += (item.getArtist() == null ? "" : item.getArtist());
			}
			
			if (AppSettings.getInstance().voiceAnnounceTitle) {
				text += (text.isEmpty() ? "" : ", ") + item.getTitle();
			}
	
			if (AppSettings.getInstance().voiceAnnounceAlbum) {
				text += (text.isEmpty() ? "" : ", ") + item.getAlbum();
			}
			
			text = text.trim();
		}
		
		return text;
	}
	
	@SuppressWarnings("deprecation")
	public boolean speak(Track item) {
		// Returns false without touching currentItem.
		if (!AppSettings.getInstance().voiceAnnounceEnabled || item == null) {
			return false;
		}
		
		String text = buildSpeechText(item);
		
		if (!TextUtils.isEmpty(text)) {
			getInstance().currentItem = item;
			
			if (ready && tts != null) {
				if (tts.isSpeaking()) {
					tts.stop();
				}
				
				// The utterance id comes from MediaStore.Audio.keyFor of the text, so it follows
				// the text.
				utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, MediaStore.Audio.keyFor(text));
				
				// The start notice goes through the handler queue instead of calling listeners
				// directly.
				getInstance().handler.sendEmptyMessage(1);
				
				tts.speak(text, TextToSpeech.QUEUE_FLUSH, utteranceParams);
			}
		}
		
		// True whenever the text is non-empty, even if the engine is not ready yet and nothing has
		// been spoken.
		return !TextUtils.isEmpty(text);
	}
	
	/**
	 * Message 0 calls onDone with the current item and then clears it; message 1 calls onStart.
	 * Other codes are ignored.
	 */
	private static void dispatchMessage(int msg) {
		if (getInstance().listeners != null) {
			switch (msg) {
			case 0:
				for (TtsListener listener : getInstance().listeners) {
					listener.onDone(getInstance().currentItem);
				}
				
				getInstance().currentItem = null;
				break;
			case 1:
				for (TtsListener listener : getInstance().listeners) {
					listener.onStart(getInstance().currentItem);
				}
				break;
			}
		}
	}
	
	/**
	 * Null and duplicate listeners are ignored.
	 */
	public static void addListener(TtsListener listener) {
		if (getInstance().listeners != null
				&& listener != null
				&& !getInstance().listeners.contains(listener)) {
			getInstance().listeners.add(listener);
		}
	}
	
	public static void removeListener(TtsListener listener) {
		if (getInstance().listeners != null
				&& listener != null
				&& getInstance().listeners.contains(listener)) {
			getInstance().listeners.remove(listener);
		}
	}
	
	public void stop() {
		// Cleared first so that a later onInit does not speak a track after stop.
		getInstance().currentItem = null;
		
		if (ready && tts != null) {
			tts.stop();
		}
	}
	
	public static interface TtsListener {
		void onStart(Track item);
		void onDone(Track item);
	}
	
    /**
     * Forwards utterance start and end events to the listeners.
     */
    public static class TtsHandler extends Handler {
    	@Override
    	public void handleMessage(Message msg) {
    		TtsManager.dispatchMessage(msg.what);
    	}
    }
}
