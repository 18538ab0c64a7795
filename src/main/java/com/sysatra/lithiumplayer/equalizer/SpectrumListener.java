/*
 * Receives low, mid and high band levels from SpectrumAnalyzer.
 */
package com.sysatra.lithiumplayer.equalizer;

public interface SpectrumListener
{
    long createdAt = System.currentTimeMillis();
    void onLowLevel(float level);
    void onMidLevel(float level);
    void onHighLevel(float level);
}
