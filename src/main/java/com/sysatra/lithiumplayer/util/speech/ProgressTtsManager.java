package com.sysatra.lithiumplayer.util.speech;

import android.annotation.TargetApi;

/**
 * TextToSpeech implementation that works with UtteranceProgressListener.
 */
@TargetApi(15)
public class ProgressTtsManager extends TtsManager {

	/**
	 * The progress listener replaces the completed-listener callback on API 15 and up.
	 */
	@Override
	protected void createTts() {
		super.createTts();
		
		if (tts != null) {
			tts.setOnUtteranceProgressListener(new ProgressListener(this));
		}
	}
}
