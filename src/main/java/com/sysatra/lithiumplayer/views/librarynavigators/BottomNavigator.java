/*
 * Shows a bar at the bottom of the screen that, when pressed, expands into a list of the
 * selectable library categories and lets the user pick one by dragging. All touch handling lives
 * in dispatchTouchEvent. A press inside rootView sets expanded, shows and animates the list and
 * fades in the background. Moves highlight the item under the finger and vibrate when the choice
 * changes, and release reports the chosen category to listeners and collapses the list. The
 * expanded flag and listView are shared with ListAnimationListener, and the item background start
 * delays with ItemAnimatorListener, while layout animations run only on devices with more than two
 * processors.
 */
package com.sysatra.lithiumplayer.views.librarynavigators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sysatra.lithiumplayer.AppSettings;
import com.sysatra.lithiumplayer.MainApp;
import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.util.DisplayUtils;
import com.sysatra.lithiumplayer.util.FormatUtils;

/**
 * This navigator is attached to the bottom of the screen and lets the user choose a library category.
 * 
 */
public class BottomNavigator extends Navigator {

	private View rootView;
	private View backgroundView;
	/**
	 * True from a press inside the bar until the next release, and read by ListAnimationListener
	 * to decide the list's final visibility.
	 */
	boolean expanded = false;
	/**
	 * Flipped by ListAnimationListener at the end of each layout animation.
	 */
	boolean animating = false;
	/**
	 * The index of the listView child under the finger, or -1 when there is none.
	 */
	private int selectedIndex = -1;
	private Paint highlightPaint;
	private Vibrator vibrator;
	ListView listView;
	private NaviItemAdapter adapter;
	/**
	 * The screen x that splits left from right touches when choosing item gravity and backgrounds.
	 */
	private int halfWidth;
	private LayoutAnimationController enterAnimation;
	private LayoutAnimationController leaveAnimation;
    /**
     * A reused buffer for the list's on-screen position.
     */
    int[] listLocation = new int[2];

	public BottomNavigator(Context context) {
		super(context);
	}

	public BottomNavigator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void setup(Context context) {
		super.setup(context);

		this.highlightPaint = new Paint();
		this.highlightPaint.setColor(Color.WHITE);
		this.highlightPaint.setStrokeWidth(10f);
		// On a tablet in landscape the shift is by 2, giving a quarter of the width, and otherwise
		// by 1, giving half: a 1280 px screen gives 320 or 640.
		this.halfWidth = this.screenWidthPx >> (MainApp.DeviceType.TABLET.equals(MainApp.deviceType) && DisplayUtils.isLandscape(context) ? 2 : 1);

		this.setVisibility(View.VISIBLE);
		if (!isInEditMode()) {
			// Skipped in the layout editor, so vibrator stays null there.
			this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		}
	}

	@Override
	protected boolean isDismissable() {
		// The base class hides the navigator on release only when this returns true.
		return false;
	}

	@Override
	protected View createContent(LayoutInflater inflater) {
		View v = inflater.inflate(R.layout.navigator_bottom, null);

		rootView = v.findViewById(R.id.naviRoot);
		listView = (ListView) v.findViewById(R.id.naviList);
		backgroundView = v.findViewById(R.id.naviBackground);

		// Only init animations when we have enough cores available
		if (Runtime.getRuntime().availableProcessors() > 2) {
			// When this block is skipped the controllers stay null, and dispatchTouchEvent repeats
			// the same processor check before using them.
			enterAnimation = new LayoutAnimationController(AnimationUtils.loadAnimation(inflater.getContext(), R.anim.overflow_navigator_items_enter));
			leaveAnimation = new LayoutAnimationController(AnimationUtils.loadAnimation(inflater.getContext(), R.anim.overflow_navigator_items_leave));

			// Each delay is a fraction of the animation duration between one item and the next.
			enterAnimation.setDelay(0.07f);
			leaveAnimation.setDelay(0.15f);
			// Fill-after holds the items at the end state of the leave animation instead of
			// letting them snap back.
			leaveAnimation.getAnimation().setFillAfter(true);

			// This prevents the ListView from being set to invisible at the end of the leaving animation
			listView.setLayoutAnimationListener(new ListAnimationListener(this));
			listView.setLayoutAnimation(enterAnimation);
		}
		// The adapter holds every category except NOTHING.
		adapter = new NaviItemAdapter(getContext(), Category.getSelectableCategories());
		listView.setAdapter(adapter);

		// The navigator takes focus only when none of its children wants it.
		setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

		return v;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (expanded) {
		}
		super.onDraw(canvas);
	}

	/**
	 * The base class's edge-swipe hooks do nothing here.
	 */
	@Override
	protected void onGestureUpdate(MotionEvent e) {
	}

	@Override
	protected void onGestureStart() {
	}

	@Override
	protected void onGestureRelease() {
	}

	@Override
	public boolean canStartGesture(MotionEvent event) {
		if (this.getVisibility() == View.VISIBLE) {
			Rect rect = new Rect();
			this.rootView.getGlobalVisibleRect(rect);

			// Once the list is expanded every event counts, so a drag may leave the bar; before
			// that, only points inside rootView's visible rect count.
			if (this.expanded || rect.contains((int) event.getX(), (int) event.getY())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (this.getVisibility() == View.VISIBLE) {
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN: {
					Rect rect = new Rect();
					this.rootView.getGlobalVisibleRect(rect);

					// Presses outside the bar return false so other views can handle them.
					if (rect.contains((int) event.getX(), (int) event.getY())) {
						this.expanded = true;
						this.selectedIndex = -1;

						this.listView.setVisibility(View.VISIBLE);
						// Without enough cores, skip the layout animation
						if (Runtime.getRuntime().availableProcessors() > 2) {
							this.listView.setLayoutAnimation(enterAnimation);
							this.listView.startLayoutAnimation();
						} else {
							this.listView.setAlpha(1f);
						}

						// Cancelling first stops a running fade-out, and clearing the listener
						// drops any listener left on the reused animator.
						this.backgroundView.animate().cancel();
						this.backgroundView.animate().setListener(null).alpha(0.85f).setDuration(300).start();
						this.rootView.setSelected(true);
					} else {
						return false;
					}

					// Drawing is enabled only while expanded and is turned off again on release.
					this.setWillNotDraw(false);
					this.invalidate();
					return true;
				}
				case MotionEvent.ACTION_UP: {
					// Cleared before the leave animation starts, so ListAnimationListener hides
					// the list when the animation ends.
					this.expanded = false;

					if (this.selectedIndex >= 0) {
						// The child index is used directly as the adapter position.
						this.notifyCategorySelected(this.adapter.getItem(this.selectedIndex));
						this.selectedIndex = -1;
					}

					this.rootView.setSelected(false);

					// This matches the check under which leaveAnimation was created.
					if (Runtime.getRuntime().availableProcessors() > 2) {
						this.listView.setLayoutAnimation(leaveAnimation);
						this.listView.startLayoutAnimation();
					} else {
						this.listView.setVisibility(View.GONE);
					}
					this.backgroundView.animate().cancel();
					this.backgroundView.animate().alpha(0f).setDuration(200).start();
					this.setWillNotDraw(true);
					this.invalidate();
					return true;
				}
				case MotionEvent.ACTION_MOVE: {
					if (this.expanded) {
                        listView.getLocationOnScreen(listLocation);
						// Moves below the bottom edge of the list leave the highlight unchanged.
						if (event.getRawY() < listLocation[1] + listView.getMeasuredHeight()) {
							// Which half of the screen the finger is on
							boolean fromLeft = event.getRawX() < this.halfWidth;

							int childCount = this.listView.getChildCount();
							Rect rect = new Rect();

                            listView.getLocationOnScreen(listLocation);
							// Raw coordinates are turned into list-local ones so they compare with
							// each child's hit rect, which is in the list's coordinates.
							int x = (int) event.getRawX() - listLocation[0];
							int y = (int) event.getRawY() - listLocation[1];

							// Fixed at 1.0, so the scales and rotations below take their literal
							// values.
							float distance = 1.0f;

							int previousIndex = this.selectedIndex;
							// Reset so that a finger between items leaves nothing selected.
							this.selectedIndex = -1;

							for (int i = 0; i < childCount; i++) {
								View item = this.listView.getChildAt(i);
								TextView text = (TextView) item.findViewById(R.id.text1);
								item.getHitRect(rect);

                                View background;

								if (rect.contains(x, y)) {
									this.selectedIndex = i;

									text.setGravity(Gravity.CENTER_VERTICAL | (fromLeft ? Gravity.RIGHT : Gravity.LEFT));
									item.setRotationX(-15f * distance);
									background = item.findViewById(R.id.background);
									// A start delay of 1 marks a background with no fade running,
									// and setting it before cancelling stops any fade on this
									// item.
									background.animate().setStartDelay(1).cancel();
									background.setAlpha(1f);
									item.setScaleX(0.9f * distance);
									item.setScaleY(1f * distance);
									background.setBackgroundResource(fromLeft ? R.drawable.bg_navi_item_selected_right : R.drawable.bg_navi_item_selected_left);
								} else {
									item.setRotationX(1f * (15f * distance));
									text.setGravity(Gravity.CENTER_VERTICAL | (fromLeft ? Gravity.RIGHT : Gravity.LEFT));

									background = item.findViewById(R.id.background);
									// A fade starts only when none is running and the background
									// is still visible: delay 2 marks the item as fading until
									// ItemAnimatorListener sets it back to 1, and one fade lowers
									// alpha by 0.55 over 500 ms, from 1 to 0.45.
									if (background.animate().getStartDelay() == 1 && background.getAlpha() > 0f) {
										background.animate().setStartDelay(2).alphaBy(-0.55f).setDuration(500).setListener(new ItemAnimatorListener(this));
									}
                                    item.setScaleX(0.9f / distance);
                                    item.setScaleY(0.8f / distance);
									background.setBackgroundResource(fromLeft ? R.drawable.bg_navi_item_right : R.drawable.bg_navi_item_left);
								}
							}

							// Vibrates for 10 ms on every change of selection, including moving
							// onto or off all items, when force feedback is on.
							if (this.selectedIndex != previousIndex && AppSettings.getInstance().forceFeedback) {
								this.vibrator.vibrate(10);
							}
						}
					}
					// Returning expanded claims moves only during an expanded drag.
					return this.expanded;
				}
			}
		} else {
			return false;
		}
		// Other actions, such as cancel, go unhandled.
		return false;
	}

	/**
	 * Adapter that shows view items for the BottomNavigator.
	 * 
	 */
	private class NaviItemAdapter extends ArrayAdapter<Category> {

		private LayoutInflater inflater;

		/**
		 * Create a new array adapter for the navigator item views.
		 * 
		 * @param context
		 *            The context which provides access to the viewgroup.
		 * @param categories
		 *            An array of categories to load.
		 */
		public NaviItemAdapter(Context context, Category[] categories) {
			super(context, 0, categories);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated for each position and labelled with the category's string in
			// the condensed bold face.
			View result = inflater.inflate(R.layout.listitem_navi, parent, false);
            TextView tv = (TextView) result.findViewById(R.id.text1);
            tv.setTypeface(FormatUtils.getTypeface(FormatUtils.FontFace.ROBOTO_CONDENSED_BOLD));
			tv.setText(this.getItem(position).getLabel(inflater.getContext()));
			return result;
		}
	}
}
