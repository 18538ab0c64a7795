/*
 * Turns Android Visualizer captures into bar heights and band levels for effects. The capture
 * callbacks copy FFT and waveform bytes into local buffers and wake a background EffectThread. On
 * each wake, or after 100 ms, that thread blends the wave into VisualizerController.waveBars and
 * raises and evens out VisualizerController.fftBars. It also converts the FFT to decibel
 * magnitudes and records how much three bin ranges rose since the previous frame. The rises form a
 * 40-entry history that is compared with its local average, and the resulting levels go to every
 * registered SpectrumListener.
 */
package com.sysatra.lithiumplayer.equalizer;

import android.media.audiofx.Visualizer;

import com.sysatra.lithiumplayer.AppSettings;
import com.sysatra.lithiumplayer.services.LithiumMusicService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SpectrumAnalyzer implements Visualizer.OnDataCaptureListener
{
    private static SpectrumAnalyzer instance;
    /**
     * smoothRadius is how many neighbours smooth takes on each side. historySize caps each energy
     * history and is also the frameCount that must be passed before listeners are called.
     */
    private final int smoothRadius = 10, historySize = 40;
    /**
     * Scales the smoothed history upward, so an entry counts as a rise only when it reaches that
     * raised local level.
     */
    private final float gain = 1.65F;
    // Screens add and remove listeners while the effect thread walks the list.
    private List<SpectrumListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The Energy lists hold one band's per-frame rise, oldest first. The Level lists hold each
     * entry's excess over its smoothed value and are refilled on every pass.
     */
    List<Float> lowEnergy = new ArrayList<>(), lowLevel = new ArrayList<Float>();
    List<Float> midEnergy = new ArrayList<>(), midLevel = new ArrayList<Float>();
    List<Float> highEnergy = new ArrayList<>(), highLevel = new ArrayList<Float>();
    /**
     * Band limits as fractions of the magnitude bins. With 511 bins, low covers bins 1 to 458, mid
     * covers 459 to 469 and high covers 470 to 510.
     */
    private final float lowBandEnd  = 0.90f;
    private final float midBandEnd  = 0.92f;
    /**
     * fftData is also the monitor for the lock and the wait/notify between the capture callback
     * and the effect thread.
     */
    private byte[] fftData, waveData;
    private int[] magnitudes, previousMagnitudes;
    /**
     * Scratch value reused for each bin in toDecibels.
     */
    private int power = 0;
    private boolean lowActive = false, midActive = false, highActive = false;
    private boolean running = false;
    private EffectThread effectThread = null;
    /**
     * Counts passes since start or reset. Listeners get nothing until it exceeds historySize.
     */
    private int frameCount = 0;
    private byte[] smoothedFft, amplitudeCurve;

    public SpectrumAnalyzer()
    {
        // The callbacks copy each capture into the front of these 1024-byte buffers, so the later
        // passes read whatever length was last delivered.
        fftData = new byte[1024];
        waveData = new byte[1024];
        smoothedFft = new byte[VisualizerController.fftBars.length];
        amplitudeCurve = new byte[128];

        // This is a square-root lookup from a raw FFT byte to a bar height: index 16 gives
        // 128*sqrt(0.25) = 64, and index 36 gives 96. From index 64 on it stays at 127, the
        // largest byte. The first five entries are zeroed so low-level noise draws no bar.
        for (int i = 0; i < 128; i++) {
            amplitudeCurve[i] = (byte)Math.min(127, 128 * (Math.pow((i / 64f), 0.5d)));
            if (i < 5) {
                amplitudeCurve[i] = 0;
            }
        }
    }

    /**
     * Created lazily and shared with VisualizerController, which registers this instance as the
     * Visualizer's capture listener.
     */
    public static SpectrumAnalyzer getInstance()
    {
        if (instance == null)
            instance = new SpectrumAnalyzer();

        return instance;
    }

    /**
     * Does nothing while already running, so repeated resumes keep the current thread. Clearing
     * the histories and frameCount makes the new run seed its previous magnitudes from its first
     * frame and hold back listener calls until the history refills.
     */
    public void startCapture()
    {
        if (!running)
        {
            running = true;
            frameCount = 0;
            lowEnergy.clear();
            midEnergy.clear();
            highEnergy.clear();
            effectThread = new EffectThread();
            effectThread.start();
        }
    }

    public void stopCapture()
    {
        if (running)
        {
            running = false;
            boolean retry = true;
            // Clearing the thread's own flag and then notifying the monitor wakes a thread blocked
            // in fftData.wait. It then sees the flag and leaves its loop instead of waiting out
            // the 100 ms timeout.
            effectThread.requestStop();

            if (fftData != null)
            {
                synchronized (fftData)
                {
                    fftData.notify();
                }
            }

            // join is retried after an interrupt, so the method returns only once the thread has
            // ended.
            while (retry) {
                try {
                    effectThread.join();
                    retry = false;
                } catch (InterruptedException e) {
                    // try again shutting down the thread
                }
            }
            // Cleared once the thread has ended, as it reads these lists during its pass.
            lowEnergy.clear();
            midEnergy.clear();
            highEnergy.clear();
        }
    }

    /**
     * For each entry, sums the entries up to smoothRadius positions on either side, clamped to the
     * list ends, and scales the result by gain. It runs under the list's own lock, and a null list
     * gives an empty result.
     */
    private List<Float> smooth(List<Float> energy)
    {
        List<Float> smoothed = new ArrayList<>();

        if (energy != null) {
            synchronized (energy) {
                for (int i = 0; i < energy.size(); i++) {
                    int start = Math.max(0, i - smoothRadius), end = Math.min(energy.size() - 1, i + smoothRadius);
                    float sum = 0;

                    for (int j = start; j <= end; j++)
                        sum += energy.get(j);

                    smoothed.add(sum / (end - start) * gain);
                }
            }
        }

        return smoothed;
    }

    /**
     * Refills excess with one value per energy entry: energy divided by its smoothed value, minus
     * 0.5, where the energy reaches the smoothed value, and 0 otherwise. For example, 30 over 20
     * gives 1.0. smooth must be at least as long as energy, as smooth() makes it.
     */
    public void computeExcess(List<Float> energy, List<Float> smooth, List<Float> excess)
    {
        excess.clear();

        for (int i = 0; i < energy.size(); i++) {
            if (energy.get(i) >= smooth.get(i))
                excess.add((energy.get(i) / smooth.get(i)) - 0.5F);
            else
                excess.add(0f);
        }
    }

    /**
     * Sums only the increases of each bin over the range from size*startRatio to size*endRatio,
     * truncated and end-exclusive. Math.max(1, ...) always skips bin 0. A bin falling from 50 to
     * 40 adds nothing; one rising from 40 to 50 adds 10.
     */
    private float sumPositiveDelta(int[] current, int[] previous, float startRatio, float endRatio)
    {
        int size = current.length;
        int start = Math.max(1, (int)(size * startRatio));
        int end = (int)(size * endRatio);
        float energy = 0;

        for (int i = start; i < end; i++) {
            float diff = current[i] - previous[i];
            if (diff < 0) diff = 0;
            energy += diff;
        }

        return energy;
    }

    /**
     * Reads interleaved real/imaginary byte pairs. Each bin's power re² + im² becomes 10·log10,
     * truncated to int, then times 8. For example, re 3 and im 4 give 25, then 13.97, then 13,
     * then 104. A 1024-byte buffer yields 511 bins, matching the arrays made in run.
     */
    private int[] toDecibels(byte[] fft, int[] magnitudes)
    {
        for (int i = 0; i < (fft.length / 2) - 1; i++)
        {
            byte real = fft[2 * i];
            byte im = fft[2 * i + 1];
            power = (real * real) + (im * im);
            power = (int)(10 * Math.log10(power));
            power = Math.round(power * 8);

            try {
                magnitudes[i] = power;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return magnitudes;
    }

    @Override
    public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate)
    {
        if (fftData != null)
        {
            synchronized (fftData)
            {
                // Copying and notifying under the monitor starts the next pass. While the thread
                // holds the lock mid-pass, this callback waits until the thread reaches wait.
                System.arraycopy(fft, 0, fftData, 0, fft.length);
                fftData.notify();
            }
        }
    }

    /**
     * Loop index shared by updateBarData and updateWaveData, which are called only from the effect
     * thread.
     */
    private int i = 0;

    /**
     * Each bar first takes the larger of its current height and the mapped new byte, so in this
     * step a bar only rises. A three-point average over neighbours then evens out the row; for
     * example, 30, 60 and 90 give 60 in the middle.
     */
    private void updateBarData()
    {
        if (VisualizerController.fftBars != null)
        {
            synchronized (VisualizerController.fftBars)
            {
                for (i = 0; i < Math.min(VisualizerController.fftBars.length, fftData.length); i++)
                {
                    // Math.abs of byte -128 is 128, which Math.min pulls back to the last curve
                    // index, 127.
                    smoothedFft[i] = (byte)Math.max(VisualizerController.fftBars[i], amplitudeCurve[Math.min(127, Math.abs(fftData[i]))]);
                    VisualizerController.fftBars[i] = smoothedFft[i];
                }

                for (i = 1; i < VisualizerController.fftBars.length - 1; i++)
                    VisualizerController.fftBars[i] = (byte)((smoothedFft[i] + smoothedFft[i-1] + smoothedFft[i+1]) / 3);

                // The first bar is forced to zero. The last bar has no right neighbour, so it
                // averages itself with its left neighbour.
                VisualizerController.fftBars[0] = 0;
                VisualizerController.fftBars[VisualizerController.fftBars.length-1] = (byte)((smoothedFft[VisualizerController.fftBars.length-1] + smoothedFft[VisualizerController.fftBars.length-2]) >> 1);
            }
        }
    }

    @Override
    public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate)
    {
        if (waveform != null)
        {
            synchronized (waveform)
            {
                System.arraycopy(waveform, 0, waveData, 0, waveform.length);
            }
        }
    }

    /**
     * With 1024 wave bytes and 64 bars the interval is 16. Bar i averages samples i*16-8 to
     * i*16+7, and negative indices read sample 0, so bar 0 counts sample 0 eight times. The new
     * height is 0.6 of that integer average plus 0.4 of the old height: an average of 50 and an
     * old height of 20 give (75 + 20) / 2.5 = 38.
     */
    private void updateWaveData()
    {
        if (running && VisualizerController.waveBars != null && AppSettings.getInstance().drawWaveform)
        {
            synchronized(VisualizerController.waveBars)
            {
                int interval = Math.min(waveData.length / VisualizerController.fftBars.length, 16), sum;

                for (i = 0; i < VisualizerController.fftBars.length; i++)
                {
                    int start = i * interval - (interval / 2);
                    sum = 0;

                    for (int j = start; j < (i * interval + (interval / 2)); j++)
                    {
                        sum += waveData[Math.max(0, j)];
                    }

                    sum = (int)((sum / interval) * 1.5F + VisualizerController.waveBars[i]);
                    VisualizerController.waveBars[i] = (int)(sum / 2.5F);
                }
            }
        }
    }

    public void addListener(SpectrumListener listener)
    {
        // Null and already-registered listeners are ignored, so each listener appears once in the
        // dispatch loop.
        if (listener != null) {
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    public void removeListener(SpectrumListener listener)
    {
        if (listener == null || listeners.size() == 0) {}
        else
            listeners.remove(listener);
    }

    private class EffectThread extends Thread
    {
        private volatile boolean running;

        public EffectThread()
        {
            super.setName("fftEffectGenerator");
        }

        @Override
        public void start()
        {
            // Set before super.start so the loop sees true on its first check. This flag, not the
            // outer running field, is what ends run.
            running = true;
            super.start();
        }

        public void requestStop()
        {
            running = false;
        }

        @Override
        public void run()
        {
            while (running) {
                if (fftData != null) {
                    // The whole pass holds the fftData lock, so a capture cannot overwrite the
                    // buffer while it is being read. Work is done only while the service is
                    // playing and not paused.
                    synchronized (fftData) {
                        if (LithiumMusicService.isPlaying() && !LithiumMusicService.isPaused()) {
                            updateWaveData();

                            // Bars and band levels are computed when effects or FFT drawing are
                            // enabled. The wave is gated separately inside updateWaveData.
                            if (AppSettings.getInstance().effectIntensity > 0 || AppSettings.getInstance().drawFft)
                            {
                                updateBarData();

                                // Allocated on the first pass only, sized to the 511 bins that
                                // toDecibels fills from the 1024-byte buffer.
                                if (magnitudes == null) {
                                    magnitudes = new int[fftData.length / 2 - 1];
                                }

                                if (previousMagnitudes == null) {
                                    previousMagnitudes = new int[fftData.length / 2 - 1];
                                }

                                magnitudes = toDecibels(fftData, magnitudes);

                                // On the first frame, previous equals current, so the first
                                // recorded rises are zero.
                                if (frameCount == 0) {
                                    System.arraycopy(magnitudes, 0, previousMagnitudes, 0, magnitudes.length);
                                }

                                lowEnergy.add(sumPositiveDelta(magnitudes, previousMagnitudes, 0.0f, lowBandEnd));
                                midEnergy.add(sumPositiveDelta(magnitudes, previousMagnitudes, lowBandEnd, midBandEnd));
                                highEnergy.add(sumPositiveDelta(magnitudes, previousMagnitudes, midBandEnd, 1.0f));

                                // Each list gains one entry per pass, so a single removal keeps it
                                // at historySize entries.
                                if (lowEnergy.size() > historySize)
                                    lowEnergy.remove(0);

                                if (midEnergy.size() > historySize)
                                    midEnergy.remove(0);

                                if (highEnergy.size() > historySize)
                                    highEnergy.remove(0);

                                List<Float> lowSmooth = smooth(lowEnergy);
                                computeExcess(lowEnergy, lowSmooth, lowLevel);

                                List<Float> midSmooth = smooth(midEnergy);
                                computeExcess(midEnergy, midSmooth, midLevel);

                                List<Float> highSmooth = smooth(highEnergy);
                                computeExcess(highEnergy, highSmooth, highLevel);

                                // Listeners are held back until frameCount exceeds historySize.
                                // Each band then reports the level 10 entries back from the
                                // newest, which is index 30 of 40, and the low level is scaled by
                                // the effectStrength setting.
                                if (frameCount++ > historySize && lowLevel.size() > 0 && midLevel.size() > 0 && highLevel.size() > 0)
                                {
                                    if (lowLevel.get(Math.max(0, lowLevel.size() - 10)) > 0)
                                        lowActive = true;

                                    if (midLevel.get(Math.max(0, midLevel.size() - 10)) > 0)
                                        midActive = true;

                                    if (highLevel.get(Math.max(0, highLevel.size() - 10)) > 0)
                                        highActive = true;

                                    for (SpectrumListener listener : listeners)
                                    {
                                        if (lowActive) {
                                            float strength = AppSettings.getInstance().effectStrength;
                                            listener.onLowLevel(lowLevel.get(Math.max(0, lowLevel.size() - 10)) * strength);
                                        }

                                        if (midActive) {
                                            listener.onMidLevel(Math.max(0f, midLevel.get(midLevel.size() - 10)));
                                        }

                                        if (highActive) {
                                            listener.onHighLevel(highLevel.get(Math.max(0, highLevel.size() - 10)));
                                        }
                                    }

                                    // The flags are reset after each dispatch, so a band is
                                    // reported only in passes where its chosen level is positive.
                                    lowActive = false;
                                    midActive = false;
                                    highActive = false;
                                }
                                else {
                                    frameCount++;
                                }

                                // Saved at the end of the pass so the next pass measures rises
                                // against this frame.
                                System.arraycopy(magnitudes, 0, previousMagnitudes, 0, magnitudes.length);
                            }
                        }

                        // Every pass waits, also while playback is paused or only the wave is
                        // drawn, so the thread never spins.
                        try {
                            fftData.wait(100);
                        }
                        catch (InterruptedException e) {
                            // interrupted
                        }
                    }
                }
            }
        }
    }
    /**
     * Restarts the seeding of previous magnitudes and the hold-back of listener calls without
     * touching the thread or the histories.
     */
    public void resetFrameCount() { frameCount = 0; }
}
