/*
 * Turns engine progress callbacks into handler messages. Both finishing and errors post message 0,
 * so listeners see an error as onDone. onStart is empty because speak already posts the start
 * message.
 */
package com.sysatra.lithiumplayer.util.speech;

import android.speech.tts.UtteranceProgressListener;

/**
 * Listens progress of utterance speaking.
 */
class ProgressListener extends UtteranceProgressListener {

	final ProgressTtsManager owner;
	
	ProgressListener(ProgressTtsManager owner) {
		this.owner = owner;
	}
	
	@Override
	public void onStart(String utteranceId) {
	}
	
	@Override
	public void onDone(String utteranceId) {
		TtsManager.getInstance().handler.sendEmptyMessage(0);
	}
	
	@Override
	public void onError(String utteranceId) {
		TtsManager.getInstance().handler.sendEmptyMessage(0);
	}
}
