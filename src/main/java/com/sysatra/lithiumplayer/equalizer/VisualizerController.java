/*
 * Owns the Android Visualizer on the music service's audio session and feeds its FFT and waveform
 * captures to the shared SpectrumAnalyzer. The static fftBars and waveBars arrays are the bar
 * buffers that the analyser thread fills under their own locks. The static resume, pause and
 * recreate methods pair enabling or disabling the effect with starting or stopping the analyser
 * thread. They swallow IllegalStateException when the effect cannot be used.
 */
package com.sysatra.lithiumplayer.equalizer;

import android.annotation.SuppressLint;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Visualizer;
import android.os.Build;

import com.sysatra.lithiumplayer.services.LithiumMusicService;

public class VisualizerController
{
    public static VisualizerController instance;
    /**
     * The 64-entry length also sets the Visualizer capture size and the number of bars the
     * analyser fills.
     */
    public static byte[] fftBars = new byte[64];
    public static int[] waveBars = new int[64];
    private static int audioSessionId = LithiumMusicService.getAudioSessionId();
    private Visualizer visualizer;

    public VisualizerController()
    {
        initVisualizer();
    }

    @SuppressLint("NewApi")
    private void initVisualizer()
    {
        audioSessionId = LithiumMusicService.getAudioSessionId();
        visualizer = new Visualizer(audioSessionId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            visualizer.setScalingMode(Visualizer.SCALING_MODE_NORMALIZED);

        // Configured while the effect is still disabled, since Visualizer accepts setCaptureSize
        // only then. The capture rate is in millihertz, so 20000 asks for 20 captures a second of
        // both waveform and FFT.
        visualizer.setCaptureSize(fftBars.length);
        visualizer.setDataCaptureListener(SpectrumAnalyzer.getInstance(), 20000, true, true);
    }

    public static VisualizerController getInstance()
    {
        if (instance == null)
        {
            instance = new VisualizerController();
        }

        return instance;
    }

    @SuppressLint("NewApi")
    public static void resumeVisualizer()
    {
        audioSessionId = LithiumMusicService.getAudioSessionId();

        try {
            if (getInstance() != null && instance.visualizer != null)
            {
                // Acts only when the effect is disabled and the service is playing. The analyser
                // thread is started before enabling, and startCapture does nothing if it already
                // runs.
                if (!instance.visualizer.getEnabled()) {
                    if (LithiumMusicService.isPlaying()) {
                        SpectrumAnalyzer.getInstance().startCapture();
                        // If enabling fails, the effect is released, rebuilt on the current
                        // session id, configured while disabled and enabled again.
                        if (instance.visualizer.setEnabled(true) != AudioEffect.SUCCESS) {
                            instance.visualizer.release();
                            instance.visualizer = new Visualizer(audioSessionId);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                instance.visualizer.setScalingMode(Visualizer.SCALING_MODE_NORMALIZED);

                            instance.visualizer.setEnabled(false);
                            instance.visualizer.setCaptureSize(fftBars.length);
                            instance.visualizer.setDataCaptureListener(SpectrumAnalyzer.getInstance(), 20000, true, true);
                            instance.visualizer.setEnabled(true);
                        }
                    }
                }
            }
        } catch (IllegalStateException e) {
            // visualizer not in a usable state
        }
    }

    public static void recreateVisualizer()
    {
        audioSessionId = LithiumMusicService.getAudioSessionId();

        try {
            if (instance != null && instance.visualizer != null)
            {
                // The previous enabled state decides whether the rebuilt effect is resumed. The
                // analyser thread keeps running across the rebuild.
                boolean wasEnabled = instance.visualizer.getEnabled();

                if (wasEnabled)
                    instance.visualizer.setEnabled(false);

                instance.visualizer.release();
                instance.initVisualizer();

                if (wasEnabled)
                    resumeVisualizer();
            }
        }
        catch (IllegalStateException e) {
            // visualizer not in a usable state
        }
    }

    public static void pauseVisualizer()
    {
        try {
            if (instance != null && instance.visualizer != null) {
                // Only an enabled effect is disabled and has its analyser stopped. stopCapture
                // blocks until the effect thread has ended.
                if (instance.visualizer.getEnabled()) {
                    instance.visualizer.setEnabled(false);
                    SpectrumAnalyzer.getInstance().stopCapture();
                }
            }
        } catch (IllegalStateException e) {
            // visualizer not in a usable state
        }
    }

    public void addListener(SpectrumListener listener)
    {
        SpectrumAnalyzer.getInstance().addListener(listener);
    }

    public void removeListener(SpectrumListener listener)
    {
        SpectrumAnalyzer.getInstance().removeListener(listener);
    }
}
