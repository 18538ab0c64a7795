/*
 * Attaches a ProgressListener to each newly created engine. getInstance picks this class above
 * ICE_CREAM_SANDWICH.
 */
package com.sysatra.lithiumplayer.util.speech;

import android.annotation.TargetApi;
import android.os.Build;

/**
 * TextToSpeech implementation that works with UtteranceProgressListener.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
public class ProgressTtsManager extends TtsManager {

	@Override
	protected void createTts() {
		super.createTts();
		
		if (tts != null) {
			tts.setOnUtteranceProgressListener(new ProgressListener(this));
		}
	}
}
