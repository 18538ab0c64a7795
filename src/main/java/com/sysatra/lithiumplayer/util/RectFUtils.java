/*
 * Geometry helpers that change a RectF in place, plus a logarithmic scaling function.
 */
package com.sysatra.lithiumplayer.util;

import android.graphics.RectF;

public class RectFUtils {
	/**
	 * Moves each edge inward by (1 - factor) of the full size, so factor 0.9 on a rect 100 wide
	 * moves each side 10 and leaves 80.
	 */
	public static void shrinkRect(RectF rect, float factor) {
		float dw = rect.width() * (1 - factor);
		float dh = rect.height() * (1 - factor);
		rect.left += dw;
		rect.right -= dw;
		rect.top += dh;
		rect.bottom -= dh;
	}

	public static void offsetRect(RectF rect, int offsetX, int offsetY) {
		rect.left += offsetX;
		rect.right += offsetX;
		rect.top += offsetY;
		rect.bottom += offsetY;
	}

	public static float computeLogFactor(float maxValue, float value){
		// Example: maxValue 10 and value 0 give 1 - 1 = 0. Equal values give 1.
		return value != maxValue ? (1-(float)(Math.log(maxValue-value)/Math.log(maxValue))) : 1f;
	}
}
