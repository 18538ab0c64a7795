/*
 * Manager variant for the older completion listener. Once the base class creates the engine, it
 * registers itself, and each finished utterance posts message 0 to the shared handler, which
 * delivers onDone.
 */
package com.sysatra.lithiumplayer.util.speech;

import android.annotation.TargetApi;
import android.os.Build;
import android.speech.tts.TextToSpeech;

/**
 * TextToSpeech implementation that works with OnUtteranceCompletedListener.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class LegacyTtsManager extends TtsManager
	implements TextToSpeech.OnUtteranceCompletedListener {

	@Override
	@SuppressWarnings("deprecation")
	protected void createTts() {
		super.createTts();
		
		if (tts != null) {
			tts.setOnUtteranceCompletedListener(this);
		}
	}
	
	@Override
	public void onUtteranceCompleted(String utteranceId) {
		getInstance().handler.sendEmptyMessage(0);
	} 
}
