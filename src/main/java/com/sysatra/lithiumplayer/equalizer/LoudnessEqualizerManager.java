/*
 * Adds one LoudnessEnhancer per audio session to the base manager, driven by the current preset's
 * preamp and attached only while the equalizer is enabled.
 */
package com.sysatra.lithiumplayer.equalizer;

import android.annotation.SuppressLint;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Build;

import com.sysatra.lithiumplayer.model.EqualizerPreset;
import com.sysatra.lithiumplayer.services.LithiumMusicService;

import java.util.HashMap;

@SuppressLint("NewApi")
public class LoudnessEqualizerManager extends EqualizerManager {

    /**
     * Initialized only after the base constructor returns, so base construction must not reach the
     * overrides below that use this map.
     */
    private final HashMap<Integer, LoudnessEnhancer> loudnessEnhancers = new HashMap<>();

    @SuppressLint("UseSparseArrays")
    public LoudnessEqualizerManager() {
        super();
    }

    /**
     * Records the level through the base class, then sets each enhancer's target gain and turns it
     * off for 0 or below, on otherwise. Any exception ends the loop and is ignored.
     */
    @Override
    public void setLoudnessLevel(int level) {
        super.setLoudnessLevel(level);
        synchronized (loudnessEnhancers) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    for (LoudnessEnhancer enhancer : loudnessEnhancers.values()) {
                        enhancer.setTargetGain(level);
                        // enable or disable loudness enhancer
                        if(level <= 0) {
                            if(enhancer.getEnabled()) enhancer.setEnabled(false);
                        } else {
                            if(!enhancer.getEnabled()) enhancer.setEnabled(true);
                        }
                    }
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Same as the base preset, except that preamp becomes a new enhancer's default target gain on
     * the service's session.
     */
    @Override
    public EqualizerPreset createDefaultPreset() {
        EqualizerPreset defaultPreset = super.createDefaultPreset();

        LoudnessEnhancer enhancer = new LoudnessEnhancer(LithiumMusicService.getAudioSessionId());

        defaultPreset.setPreamp(enhancer.getTargetGain());
        enhancer.release();

        return defaultPreset;
    }

    /**
     * An enhancer is added only when the base call reports the equalizer enabled. An existing
     * enhancer is reused, and it is enabled only for a positive preamp. Errors are ignored so the
     * base result is still returned.
     */
    @Override
    public boolean attachSession(int sessionId) {
        boolean result = super.attachSession(sessionId);

        if(result) try {
            synchronized (loudnessEnhancers) {
                LoudnessEnhancer enhancer = loudnessEnhancers.get(sessionId);
                if(enhancer == null) {
                    enhancer = new LoudnessEnhancer(sessionId);
                    loudnessEnhancers.put(sessionId, enhancer);
                }

                enhancer.setTargetGain((int) currentPreset.getPreamp());
                enhancer.setEnabled(currentPreset.getPreamp() > 0);
            }
        } catch (Exception e) {}
        return result;
    }

    /**
     * Releases the base effects, then disables, releases and forgets this session's enhancer, if
     * there is one.
     */
    @Override
    public void releaseSession(int sessionId) {
        super.releaseSession(sessionId);

        synchronized (loudnessEnhancers) {
            LoudnessEnhancer enhancer = loudnessEnhancers.get(sessionId);
            if(enhancer != null) {
                enhancer.setEnabled(false);
                enhancer.release();
                loudnessEnhancers.remove(sessionId);
            }
        }
    }

}
