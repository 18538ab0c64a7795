/*
 * Draws up to 32 bars mirrored left to right about the centre and stretched up and down from a
 * horizontal baseline, all through one ColoredQuad that is moved and redrawn once per bar.
 * setLevels turns a byte array of levels into rectangles, filling the left half and reflecting
 * each bar onto the right half. draw walks those same rectangles and first updates the quad to the
 * current theme colour. The bounds array is shared by both calls, and setLevels fills it under its
 * lock.
 */
package com.sysatra.lithiumplayer.views.background;

import android.graphics.Color;
import android.graphics.RectF;

import com.sysatra.lithiumplayer.AppSettings;

import javax.microedition.khronos.opengles.GL10;

public class BarGraph {
    private final int maxBars = 32;

    private ColoredQuad quad;
    private RectF[] bounds;
    private float originX;
    private float originY;
    private float        right;
    protected int color = 0;
    protected float alpha = 1;
    private int barCount = maxBars;
    float          scale = 1;
    int            step = 1;

    float barWidth;
    float cursorX;
    int index;

    public BarGraph(int color, float startX, float startY, float endX, float screenHeight) {
        quad = new ColoredQuad();
        setColor(color);

        originX = startX;
        originY = startY;

        bounds = new RectF[maxBars];
        for (int i=0; i<bounds.length; i++)
            bounds[i] = new RectF();
        right = endX;
        // Each level L spans scale*L above and below originY: screenHeight 512 gives scale 0.5, so
        // level 100 covers 50 pixels each side.
        scale = screenHeight / 1024.0f;
    }

    public void setLevels(byte[] levels) {
        synchronized (bounds) {
            if (levels != null) {
                barCount = Math.min(levels.length, maxBars);
                // step samples the level array evenly: 64 levels give barCount 32 and step 2, so
                // bar i reads levels[2*i].
                step = Math.max(1, levels.length / barCount);
                barWidth = (right - originX) / barCount;
                cursorX = originX;

                // fill the left half and mirror each bar onto the right half
                for (index=0; index < barCount >> 1; index++) {
                    bounds[index].set(                  cursorX + 2, originY - scale * levels[index * step], cursorX + barWidth - 2, originY + scale * levels[index * step]);
                    // Reflects the left bar's x-range about the centre of originX..right, so bar 0
                    // pairs with bar barCount-1 and bar 1 with barCount-2.
                    bounds[barCount - (index+1)].set(right - bounds[index].right + originX, bounds[index].top, right - bounds[index].left + originX, bounds[index].bottom);
                    cursorX += barWidth;
                }
            }
        }
    }
    
    public void draw(GL10 gl) {
        // Checked on every frame, so a theme change reaches the bars without any call to setColor.
        if (color != AppSettings.getInstance().getThemeColor())
            setColor(AppSettings.getInstance().getThemeColor());
        for (index=0; index < barCount; index++) {
            quad.setRect(bounds[index]);
            quad.draw(gl);
        }
    }

    public void setColor(int newColor) { setColorAlpha(newColor, Color.alpha(newColor) / 255.0f); }

    public void setColorAlpha(int newColor, float newAlpha) {
        // Acts only when the colour value changes; the quad gets the colour and the alpha is just
        // stored.
        if (color != newColor) {
            quad.setColor(newColor);
            color = newColor;
            alpha = newAlpha;
        }
    }
}
