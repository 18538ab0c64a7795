/*
 * Runs on a new thread started by onPrepared at playback start: it prepares a looper for that
 * thread and resets the spectrum analyzer's frame count.
 */
package com.sysatra.lithiumplayer.services;

import android.os.Looper;

import com.sysatra.lithiumplayer.equalizer.SpectrumAnalyzer;

class LooperInitRunnable implements Runnable {
    final LithiumMusicService service;

    LooperInitRunnable(LithiumMusicService svc) {
        service = svc;
    }

    public void run() {
        Looper.prepare();
        SpectrumAnalyzer.getInstance().resetFrameCount();
    }
}
