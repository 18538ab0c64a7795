/*
 * Renders the player background on each frame: a full-screen gradient quad whose colour split
 * follows the pager position, then either scrolling seek arrows while PlayerInterface reports a
 * drag or the waveform line and spectrum bars, then a grid of tinted blob sprites whose opacity
 * follows the FFT bands. VisualizerController's shared fftBars and waveBars arrays are decayed in
 * place on every frame, and their mean magnitude, kept in level, decides whether the blobs are
 * drawn. configure, called on size and layout changes, rebuilds the quad, line, bars and grid
 * rectangles. setPosition hands gradient rebuilds to an AsyncTask, and setPendingRefresh asks for
 * brightness boosts that step down once per frame.
 */
package com.sysatra.lithiumplayer.views.background;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;

import com.sysatra.lithiumplayer.AppSettings;
import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.equalizer.VisualizerController;
import com.sysatra.lithiumplayer.services.LithiumMusicService;
import com.sysatra.lithiumplayer.util.DisplayUtils;
import com.sysatra.lithiumplayer.views.PlayerInterface;
import com.render.tiles.FrameDrawer;
import com.render.tiles.SpriteRenderer;

import javax.microedition.khronos.opengles.GL10;

public class EqualizerRenderer implements FrameDrawer {
	private float position;
	private ColoredQuad panel;
	/**
	 * True while a SmoothTask is running, so setPosition does not start another one.
	 */
	private boolean computing = false;
	private boolean useTabletLayout = false;

	private WaveformLine waveLine;
	private BarGraph bars;
	/**
	 * Brightness boost for setGradient; onDrawFrame applies it and decrements it once per frame,
	 * so 15 gives brightness 15, 14, ... 1 on successive frames.
	 */
	private int pendingRefresh;
	private boolean animating;

	private int width = 1;
	private int height = 1;
	private int areaWidth = 1;
	private int pad = 1;
	/**
	 * Peak opacity (0-255) of the blob sprites; SmoothTask sets it to 48 at position 0.5, falling
	 * to 24 at 0 or 1.
	 */
	int alpha = 64;
	/**
	 * Cycles 0..31, moving the seek arrows by 1/32 of the clip width per frame before wrapping.
	 */
	private int scrollPhase = 0;
	private int red;
	private int green;
	private int blue;
	private int column;
	private int row;
	private Rect fullRect = new Rect();
	private Rect clipRect = new Rect();
	private Rect blobSource = new Rect();
	private ColoredQuad fullQuad;
	private Rect cellRect = new Rect();
	private Rect cellCursor = new Rect();
	/**
	 * fftBars holds bytes, so the compound multiply truncates: 10 becomes 9 and 1 becomes 0, and
	 * the bands reach zero soon after input stops.
	 */
	private final float decay = 0.97f;
	private float[] smoothed;
	/**
	 * Integer mean of the absolute FFT values; it starts at 1 so the first updateSpectrum scans
	 * even when nothing is playing.
	 */
	private int level = 1;
	
	public EqualizerRenderer(int width, int height) {
		computing = false;
		
		fullQuad = new ColoredQuad(width, height);
		
		waveLine = new WaveformLine(AppSettings.getInstance().getThemeColor(), 0, 0, 120);
		waveLine.setLineWidth(10);
		bars = new BarGraph(AppSettings.getInstance().getThemeColor(), 0, 0, 120, 120);
		
		// One pending refresh makes the first frame rebuild the gradient, and animating keeps
		// continuous rendering until that frame is drawn.
		pendingRefresh = 1;
		animating = true;
		
		smoothed = new float[VisualizerController.fftBars.length];
		for (int i=0; i<smoothed.length; i++)
			smoothed[i] = 1;
	}

	/**
	 * Draws only at the middle page (0.5), or also at 0 and 1 in tablet layout, and only while
	 * playing, not preparing and with PlayerInterface inactive; setting animating keeps continuous
	 * rendering while the visuals show.
	 */
	private void drawWaves(GL10 gl) {
		if (position == 0.5f || (useTabletLayout && (position == 0.0f || position == 1.0f))) {
			if (LithiumMusicService.isPlaying()
					&& !LithiumMusicService.isPreparing()
					&& !PlayerInterface.isActive()) {
				animating = true;
				if (AppSettings.getInstance().drawWaveform) {
					waveLine.setSamples(VisualizerController.waveBars);
					waveLine.draw(gl);
				}
				if (AppSettings.getInstance().drawFft) {
					bars.setLevels(VisualizerController.fftBars);
					bars.draw(gl);
				}
			}
		}
	}

	/**
	 * Skips the scan once level is 0 and playback has stopped. level uses integer division: a sum
	 * of 50 over 32 bands gives 1, and 31 gives 0.
	 */
	private void updateSpectrum() {
		if (level > 0 || LithiumMusicService.isPlaying()) {
			level = 0;
			for (int i=0; i<VisualizerController.fftBars.length; i++) {
				VisualizerController.fftBars[i] *= decay;
				level += Math.abs(VisualizerController.fftBars[i]);
			}
			for (int i=0; i<VisualizerController.waveBars.length; i++)
				VisualizerController.waveBars[i] *= decay;
			level /= VisualizerController.fftBars.length;
		}
		scrollPhase++;
		if (scrollPhase >= 32)
			scrollPhase = 0;
	}

	/**
	 * position is stored before the check so a running SmoothTask sees the newest value when it
	 * finishes and runs again for it.
	 */
	public void setPosition(float newPosition) {
		position = newPosition;
		if (!computing)
			new SmoothTask().execute(position);
	}

	public boolean isAnimating() {
		return animating;
	}

	/**
	 * Keeps the larger boost, so a weaker signal cannot cut short a stronger boost that is still
	 * stepping down.
	 */
	public void setPendingRefresh(int value) {
		if (value > pendingRefresh)
			pendingRefresh = value;
	}
	
	@Override
	public void onDrawFrame(GL10 gl, SpriteRenderer owner) {
		// Decay runs first, so this frame draws the decayed values and level is current for the
		// blob test.
		updateSpectrum();
		
		gl.glDisable(GL10.GL_DITHER);
		gl.glDisable(GL10.GL_LIGHTING);
		gl.glDisable(GL10.GL_DEPTH_TEST);

		if (pendingRefresh > 0) {
			fullQuad.setGradient(AppSettings.getInstance().getThemeColor(), position, pendingRefresh);
			pendingRefresh--;
		}
		
		// The gradient, line and bars are untextured, so texturing is off until the textured
		// sprites are drawn.
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		fullQuad.draw(gl);
		// Reset on every frame; only the drag branch or drawWaves set it again, which lets
		// computeRenderMode fall back to on-demand rendering.
		animating = false;

		if (PlayerInterface.dragRatio != 0) {
			int dx;

			if (PlayerInterface.dragRatio > 0) {
				for (int i=-3; i<4; i++) {
					// Seven arrows a quarter of areaWidth apart, shifted right by scrollPhase
					// 32nds of the clip width: clip width 320 at phase 10 shifts them 100 pixels.
					dx = (areaWidth >> 2) * i + scrollPhase * (clipRect.width() >> 5);
					clipRect.offset(dx, 0);
					owner.drawSprite(
							R.drawable.seek_arrow_right,
							fullRect, clipRect,
							0,  AppSettings.getInstance().getThemeColor()
					);
					clipRect.offset(-dx, 0);
				}
			} else {
				// Left arrows subtract the phase so they move left; landscape starts at i=0 and
				// portrait at -1.
				for (int i=(width > height ? 0 : -1); i<6; i++) {
					dx = (areaWidth >> 2) * i - scrollPhase * (clipRect.width() >> 5);
					clipRect.offset(dx, 0);
					owner.drawSprite(
							R.drawable.seek_arrow_left,
							fullRect, clipRect,
							0,  AppSettings.getInstance().getThemeColor()
					);
					clipRect.offset(-dx, 0);
				}
			}
			animating = true;

		} else {
			drawWaves(gl);
		}
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		if (level > 0 && AppSettings.getInstance().effectIntensity > 0) {
			red = Color.red(AppSettings.getInstance().getThemeColor());
			green = Color.green(AppSettings.getInstance().getThemeColor());
			blue = Color.blue(AppSettings.getInstance().getThemeColor());

			// Portrait uses 10 rows by 6 columns and landscape 6 by 10; both read fftBars[0..59],
			// so the array needs at least 60 entries.
			if (height > width) {
				for (row=0; row<10; row++) {
					cellCursor.set(cellRect);
					cellCursor.offset(0, row * cellCursor.height());

					for (column=0; column<6; column++) {
						// Integer division makes the ratio whole: band 30 at level 9 gives 3,
						// capped to 1, so alpha 48; band 5 gives 0, so the blob is transparent.
						owner.drawSprite(
								R.drawable.blob, blobSource, cellCursor,
								0, Color.argb((int) (Math.min(1.0f, Math.abs(VisualizerController.fftBars[row * 6 + column]) / (level + 1)) * alpha), red, green, blue)
						);
						cellCursor.offset(cellCursor.width(), 0);
					}
				}

			} else {
				for (row=0; row<6; row++) {
					cellCursor.set(cellRect);
					cellCursor.offset(0, row * cellCursor.height());

					for (column=0; column<10; column++) {
						owner.drawSprite(
								R.drawable.blob, blobSource, cellCursor,
								0, Color.argb((int) (Math.min(1.0f, Math.abs(VisualizerController.fftBars[row * 10 + column]) / (level + 1)) * alpha), red, green, blue)
						);
						cellCursor.offset(cellCursor.width(), 0);
					}
				}
			}
		}
	}
	
	public void configure(Context context, int newWidth, int newHeight, int yShift) {
		width = newWidth;
		height = newHeight;
		fullQuad = new ColoredQuad(width, height);
		fullQuad.setGradient(AppSettings.getInstance().getThemeColor(), position, pendingRefresh);
		
		areaWidth = PlayerInterface.screenRight - PlayerInterface.screenLeft;
		fullRect.bottom = 512;
		fullRect.top = 0;
		fullRect.left = 0;
		fullRect.right = 512;
		// Vertical centre of PlayerInterface's area moved up by yShift; it is the baseline for the
		// wave and the bars.
		int screenMidY = PlayerInterface.screenTop - yShift + (PlayerInterface.screenBottom - PlayerInterface.screenTop) / 2;
		
		// In portrait the visuals span the full view width; in landscape they stay within
		// screenLeft..screenRight.
		if (newHeight > newWidth) {
			clipRect.bottom = PlayerInterface.screenBottom - yShift;
			clipRect.top = PlayerInterface.screenTop - yShift;
			clipRect.left = 0;
			clipRect.right = clipRect.left + width / 2;

			waveLine = new WaveformLine(AppSettings.getInstance().getThemeColor(), 0, screenMidY, width);
			bars = new BarGraph(AppSettings.getInstance().getThemeColor(), 0, screenMidY, width, PlayerInterface.screenBottom - PlayerInterface.screenTop);

			cellRect.left = 0;
			// One grid cell: 1080x1920 in portrait gives 180x192 cells.
			cellRect.right = width / 6;
			cellRect.top = 0;
			cellRect.bottom = height / 10;
			panel = null;
			
		} else {
			clipRect.bottom = PlayerInterface.screenBottom - yShift;
			clipRect.top = PlayerInterface.screenTop - yShift;
			clipRect.left = PlayerInterface.screenLeft;
			clipRect.right = clipRect.left + (areaWidth >> 1);
			
			waveLine = new WaveformLine(AppSettings.getInstance().getThemeColor(), PlayerInterface.screenLeft, screenMidY, PlayerInterface.screenRight);
			bars = new BarGraph(AppSettings.getInstance().getThemeColor(), PlayerInterface.screenLeft, screenMidY, PlayerInterface.screenRight, PlayerInterface.screenBottom - PlayerInterface.screenTop);

			cellRect.left = 0;
			cellRect.right = width / 10;
			cellRect.top = 0;
			cellRect.bottom = height / 6;

			panel = new ColoredQuad(PlayerInterface.screenLeft, PlayerInterface.screenTop, PlayerInterface.screenBottom, PlayerInterface.screenRight);
			panel.setColor(Color.RED);
		}
		
		blobSource.left = 0;
		blobSource.right = 255;
		blobSource.top = 0;
		blobSource.bottom = 255;
		
		// on tablets the visuals are also drawn on the outer pages
		useTabletLayout = MainApp.DeviceType.TABLET.equals(MainApp.deviceType) && DisplayUtils.isLandscape(context);
	}

	public int getLevel() {
		return level;
	}

	// recomputes the gradient, running again while the position keeps changing
	private class SmoothTask extends AsyncTask<Float, Float, Float> {
		@Override
		protected Float doInBackground(Float... entries) {
			computing = true;
			fullQuad.setGradient(AppSettings.getInstance().getThemeColor(), entries[0], pendingRefresh);
			alpha = (int) (48 * (1 - Math.abs(position - 0.5f)));
			return entries[0];
		}
		@Override
		protected void onPostExecute(Float result) {
			super.onPostExecute(result);
			// result is unboxed and compared with the latest position; if the pager moved while
			// the task ran, another task runs, otherwise computing is cleared.
			if (result != position)
				new SmoothTask().execute(position);
			else 
				computing = false;
		}
	}
	
}
