/*
 * Draws a circular playback ring for the current track on a TextureView and turns touches on it
 * into seek, swipe, hold and play-toggle callbacks for registered listeners. onTouchEvent and the
 * CountDownTimer subclasses write shared state (dragAngle, dragOffset, arcBounds, the static
 * dragging, zooming and longPressed flags), and RenderThread reads it every frame through
 * drawPlayer, so both threads touch the same fields without locks. Touch angles become track
 * positions through updateAngleFromTouch and toTrackPosition. While longPressed holds, the render
 * loop also calls notifySeekStep on a frame countdown. Playback state always comes from
 * LithiumMusicService's static getters, and reset must end every gesture to restore the resting
 * state.
 */
package com.sysatra.lithiumplayer.views;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.sysatra.lithiumplayer.AppSettings;
import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.services.LithiumMusicService;
import com.sysatra.lithiumplayer.util.DisplayUtils;
import com.sysatra.lithiumplayer.util.FormatUtils;
import com.sysatra.lithiumplayer.util.RectFUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Timeline arc view
 *  - Displays playback progress using an arc
 *  - Emits seek/touch/swipe events to its listeners
 *  - Manages interface states for control modes
 *      - Seek mode (dragging track)
 *      - Swipe mode (dragging the center icon sideways)
 *      - Long press mode
 */
public class PlayerInterface extends TextureView {
    /**
     * Every constructor ends in init, so paints, bounds and handlers exist however the view is
     * inflated.
     */
    public PlayerInterface(Context context) {
        super(context);
        init();
    }

    public PlayerInterface(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PlayerInterface(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    // Suspends and resumes rendering
    private boolean suspended;

    /**
     * Only raises the flag: the render loop keeps running but waits 500 ms per pass and skips
     * drawing, and PulseTask stops advancing its phases.
     */
    public void pause() {
        suspended = true;
    }

    /**
     * Bounds are recomputed before the flag clears, so the first frame after resuming already uses
     * the current size.
     */
    public void resume() {
        updateLayout();
        suspended = false;
    }

    /**
     * Starts false and is written on the UI thread by onVisibilityChanged; the render thread draws
     * only while it is true.
     */
    private boolean visible;

    @Override
    public void onVisibilityChanged(final View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        switch (visibility) {
            case View.VISIBLE:
                visible = true;
                break;

            case View.GONE:
            case View.INVISIBLE:
                visible = false;
                break;

        }
    }

    // Listeners react to incoming events
    public interface Listener {
        /**
         * Receives a position in the units of LithiumMusicService.getTrackDuration, from
         * toTrackPosition (clamped to 0..duration-1) or from notifySeekStep (clamped to
         * 0..duration).
         */
        public void onSeekTo(int position);

        /**
         * Sent on release after the icon was swiped right (dragOffset zero or positive) by at
         * least a sixth of the view width, unless a hold began.
         */
        public void onSwipeForward();

        /**
         * Same threshold as onSwipeForward, for a negative dragOffset.
         */
        public void onSwipeBack();

        /**
         * Sent on release of a local-track tap on the inner icon that neither swiped nor reached
         * longPressed.
         */
        public void onTogglePlay();

        /**
         * Sent instead of onTogglePlay when the tapped track is remote, and each call also
         * restarts the flip animation.
         */
        public void onHoldStart();

        /**
         * Sent on every move event while the icon is being swiped, not only on the first one.
         */
        public void onDragStart();

        /**
         * Sent by each reset; the call inside init reaches no one because no listener can be
         * registered yet.
         */
        public void onReset();
    }

    /**
     * setPlayerInterfaceListener keeps it free of nulls and duplicates; it is iterated on the UI
     * thread and, through notifySeekStep, on the render thread.
     */
    private ArrayList<Listener> listeners;

    /**
     * Arc properties
     */
    private Paint arcPaint;
    /**
     * Large time readout shown while longPressed holds, sized by updateLayout to three quarters of
     * the view height.
     */
    private Paint timePaint;
    /**
     * Small time labels; reset and updateLayout set it to a tenth of the height, and
     * PressScaleTimer enlarges it 1.5 times.
     */
    private Paint textPaint;
    /**
     * The ring as drawn right now; animations rescale it, and touch angles are measured around its
     * center.
     */
    private RectF arcBounds;
    /**
     * Resting ring rectangle from updateLayout, which animations and reset copy back into
     * arcBounds.
     */
    private RectF baseBounds;
    /**
     * Ring rectangle passed through RectFUtils.shrinkRect with 0.9; a touch-down inside it counts
     * as pressing the icon rather than the ring.
     */
    private RectF innerBounds;
    /**
     * Where the play or pause bitmap is drawn, shifted sideways by dragOffset during a swipe.
     */
    private RectF iconBounds;
    /**
     * Unshifted icon rectangle that iconBounds is rebuilt from, so swipe offsets never accumulate.
     */
    private RectF iconBaseBounds;
    /**
     * Holds arcBounds when the expanding press animation finishes, as the starting size for the
     * shrinking one.
     */
    private RectF pressedBounds;
    /**
     * Hit area for touch-down, narrowed in onTouchEvent to a square as wide as the view's visible
     * height.
     */
    private Rect touchRect;
    /**
     * Set in onSizeChanged; the ring is a square of the view height centered horizontally, so the
     * width is expected to be at least the height.
     */
    int viewWidth;
    int viewHeight;
    /**
     * Ring angle in degrees that drawing and seeking share; each frame copies playback progress
     * into it unless dragging or zooming.
     */
    private int dragAngle = 90;
    /**
     * The dragAngle captured when a drag starts; the fine-seek mode measures touch angles and
     * track offsets relative to it.
     */
    private int startAngle = 0;
    /**
     * Angle from the previous move event, compared by isHeldStill; reset puts it back to
     * Integer.MIN_VALUE between gestures.
     */
    private int lastAngle = Integer.MIN_VALUE;
    private int frameDelay = 35;
    private float insetRatio = 0.85f;
    /**
     * Raw screen coordinates of the latest touch, kept so DragStartTimer can apply the finger
     * position outside onTouchEvent.
     */
    private float touchRawX;
    private float touchRawY;

    /**
     * View's left screen edge at touch-down, subtracted in the swipe math so dragOffset is
     * measured from the view's own origin.
     */
    private int startOffsetX;

    private byte[] buffer;

    /**
     * Degrees left blank between ring segments, half before and half after each one.
     */
    private int segmentGap = 8;

    /**
     * States
     */
    private static boolean zooming = false;

    /**
     * Returns true if an interface mode is active
     *
     * @return True if the timeline's arc is magnified or dragged or other action is detected
     */
    public static boolean isActive() {
        // Static fields, so a gesture in any instance makes this true for all.
        return longPressed || dragging || zooming;
    }

    /**
     * Returns true when long press action is detected
     *
     * @return Long press mode is active
     */
    public static boolean isLongPressed() {
        return longPressed;
    }

    // Rendering thread
    RenderThread renderThread;

    /**
     * Refreshed on every updateLayout from getGlobalVisibleRect, as public static values.
     */
    public static int screenTop;
    public static int screenBottom;
    public static int screenLeft;
    public static int screenRight;

    // Animation resources
    Timer animTimer;

    // Initialization
    private void init() {
        // Created before reset runs at the end of init, which clears messages on this handler.
        longPressHandler = new LongPressHandler();

        // Skipped when isInEditMode, so the layout preview can build the view; the two managers
        // stay null there.
        if (!isInEditMode()) {
            powerManager = (PowerManager) MainApp.getInstance().getSystemService(Context.POWER_SERVICE);
            keyguardManager = (KeyguardManager) MainApp.getInstance().getSystemService(Context.KEYGUARD_SERVICE);
        }

        buffer = new byte[16];
        dragAngle = -1;
        // Frame wait scales with core count: 1 core gives 120, capped to 35 ms; 4 cores give 30
        // ms; 8 cores give 15 ms.
        frameDelay = Math.min(35, (int) (120f / Runtime.getRuntime().availableProcessors()));

        // Initialize interface components
        listeners = new ArrayList<Listener>();

        // One paint serves the ring, segments and icon bitmaps; each drawing step sets its own
        // color, width, cap or filter, so whatever a step leaves set carries into later draws.
        arcPaint = new Paint();
        arcPaint.setColor(Color.WHITE);
        arcPaint.setStrokeWidth((int) getResources().getDimension(R.dimen.player_control_seekbar_thickness));
        arcPaint.setStyle(Paint.Style.STROKE);

        timePaint = new Paint();
        timePaint.setTypeface(FormatUtils.getTypeface(FormatUtils.FontFace.ROBOTO_CONDENSED_LIGHT));

        textPaint = new Paint();
        textPaint.setTypeface(FormatUtils.getTypeface(FormatUtils.FontFace.ROBOTO_CONDENSED_BOLD));


        arcBounds = new RectF();
        baseBounds = new RectF();
        pressedBounds = new RectF();
        viewRect = new Rect();
        innerBounds = new RectF();
        iconBaseBounds = new RectF();
        iconBounds = new RectF();
        touchRect = new Rect();
        // The same options object is reused for all three decodes.
        BitmapFactory.Options bmBounds = new BitmapFactory.Options();

        // Initialize icons
        playBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_media_play, bmBounds);
        pauseBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icon_paused, bmBounds);
        faderBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icon_fader, bmBounds);

        if (!isInEditMode()) {
            accentColor = AppSettings.getInstance().getActiveColor();
            // Multiplies icon pixels by the accent color; drawPlayer rebuilds it whenever the
            // active color changes.
            tintFilter = new PorterDuffColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
        }

        // Transparent and non-opaque so whatever lies behind shows through the pixels drawPlayer
        // clears each frame.
        setBackgroundColor(Color.TRANSPARENT);
        setOpaque(false);
        setSurfaceTextureListener(new PlayerSurfaceListener(this));

        // Runs last because it uses textPaint, arcBounds, iconBounds, both handlers and the
        // listener list, which all exist only by this point.
        reset();

        getViewTreeObserver().addOnPreDrawListener(new PlayerPreDrawListener(this));
    }

    @Override
    public void onSizeChanged(int width, int height, int previousWidth, int previousHeight) {
        // Size is stored before updateLayout runs, since updateLayout reads both fields.
        viewWidth = width;
        viewHeight = height;
        super.onSizeChanged(width, height, previousWidth, previousHeight);
        updateLayout();
    }

    /**
     * Resets arc state and touch event tracking
     */
    private void reset() {
        dragOffset = 0;
        // Drops any scale left by the press, drag or flip animations.
        arcBounds.set(baseBounds);
        dragRatio = 0;
        pressedOnIcon = false;
        lastAngle = Integer.MIN_VALUE;
        longPressed = false;
        dragging = false;
        zooming = false;
        seeking = false;
        touchInside = false;
        // Undoes the 1.5 times enlargement that PressScaleTimer applies on each press.
        textPaint.setTextSize(viewHeight / 10);
        iconBounds.set(iconBaseBounds);
        // Discards a pending 250 ms swipe-hold message so it cannot set longPressed after the
        // gesture has ended.
        longPressHandler.removeMessages(0);
        // A hold trigger still pending would start a drag with no finger on the ring.
        longPressTrigger.removeMessages(0);

        for (Listener l : listeners) l.onReset();
    }

    /**
     * Updates layout values
     */
    public void updateLayout() {
        // Ring geometry: a square of the view height, centered horizontally, inset by the stroke
        // and then by paddingX on every side.
        int strokeThickness = (int) getResources().getDimension(R.dimen.player_control_seekbar_thickness);

        int paddingX = (int) (viewHeight * (1.00f - insetRatio));

        // Worked example with view 1080 by 600 and a 10 px stroke: the float 1 - 0.85 is just
        // under 0.15, so paddingX is 89; the square becomes 250,10,830,590 and then
        // 339,99,741,501, a 402 px ring.
        arcBounds.set(
                strokeThickness + (viewWidth - viewHeight) / 2,
                strokeThickness,
                viewHeight + (viewWidth - viewHeight) / 2 - strokeThickness,
                viewHeight - strokeThickness
        );
        arcBounds.left += paddingX;
        arcBounds.top += paddingX;
        arcBounds.right -= paddingX;
        arcBounds.bottom -= paddingX;
        baseBounds.set(arcBounds);
        innerBounds.set(arcBounds);
        // The icon rectangle is derived from the ring in two steps, through the inner bounds at
        // 0.9 and then 0.80.
        RectFUtils.shrinkRect(innerBounds, 0.9f);
        iconBounds.set(innerBounds);
        RectFUtils.shrinkRect(iconBounds, 0.80f);
        iconBaseBounds.set(iconBounds);

        // Integer arithmetic, so a 600 px height gives a 450 px readout.
        timePaint.setTextSize(viewHeight * 3 / 4);
        textPaint.setTextSize(viewHeight / 10);

        Rect rect = new Rect();

        getGlobalVisibleRect(rect);
        screenTop = rect.top;
        screenBottom = rect.bottom;
        screenLeft = rect.left;
        screenRight = rect.right;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        updateLayout();
    }

    /**
     * Null and already-added listeners are ignored, so each callback reaches every listener once.
     */
    public void setPlayerInterfaceListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * segmentAngle is computed once at field setup, giving 45 degrees for 8 segments; changing
     * segmentCount later leaves it unchanged.
     */
    private int segmentCount = 8;
    private int segmentAngle = 360 / segmentCount;
    /**
     * Index of the segment currently highlighted while playing, taken each frame from sweepPhase,
     * e.g. 0.3 gives 108 / 45 = 2.
     */
    private int activeSegment;
    private int segmentIndex;

    public int toTrackPosition(int angle) {
        int trackPosition;

        if (dragging) {
            // Fine-seek mode: the track position at the drag's start angle, e.g. startAngle 90 of
            // 200000 gives 50000 - 1 = 49999.
            int offsetPosition = (int) (startAngle / 360f * LithiumMusicService.getTrackDuration()) - 1;

            // A full relative turn covers 5 percent of the track: with the numbers above, an angle
            // of 36 adds 36/360 of 10000, giving 50999, and a negative angle moves back; the
            // result stays within 0..duration-1.
            trackPosition = (int) Math.min(LithiumMusicService.getTrackDuration() - 1, Math.max(0, offsetPosition + angle / 360f * (LithiumMusicService.getTrackDuration() * 0.05f)));

        } else {
            // Maps the angle directly, e.g. 90 degrees of 200000 ms gives 49999. The result is
            // clamped to 0..duration-1 too: an angle of 0 gives 0, and one past 360 the last ms.
            trackPosition = (int) Math.min(LithiumMusicService.getTrackDuration() - 1, Math.max(0, (angle / 360f) * LithiumMusicService.getTrackDuration() - 1));
        }

        return trackPosition;
    }

    /**
     * Resources used to animate the time slider
     */
    private Bitmap playBitmap;
    private Bitmap pauseBitmap;
    private Bitmap faderBitmap;
    private PorterDuffColorFilter tintFilter;

    /**
     * While true, drawPlayer draws the fader bitmap branch instead of the ring, even for local
     * tracks.
     */
    private boolean scaleAnimating;
    /**
     * Vertical canvas scale around the middle row; 1 at rest, and the flip animation runs it down
     * to 0 and back.
     */
    private float verticalScale = 1.00f;
    private float pulseLevelA;
    private float pulseLevelB;
    private float pulseLevelC;
    /**
     * Alpha of the play icon and fader bitmap, bounced between 0 and 1 by PulseTask.
     */
    private float fadeAlpha;
    /**
     * Wraps 0..1; drives the loading spinner's start angle and the highlighted segment.
     */
    private float sweepPhase;
    /**
     * Recomputed each frame from the swipe distance; below 0.6 the ring is not drawn.
     */
    private float fadeFactor;

    /**
     * One step per run: fadeAlpha and pulseLevelA bounce between 0 and 1, the others climb and
     * wrap to 0. fadeAlpha takes about 10 runs to cross from 0 to 1, sweepPhase about 20 to wrap.
     */
    class PulseTask extends TimerTask {
        private boolean pulseUp = true;
        private boolean fadeUp = true;

        @Override
        public void run() {
            if (!suspended) {
                if (pulseUp) pulseLevelA += 0.05f;
                else pulseLevelA -= 0.05f;

                if (fadeUp) fadeAlpha += 0.10f;
                else fadeAlpha -= 0.10f;

                if (fadeAlpha <= 0.00f) {
                    fadeAlpha = 0.00f;
                    fadeUp = true;

                } else if (fadeAlpha >= 1.00f) {
                    fadeAlpha = 1.00f;
                    fadeUp = false;
                }

                if (pulseLevelA <= 0.00f) {
                    pulseLevelA = 0.00f;
                    pulseUp = true;
                }

                if (pulseLevelA >= 1.00f) {
                    pulseLevelA = 1.00f;
                    pulseUp = false;
                }

                sweepPhase += 0.05f;
                pulseLevelB += 0.10f;
                pulseLevelC += 0.20f;

                if (sweepPhase > 1.0f) sweepPhase = 0.00f;
                if (pulseLevelB > 1.0f) pulseLevelB = 0.00f;
                if (pulseLevelC > 1.0f) pulseLevelC = 0.00f;
            }
        }
    }

    /**
     * Render thread
     */
    public class RenderThread extends Thread {
        /**
         * Frames left before the next hold seek step; it starts at 0, so the first frame with
         * longPressed set fires at once.
         */
        private int countdown;
        Canvas canvas;
        /**
         * Tested once per pass, so clearing it stops the loop only after the current wait and
         * frame.
         */
        boolean running;
        Context context;
        PlayerInterface owner;

        public RenderThread(Context context, PlayerInterface owner) {
            this.context = context;
            running = false;
            this.owner = owner;
        }

        void setRunning(boolean running) {
            this.running = running;
        }

        @SuppressLint({"WrongCall", "NewApi"})
        @Override
        public void run() {
            super.run();

            while (running) {
                synchronized (this) {
                    try {
                        // Waiting on this thread object works as a timed sleep; an interrupt is
                        // swallowed, so only clearing running ends the loop.
                        this.wait(suspended ? 500 : frameDelay);

                    } catch (InterruptedException ignored) {
                    }
                }

                boolean screenOn = true;
                // API 20 and later ask isInteractive; older releases use isScreenOn in the
                // condition below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) screenOn = powerManager.isInteractive();

                // A frame is drawn only while resumed, visible, with the screen on, and outside
                // the lock screen unless the overrideLock setting allows it.
                if (!suspended && visible && (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH ? powerManager.isScreenOn() : screenOn) && (!keyguardManager.inKeyguardRestrictedInputMode() || AppSettings.getInstance().overrideLock)) {
                    // Follows playback, e.g. 50000 of 200000 gives 90. With duration 0 the float
                    // division yields Infinity or NaN, which the int cast turns into
                    // Integer.MAX_VALUE or 0.
                    if (!dragging && !zooming) dragAngle = (int) (360 * (LithiumMusicService.getPlaybackPosition() / (float) LithiumMusicService.getTrackDuration()));
                    // lockCanvas can return null when no surface is available; that frame is
                    // skipped, but the hold countdown below still runs.
                    canvas = owner.lockCanvas();
                    if (canvas != null) {
                        owner.drawPlayer(canvas);
                        owner.unlockCanvasAndPost(canvas);

                    }

                    if (PlayerInterface.longPressed) {
                        countdown -= 1;
                        if (countdown <= 0) {
                            notifySeekStep();
                            // Repeat interval in frames, so a wider swipe repeats faster. With
                            // viewWidth 1080: offset 0 gives 10, offset 200 gives 1080/201 + 2 =
                            // 7, and offset 540 gives 3. The abs makes offset -300 give 5 and
                            // keeps offset -1 from dividing by zero.
                            countdown = Math.min(Math.abs((viewWidth / (Math.abs(dragOffset) + 1))) + 2, 10);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws one frame on the render thread: it clears the surface, then draws either the local
     * ring with segments, labels and icon, or, for remote, preparing or flipping states, a spinner
     * or pulsing fader image.
     */
    @SuppressLint("WrongCall")
    public void drawPlayer(Canvas canvas) {
        // Draw scale (for animation)
        if (verticalScale > 0.00f)
            canvas.scale(1.0f, verticalScale, 0, viewHeight >> 1);

        // The view is non-opaque, so every frame starts from transparent pixels; without this
        // clear, frames would pile up on each other.
        canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);

        // Handle remote or local track
        if (!LithiumMusicService.isRemoteTrack() && !LithiumMusicService.isPreparing() && !scaleAnimating) {
            fadeFactor = 1.0f;
            if (dragOffset != 0) {
                arcBounds.set(baseBounds);
                // Swiping shrinks and fades the ring: with a 400 px ring and dragOffset 200,
                // 200/400/4 = 0.125, so the factor is 0.875 squared, about 0.766, alpha about 97
                // and the ring scaled by 0.766.
                fadeFactor = 1.0f - Math.min(Math.abs(dragOffset) / baseBounds.width() / 4, 1);
                fadeFactor *= fadeFactor;
                arcPaint.setAlpha((int) (255 * (fadeFactor / 2)));
                RectFUtils.shrinkRect(arcBounds, fadeFactor);
            }

            // Squared factor above 0.6 needs the offset under about 0.9 of the ring width, about
            // 361 px for 400; past that the ring is hidden and only the icon stays.
            if (fadeFactor > 0.6f) {
                activeSegment = (int) (sweepPhase * 360) / segmentAngle;

                // draw active state
                if (dragging) {
                    // segment background
                    arcPaint.setStrokeCap(Paint.Cap.ROUND);
                    arcPaint.setColor(DisplayUtils.tintColor(AppSettings.getInstance().getActiveColor(), 0.65f));
                    arcPaint.setStrokeWidth((int) (0.40f * getResources().getDimension(R.dimen.player_control_seekbar_thickness)));
                    arcPaint.setPathEffect(new DashPathEffect(new float[] {arcPaint.getStrokeWidth() / 4 , arcPaint.getStrokeWidth() * 2}, 0));
                    // Canvas.drawArc angles start at three o'clock and grow clockwise, so these
                    // offsets place the dashed track relative to the drag's start angle.
                    canvas.drawArc(arcBounds, startAngle + 95, 345, false, arcPaint);

                    // segment line
                    arcPaint.setColor(AppSettings.getInstance().getActiveColor());
                    arcPaint.setStrokeWidth((int) (0.7f * getResources().getDimension(R.dimen.player_control_seekbar_thickness)));
                    arcPaint.setPathEffect(null);
                    // dragAngle is clamped to -170..175, so the line never closes the circle; the
                    // sweep is negated, so drawArc draws positive angles counterclockwise.
                    canvas.drawArc(arcBounds, startAngle - 90, -(Math.max(-170, Math.min(175, dragAngle))), false, arcPaint);

                } else {
                    // Zero or negative duration: a dim full ring, with no playhead or segments.
                    if (hasNoDuration()) {
                        // No duration
                        arcPaint.setColor(DisplayUtils.tintColor(AppSettings.getInstance().getActiveColor(), 0.35f));
                        arcPaint.setStrokeWidth((int) (0.55f * getResources().getDimension(R.dimen.player_control_seekbar_thickness)));
                        canvas.drawArc(arcBounds, 0, 360, false, arcPaint);

                    } else {
                        // Known duration
                        // draw playhead position
                        arcPaint.setColor(AppSettings.getInstance().getActiveColor());
                        arcPaint.setStrokeWidth((int) (1.75f * getResources().getDimension(R.dimen.player_control_seekbar_thickness)));
                        arcPaint.setStrokeCap(Paint.Cap.BUTT);
                        // A 4 degree tick from -92 to -88, centered on the top of the ring where
                        // positions start.
                        canvas.drawArc(arcBounds, -92, 4, false, arcPaint);

                        // draw segments
                        for (segmentIndex = 0; segmentIndex < segmentCount; segmentIndex++) {
                            if (LithiumMusicService.isPlaying() && segmentIndex == activeSegment) {
                                // highlight segment
                                if (segmentIndex * segmentAngle + (segmentGap >> 1) > dragAngle) {
                                    arcPaint.setColor(AppSettings.getInstance().getActiveColor());
                                    arcPaint.setStrokeWidth((int) (0.75f * getResources().getDimension(R.dimen.player_control_seekbar_thickness)));

                                } else {
                                    arcPaint.setColor(Color.WHITE);
                                    arcPaint.setStrokeWidth((int) (1.25f * getResources().getDimension(R.dimen.player_control_seekbar_thickness)));
                                }

                                // draw highlight
                                canvas.drawArc(arcBounds, (segmentIndex * segmentAngle) - 90 + (segmentGap >> 1), segmentAngle - segmentGap, false, arcPaint);

                            } else if (segmentIndex * segmentAngle + segmentGap >= dragAngle) {
                                // draw remaining segments
                                arcPaint.setColor(DisplayUtils.tintColor(AppSettings.getInstance().getActiveColor(), 0.35f));
                                arcPaint.setStrokeWidth((int) (0.75f * getResources().getDimension(R.dimen.player_control_seekbar_thickness)));
                                canvas.drawArc(arcBounds, (segmentIndex * segmentAngle) - 90 + (segmentGap >> 1), segmentAngle - segmentGap, false, arcPaint);

                            } else if (isBetween(dragAngle, segmentIndex * segmentAngle + segmentGap, (segmentIndex + 1) * segmentAngle)) {
                                arcPaint.setColor(DisplayUtils.tintColor(AppSettings.getInstance().getActiveColor(), 0.35f));
                                arcPaint.setStrokeWidth((int) (0.75f * getResources().getDimension(R.dimen.player_control_seekbar_thickness)));
                                canvas.drawArc(arcBounds, (segmentIndex * segmentAngle) - 90 + (segmentGap >> 1), segmentAngle - segmentGap, false, arcPaint);

                                arcPaint.setColor(AppSettings.getInstance().getActiveColor());
                                arcPaint.setStrokeWidth(getResources().getDimension(R.dimen.player_control_seekbar_thickness));
                                canvas.drawArc(arcBounds, (segmentIndex * segmentAngle) - 90 + (segmentGap >> 1), (dragAngle) - (segmentIndex * segmentAngle) - segmentGap, false, arcPaint);
                            } else if (segmentIndex * segmentAngle + segmentGap < dragAngle) {
                                // fill in any missed segments
                                arcPaint.setColor(AppSettings.getInstance().getActiveColor());
                                arcPaint.setStrokeWidth(getResources().getDimension(R.dimen.player_control_seekbar_thickness));
                                canvas.drawArc(arcBounds, (segmentIndex * segmentAngle) - 90 + (segmentGap >> 1), segmentAngle - segmentGap, false, arcPaint);
                            }
                        } // end for
                    }
                }

                // draw drag markers
                if (zooming || dragging) {
                    // Dragging shows the live playback position; zooming shows the time at the
                    // touched angle. The y offset drops the baseline by half the text size.
                    canvas.drawText(
                            dragging ? FormatUtils.formatDurationMillis(LithiumMusicService.getPlaybackPosition()) :
                                    FormatUtils.formatDurationShort((long) (LithiumMusicService.getTrackDuration() * (dragAngle / 360f))),
                            viewWidth * 0.5f, viewHeight * 0.5f + (textPaint.getTextSize() / 2), textPaint);
                }
            }

            if (!zooming && !dragging) {
                if (!seeking) {
                    // Side labels appear only at full vertical scale, so they are hidden
                    // throughout the flip animation.
                    if (verticalScale == 1.00f) {
                        textPaint.setColor(AppSettings.getInstance().getActiveColor());
                        textPaint.setTextAlign(Paint.Align.CENTER);
                        // show current playhead position and remaining duration
                        canvas.drawText(
                                FormatUtils.formatDurationShort(LithiumMusicService.getPlaybackPosition()),
                                viewWidth * 0.25f, viewHeight * 0.90f, textPaint
                        );

                        // Remaining time shown at three quarters of the width, or a placeholder
                        // when the duration is unknown.
                        if (hasNoDuration()) canvas.drawText("--:--", viewWidth * 0.75f, viewHeight * 0.90f, textPaint);
                        else canvas.drawText("-" + FormatUtils.formatDurationShort(LithiumMusicService.getTrackDuration() - LithiumMusicService.getPlaybackPosition()), viewWidth * 0.75f, viewHeight * 0.90f, textPaint);
                    }
                }

                // Publishes the swipe as a fraction of view width, e.g. 270 of 1080 gives 0.25.
                if (dragOffset != 0) dragRatio = dragOffset / (float) viewWidth;
                if (longPressed) {
                    timePaint.setColor(AppSettings.getInstance().getActiveColor());
                    // The readout sits on the side opposite the swipe: left-aligned at 5 percent
                    // for a right swipe, right-aligned at 95 percent otherwise.
                    if (dragOffset > 0) {
                        timePaint.setTextAlign(Paint.Align.LEFT);
                        canvas
                                .drawText(
                                        FormatUtils.formatDurationShort(LithiumMusicService.getPlaybackPosition()),
                                        viewWidth * 0.05f,
                                        viewHeight * 3 / 4,
                                        timePaint
                                );

                    } else {
                        timePaint.setTextAlign(Paint.Align.RIGHT);
                        canvas
                                .drawText(
                                        FormatUtils.formatDurationShort(LithiumMusicService.getPlaybackPosition()),
                                        viewWidth * 0.95f,
                                        viewHeight * 3 / 4,
                                        timePaint
                                );
                    }
                }

                if (!seeking) {
                    // Rebuilds the tint only when the active color has changed since the last
                    // build.
                    if (accentColor != AppSettings.getInstance().getActiveColor()) {
                        accentColor = AppSettings.getInstance().getActiveColor();
                        tintFilter = new PorterDuffColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
                    }

                    arcPaint.setColorFilter(tintFilter);
                    if (LithiumMusicService.isPlaying()) {
                        canvas.drawBitmap(pauseBitmap, null, iconBounds, arcPaint);

                    } else {
                        // The play icon blinks with fadeAlpha; alpha is restored to 255 so later
                        // draws with this paint are not faded.
                        arcPaint.setAlpha((int) (fadeAlpha * 255));
                        canvas.drawBitmap(playBitmap, null, iconBounds, arcPaint);
                        arcPaint.setAlpha(255);
                    }
                }
            }

            // Clears the tint so the next frame's arcs are not color-filtered.
            arcPaint.setColorFilter(null);

        } else {
            // Loading remote track data
            if (LithiumMusicService.isPreparing()) {
                arcPaint.setStrokeCap(Paint.Cap.ROUND);
                arcPaint.setColor(AppSettings.getInstance().getActiveColor());
                arcPaint.setStrokeWidth((int) (0.55f * getResources().getDimension(R.dimen.player_control_seekbar_thickness)));
                // Loading spinner: a 340 degree arc whose start turns with sweepPhase.
                canvas.drawArc(arcBounds, 360 * sweepPhase, 340, false, arcPaint);
                arcPaint.setStrokeCap(Paint.Cap.BUTT);
            } else {
                if (accentColor != AppSettings.getInstance().getActiveColor()) {
                    accentColor = AppSettings.getInstance().getActiveColor();
                    tintFilter = new PorterDuffColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
                }

                // Fader image pulses with fadeAlpha inside the current ring bounds, tinted like
                // the icons.
                arcPaint.setAlpha((int) (fadeAlpha * 255));
                arcPaint.setColorFilter(tintFilter);
                canvas.drawBitmap(faderBitmap, null, arcBounds, arcPaint);
                arcPaint.setColorFilter(null);
                arcPaint.setAlpha(255);
            }
        }
    }

    /**
     * Strict on both ends: isBetween(98, 98, 135) is false.
     */
    private boolean isBetween(int check, int start, int end) {
        return check > start && check < end;
    }


    /**
     * Swipe detection
     */
    private boolean seeking;

    /**
     * Long press detection
     */
    private static boolean longPressed;

    /**
     * Long press timer
     */
    private LongPressHandler longPressHandler;

    /**
     * Marks a long press when its delayed message arrives
     */
    private static class LongPressHandler extends Handler {
        /**
         * Message 0 sets the flag; removing further 0 messages drops the duplicates each move
         * event queued.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    longPressed = true;
                    removeMessages(0);
                    break;
            }
        }
    }

    /**
     * Expands or shrinks the progress timeline while it is pressed.
     * Only used during animations
     */
    private class PressScaleTimer extends CountDownTimer {
        private boolean expanding;
        Interpolator interpolator;
        float progress;
        float step;

        public PressScaleTimer(long millisInFuture, long countDownInterval, boolean expand) {
            super(millisInFuture, countDownInterval);
            this.expanding = expand;
            interpolator = expanding ? new OvershootInterpolator(8f) : new OvershootInterpolator(8f);
            // Integer division 150 / 10 = 15 ticks, so the step is 1/15 and progress climbs toward
            // 1 over the run.
            this.step = 1.0f / (millisInFuture / countDownInterval);
            this.progress = expanding ? 0 : 1f;
            zooming = true;
            textPaint.setTextSize(textPaint.getTextSize() * 1.5f);
            start();
        }

        @Override
        public void onFinish() {
            // Clears the owner's pressTimer field; an expanded ring's final rectangle is kept as
            // the base for shrinking.
            pressTimer = null;
            if (expanding) pressedBounds.set(arcBounds);
            else arcBounds.set(baseBounds);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            progress += step;

            if (expanding) {
                arcBounds.set(baseBounds);
                // Factor is 1 plus 0.15 times the overshooting interpolation, so the ring passes
                // its target size before settling.
                RectFUtils.shrinkRect(arcBounds, 1.0f + (interpolator.getInterpolation(progress) * 0.15f));

            } else {
                arcBounds.set(pressedBounds);
                RectFUtils.shrinkRect(arcBounds, 1.0f - (interpolator.getInterpolation(progress) * 0.05f));
            }
        }
    }

    /**
     * Sweep-in progress timer
     */
    class DragStartTimer extends CountDownTimer {
        private boolean cancelled;
        Interpolator interpolator;

        public DragStartTimer() {
            super(200, 10);
            cancelled = false;

            interpolator = new OvershootInterpolator(4f);

            if (AppSettings.getInstance().forceFeedback)
                ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(10L);

            // dragging is set first so updateAngleFromTouch takes the relative branch, and
            // startAngle is captured before it because that branch rotates around it.
            PlayerInterface.dragging = true;
            startAngle = dragAngle;
            textPaint.setTextSize(viewHeight / 10);
            // Not forced, and dragging is already set, so listeners hear a seek here only if the
            // angle moved 2 degrees or more from lastAngle.
            updateAngleFromTouch(touchRawX - viewRect.left, touchRawY - viewRect.top, false);
            start();
        }

        public void cancelDrag() {
            super.cancel();
            // The flag makes onTick ignore any tick that still runs after cancel.
            cancelled = true;
        }

        @Override
        public void onFinish() {
            arcBounds.set(baseBounds);
            RectFUtils.shrinkRect(arcBounds, 1.25f);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (!cancelled) {
                if (!PlayerInterface.dragging) {
                }
                arcBounds.set(baseBounds);
                // Input runs 0 to 1 over 200 ms (100 ms left gives 0.5), scaling the ring toward
                // 1.25 with overshoot; onFinish fixes it at exactly 1.25.
                RectFUtils.shrinkRect(arcBounds, 1.0f + (interpolator.getInterpolation(1.0f - (millisUntilFinished / 200f)) * 0.25f));
            }
        }
    }

    /**
     * Applies a zoom and un-zoom effect on the player control
     */
    private class ScaleTimer extends CountDownTimer {
        private float lastScale = 1000f;
        private boolean cancelled = false;
        Interpolator interpolator = new AccelerateDecelerateInterpolator();

        public ScaleTimer() {
            super(250, 10);

            start();
        }

        /**
         * Puts the scale and animating flag back to rest at once, so a replaced animation leaves
         * no half-flipped frame.
         */
        public void cancelScale() {
            super.cancel();
            cancelled = true;
            scaleAnimating = false;
            verticalScale = 1.00f;
        }

        @Override
        public void onFinish() {
            verticalScale = 1.00f;
            scaleAnimating = false;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (!cancelled) {
                // millisUntilFinished counts down from 250 to 0, so the scale goes 1 to 0 to 1 (a
                // vertical flip), reaching 0 at 125.
                verticalScale = Math.abs(1.0f - 2.0f * interpolator.getInterpolation(millisUntilFinished / 250f));

                // On the first tick where the scale grows again, past the midpoint, scaleAnimating
                // drops so drawPlayer returns to its normal branch for the second half of the
                // flip.
                if (verticalScale > lastScale) scaleAnimating = false;
                else lastScale = verticalScale;
            }
        }
    }

    private ScaleTimer scaleTimer;
    private PressScaleTimer pressTimer;
    DragStartTimer dragTimer;

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Swipe (fast-forward)
     */
    private int accentColor;
    /**
     * Horizontal icon swipe distance in pixels, whose sign picks the direction; 0 when no swipe is
     * under way.
     */
    private int dragOffset;
    /**
     * True from DragStartTimer's constructor until reset.
     */
    static boolean dragging = false;
    public static float dragRatio = 0;
    /**
     * Whether touch-down landed inside innerBounds; decides between ring seeking and icon swipe
     * for the rest of the gesture.
     */
    private boolean pressedOnIcon;
    /**
     * Whether touch-down hit the square area; it gates up and move handling and is the event's
     * return value.
     */
    private boolean touchInside;
    /**
     * Delayed message 0 is posted after touching the ring and withdrawn when the finger moves;
     * PlayerHandler handles it.
     */
    private Handler longPressTrigger = new PlayerHandler(this);

    /**
     * Screen rectangle at touch-down; raw coordinates minus its left and top give the view-local
     * points that the bounds tests expect.
     */
    private Rect viewRect;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Gestures that start inside the square are consumed; a press during preparation resets
        // and returns false.
        boolean result;

        touchRawX = ev.getRawX();
        touchRawY = ev.getRawY();

        // ignore input while playback is preparing
        if (LithiumMusicService.isPreparing()) {
            reset();
            result = false;

        } else {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Example: a 1080 by 600 view at screen left 0 narrows the hit area to x
                    // 240..840.
                    getGlobalVisibleRect(viewRect);
                    getGlobalVisibleRect(touchRect);

                    // Limit detectable touch area
                    startOffsetX = touchRect.left;
                    int center = viewRect.centerX();
                    touchRect.left = center - (touchRect.height() >> 1);
                    touchRect.right = center + (touchRect.height() >> 1);
                    touchInside = touchRect.contains((int) ev.getRawX(), (int) ev.getRawY());

                    if (touchInside) {
                        pressedOnIcon = innerBounds.contains(ev.getRawX() - viewRect.left, ev.getRawY() - viewRect.top);

                        // Ring press on a local track with a known duration: expand the ring, seek
                        // to the touched angle at once, and arm the one-second hold trigger.
                        if (!pressedOnIcon && !hasNoDuration() && !LithiumMusicService.isRemoteTrack()) {
                            pressTimer = new PressScaleTimer(150, 10, true);
                            updateAngleFromTouch(ev.getRawX() - viewRect.left, ev.getRawY() - viewRect.top, true);
                            longPressTrigger.sendEmptyMessageDelayed(0, 1000);
                        }

                        // Keeps parent containers from taking the gesture once it starts in the
                        // square.
                        getParent().requestDisallowInterceptTouchEvent(true);

                    } else {
                        // A press outside the square cancels any running press animation and
                        // restores the ring.
                        if (pressTimer != null) {
                            pressTimer.cancel();
                            pressTimer = null;
                        }
                        arcBounds.set(baseBounds);
                        pressedOnIcon = false;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // disable swipe and exit interface gesture mode
                    if (touchInside) {
                        // Return touch event control to parent controls
                        getParent().requestDisallowInterceptTouchEvent(false);

                        // Apply the release position of an active gesture
                        if (isActive() && !LithiumMusicService.isRemoteTrack() && dragRatio == 0.0f) {
                            updateAngleFromTouch(ev.getRawX() - viewRect.left, ev.getRawY() - viewRect.top, true);
                        }

                        // Reports the release as a click for accessibility services.
                        performClick();

                        // reset interface state
                        longPressHandler.removeMessages(0);
                        if (pressTimer != null) {
                            pressTimer.cancel();
                            pressTimer = null;
                        }

                        if (dragTimer != null) {
                            dragTimer.cancelDrag();
                            dragTimer = null;
                        }

                        arcBounds.set(baseBounds);

                        // Update position and notify listeners
                        if (pressedOnIcon && !longPressed) {
                            if (!seeking) {
                                for (Listener l : listeners) {
                                    if (LithiumMusicService.isRemoteTrack()) {
                                        l.onHoldStart();
                                        startScaleAnimation();

                                    } else {
                                        l.onTogglePlay();
                                    }
                                }

                            } else {
                                // Swipe finished, check if it went far enough
                                if (Math.abs(dragOffset) >= viewWidth / 6) {
                                    for (Listener l : listeners) {
                                        if (AppSettings.getInstance().forceFeedback)
                                            ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);

                                        if (dragOffset >= 0) l.onSwipeForward();
                                        else l.onSwipeBack();
                                    }
                                }
                            }
                        }


                        // Saved on every release that started in the square, whichever gesture it
                        // was.
                        LithiumMusicService.savePosition();
                    }

                    // refresh current track position
                    dragAngle = (int) (360 * (LithiumMusicService.getPlaybackPosition() / (float) LithiumMusicService.getTrackDuration()));
                    reset();
                    break;

                case MotionEvent.ACTION_MOVE:
                    // check if user drag button or update playhead position then send updated drag offset to swipe logic consumers
                    if (touchInside && !LithiumMusicService.isRemoteTrack()) {

                        if (!pressedOnIcon) {
                            // Ring movement: updates the angle, which notifies listeners only
                            // while dragging and moving.
                            updateAngleFromTouch(ev.getRawX() - viewRect.left, ev.getRawY() - viewRect.top, false);

                            // Holding within 2 degrees arms the hold trigger if none is pending,
                            // and any larger move withdraws it, so the finger must stay still for
                            // the full second.
                            if (isHeldStill()) {
                                if (!dragging) {
                                    if (!longPressTrigger.hasMessages(0)) {
                                        longPressTrigger.sendEmptyMessageDelayed(0, 1000);
                                    }
                                }

                            } else {
                                longPressTrigger.removeMessages(0);
                            }

                            // Stored after the comparison, so isHeldStill always compares
                            // consecutive move events.
                            lastAngle = dragAngle;

                        } else {
                            // no drag action while the touch stays inside the inner bounds
                            if (!seeking && innerBounds.contains(ev.getRawX() - viewRect.left, ev.getRawY() - viewRect.top)) {
                                dragRatio = dragOffset / (float) viewWidth;
                                return true;
                            }

                            // Re-posted on each move until the flag is set; LongPressHandler drops
                            // the duplicates.
                            if (!longPressed)
                                longPressHandler.sendEmptyMessageDelayed(0, 250);

                            seeking = true;

                            for (Listener l : listeners) {
                                l.onDragStart();
                            }

                            // innerBounds is in view coordinates, so subtracting the view's screen
                            // left gives the finger's offset from the icon center, e.g. raw x 700
                            // with center 540 at left 0 gives 160.
                            dragOffset = (int) (ev.getRawX() - (innerBounds.centerX())) - startOffsetX;
                            dragRatio = dragOffset / (float) viewWidth;
                            // Rebuilt from the base rectangle each move so offsets do not
                            // accumulate.
                            iconBounds.set(iconBaseBounds);
                            RectFUtils.offsetRect(iconBounds, dragOffset, 0);
                        }
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                    // The system took the gesture away (e.g. a dialog took focus): its state is
                    // dropped with no click, swipe or seek, so a long press stops seeking.
                    if (pressTimer != null) pressTimer.cancel();
                    if (dragTimer != null) dragTimer.cancelDrag();
                    pressTimer = null;
                    dragTimer = null;
                    reset();
                    break;
            }
            result = touchInside;
        }

        return result;
    }

    /**
     * Restarts the vertical scale animation
     */
    private void startScaleAnimation() {
        if (scaleTimer != null) {
            synchronized (scaleTimer) {
                scaleTimer.cancelScale();
            }
        }
        scaleAnimating = true;
        scaleTimer = new ScaleTimer();
        scaleTimer.start();
    }

    /**
     * Updates the drag angle from a touch position
     *
     * @param x      Current x coordinate of the touch event
     * @param y      Current y coordinate of the touch event
     * @param forceNotify True to always notify listeners of the resulting seek position
     */
    private void updateAngleFromTouch(float x, float y, boolean forceNotify) {
        if (dragging) {
            float centerX = arcBounds.centerX();
            float centerY = arcBounds.centerY();

            // Rotates the touch by the drag's start angle plus 180 degrees around the ring center,
            // so angles are read relative to where the drag began.
            float rotatedX = (float) (centerX + Math.cos(-Math.toRadians(startAngle + 180)) * (x - centerX) - Math.sin(-Math.toRadians(startAngle + 180)) * (y - centerY));
            float rotatedY = (float) (centerY + Math.sin(-Math.toRadians(startAngle + 180)) * (x - centerX) + Math.cos(-Math.toRadians(startAngle + 180)) * (y - centerY));

            // With the constant 3 in place of pi, the relative angle spans about -188 to 188, with
            // 0 where the rotated point lies straight below the center.
            dragAngle = (int) (((Math.atan2(rotatedX - arcBounds.centerX(), rotatedY - arcBounds.centerY()) + 3) / 6 - 0.5) * 360.0);

        } else {
            // atan2 takes x first and y grows downward, so from the top going clockwise: right
            // gives 86, bottom 180, left 275, and just left of the top about 368; just right of
            // the top goes negative and is clamped to 0.
            dragAngle = Math.max(0, 360 - (int) (360.0f * ((Math.atan2(x - arcBounds.centerX(), y - arcBounds.centerY()) + 3) / 6)));
        }

        // Listeners hear a seek only when forced (press or release), or while dragging once the
        // angle differs from the last move's angle by 2 degrees or more.
        if ((dragging && !isHeldStill()) || forceNotify) {
            int seekPosition = toTrackPosition(dragAngle);
            for (Listener l : listeners) l.onSeekTo(seekPosition);
        }
    }

    /**
     * Under 2 degrees counts as still: 100 against 101 is still, 100 against 102 is not.
     */
    final boolean isHeldStill() {
        return Math.abs(lastAngle - dragAngle) < 2;
    }

    /**
     * Called by the render thread on its hold countdown; each step jumps by 1000 per eighth of the
     * width swiped, at least 1000. With width 1080 (eighth 135), offset 300 gives 2000 and offset
     * 100 gives 1000.
     */
    private void notifySeekStep() {
        int seekStep = Math.max(Math.abs((dragOffset / (viewWidth >> 3)) * 1000), 1000);
        // Vibration scales with the step: 2000 gives max(20, 28) = 28 ms.
        if (AppSettings.getInstance().forceFeedback)
            ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(Math.max(20,
                    (seekStep / 70)));

        // The direction comes from the swipe sign, and the target is clamped to 0..duration.
        if (dragOffset >= 0) {
            for (Listener l : listeners)
                l.onSeekTo(Math.min(LithiumMusicService.getTrackDuration(), LithiumMusicService.getPlaybackPosition() + seekStep));

        } else {
            for (Listener l : listeners)
                l.onSeekTo(Math.max(0, LithiumMusicService.getPlaybackPosition() - seekStep));
        }
    }

    /**
     * Obtained in init and read on the render thread; both stay null in edit mode.
     */
    private PowerManager powerManager;
    private KeyguardManager keyguardManager;
    /**
     * Zero or negative counts as unknown, which selects the dim full ring and the placeholder
     * remaining time.
     */
    private boolean hasNoDuration() {
        return LithiumMusicService.getTrackDuration() <= 0;
    }
}
