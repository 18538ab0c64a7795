/*
 * Hosts a SpriteRenderer that draws through an EqualizerRenderer, and forwards pager scrolling and
 * low-band audio levels to that renderer. A Timer task runs every 200 ms while the view is
 * attached. It switches between continuous and on-demand rendering, reapplies the pager position
 * when the theme colour changes, and reconfigures the renderer when PlayerInterface's screen
 * origin moves. Size changes also reconfigure the renderer.
 */
package com.sysatra.lithiumplayer.views.background;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.sysatra.lithiumplayer.AppSettings;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.activities.PagerActivity;
import com.sysatra.lithiumplayer.equalizer.SpectrumListener;
import com.sysatra.lithiumplayer.services.LithiumMusicService;
import com.sysatra.lithiumplayer.views.PlayerInterface;
import com.render.tiles.SpriteRenderer;

import java.util.Timer;
import java.util.TimerTask;

/**
 * OpenGL surface that draws the animated player background and the audio visuals.
 */
public class GLBackgroundView extends GLSurfaceView implements SpectrumListener {
	/**
	 * Largest boost from onLowLevel: lowLevel 0.4 gives 6 and anything from 1 up gives 15;
	 * ColoredQuad divides brightness by it to get opacity.
	 */
	public static int visualScale = 15;
	private EqualizerRenderer renderer;
	private Timer refreshTimer;
	private int lastScreenTop;
	private int lastScreenLeft;
	private int currentColor;
	/**
	 * Pager positions are divided by pageCount-1: with 3 pages, page 1 maps to 0.5, where the
	 * visuals draw.
	 */
	public int pageCount = 3;

	public GLBackgroundView(Context context) {
		super(context);
		init(context);
	}
	
	public GLBackgroundView(Context context, AttributeSet attribs) {
		super(context, attribs);
		init(context);
	}
	
	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);
		// Requests a frame so a surface in when-dirty mode redraws after measuring.
		requestRender();
	}

	private void init(Context context) {
		// Layout editor previews skip all GL setup.
		if (isInEditMode())
			return;

		lastScreenTop = PlayerInterface.screenTop;

		// The measured size is 0 before the first measure pass; the real geometry comes later from
		// onSizeChanged.
		renderer = new EqualizerRenderer(this.getMeasuredWidth(), this.getMeasuredHeight());

		// The three drawables are loaded as the textures that the renderer later draws by id.
		setRenderer(new SpriteRenderer(
			context, new int[] {
				R.drawable.seek_arrow_left, R.drawable.seek_arrow_right, R.drawable.blob
			},
			renderer
		));

		refreshTimer = new Timer();
		setRenderMode(computeRenderMode());

		currentColor = AppSettings.getInstance().getThemeColor();
    }

	public void setPagerPosition(float newPosition) {
		renderer.setPosition(newPosition / (pageCount - 1));
		requestRender();
	}
	
	@Override
	public void onMidLevel(float midLevel) {
	}
	@Override
	public void onLowLevel(float lowLevel) {
		renderer.setPendingRefresh((int) (visualScale * Math.min(1.0f, lowLevel)));
	}
	@Override
	public void onHighLevel(float highLevel) {
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// onResume and onPause start and stop GL rendering to match the attach state.
		onResume();
		// Ticks every 200 ms, starting immediately, on the timer's own thread. A timer cancelled
		// at detach takes no more tasks, so a later attach starts a new one.
		if (refreshTimer == null)
			refreshTimer = new Timer();
		refreshTimer.scheduleAtFixedRate(new RefreshTask(), 0, 200);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		onPause();
		if (refreshTimer != null)
			refreshTimer.cancel();
		refreshTimer = null;
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldw, int oldh) {
		super.onSizeChanged(width, height, oldw, oldh);
		renderer.configure(getContext(), width, height, 0);
		requestRender();
	}

	private class RefreshTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the timer thread; checking every tick means continuous rendering stops
			// within about 200 ms after the visuals go quiet.
			setRenderMode(computeRenderMode());
			
			if (currentColor != AppSettings.getInstance().getThemeColor()) {
				currentColor = AppSettings.getInstance().getThemeColor();
				// Reapplying the pager offset starts a SmoothTask that rebuilds the gradient in
				// the new theme colour.
				setPagerPosition(PagerActivity.pagerOffset);
				requestRender();
			}
			if (lastScreenTop != PlayerInterface.screenTop || lastScreenLeft != PlayerInterface.screenLeft) {
				lastScreenTop = PlayerInterface.screenTop;
				lastScreenLeft = PlayerInterface.screenLeft;

				renderer.configure(getContext(), getMeasuredWidth(), getMeasuredHeight(), 0);
			}
		}
	}
	
	/**
	 * Continuous while playing with blobs or bars on, during a long press, while the spectrum
	 * level is positive or while the renderer flags animation; otherwise frames come only from
	 * requestRender.
	 */
	private int computeRenderMode() {
		return ((LithiumMusicService.isPlaying() && (AppSettings.getInstance().effectIntensity > 0 || AppSettings.getInstance().drawFft)) 
				|| PlayerInterface.isLongPressed() 
				|| renderer.getLevel() > 0 
				|| renderer.isAnimating()) 
				? GLSurfaceView.RENDERMODE_CONTINUOUSLY 
				: GLSurfaceView.RENDERMODE_WHEN_DIRTY;
	}

}
