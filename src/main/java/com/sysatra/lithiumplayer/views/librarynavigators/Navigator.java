package com.sysatra.lithiumplayer.views.librarynavigators;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.sysatra.lithiumplayer.R;
import com.sysatra.lithiumplayer.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class can be used to create context dependent navigation header views.
 * This class should be registered by the enclosing activity with a
 * NavigatorListener so that it can be notified on changes.
 * 
 */
public abstract class Navigator extends FrameLayout {
	/**
	 * Width of the strip at the left screen edge where a gesture may begin: 15 dp converted to
	 * pixels.
	 */
	private int edgeWidth;
	protected float screenWidth;
	protected float slideLimit;
	protected int screenWidthPx;
	protected int slideLimitPx;
	protected float progress;
	protected boolean gestureActive = false;
	protected List<NavigatorListener> listeners;

	/**
	 * Create a new instance of this class.
	 * 
	 * @param context
	 *            The context for this view.
	 */
	public Navigator(Context context) {
		super(context);
		this.setup(context);
	}

	/**
	 * Create a new instance of this class.
	 * 
	 * @param context
	 *            The context for this view.
	 * @param attrs
	 *            The attributes for this view.
	 */
	public Navigator(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setup(context);
	}

	/**
	 * Create a new instance of this class.
	 * 
	 * @param context
	 *            The context for this view.
	 * @param attrs
	 *            The attributes for this view.
	 * @param defStyle
	 *            The style attributes for this view.
	 */
	public Navigator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setup(context);
	}

	/**
	 * This can be implemented by a child class that needs more parameters to be
	 * set.
	 * 
	 * @param context
	 *            The context for this view.
	 */
	protected void setup(Context context) {
		this.edgeWidth = DisplayUtils.dpToPx(context, 15);
		// The same value is kept both as a float and in pixels.
		this.screenWidth = this.screenWidthPx = DisplayUtils.getScreenWidth(context);
		this.slideLimit = this.slideLimitPx = DisplayUtils.getSlideLimit(context);
		// This runs inside the superclass constructor, so subclass field initializers have not run
		// yet. Subclass fields set here or in createContent must have no initializer, or they are
		// reset after this returns.
		super.addView(this.createContent(LayoutInflater.from(context)));
		// Navigators start hidden. Subclasses may make themselves visible after calling this.
		this.setVisibility(View.GONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// All touch handling happens in dispatchTouchEvent.
		return false;
	}

	/**
	 * Set a new library category selection changed listener.
	 * 
	 * @param listener
	 *            The listener to add.
	 */
	public void setOnLibraryCategorySelectedListener(NavigatorListener listener) {
		// Null listeners are ignored. Adding the same listener twice makes it notified twice.
		if (listener != null) {
			if (this.listeners == null)
				this.listeners = new ArrayList<Navigator.NavigatorListener>();
			this.listeners.add(listener);
		}
	}

	/**
	 * Notify all registered listeners about the selection of a category.
	 * 
	 * @param category
	 *            The newly selected category.
	 */
	protected void notifyCategorySelected(Category category) {
		if (this.listeners != null) {
			for (NavigatorListener listener : this.listeners) {
				listener.loadContent(category);
			}
		}
	}

	/**
	 * Notify all subscribed listeners of the current progress when sliding out.
	 * 
	 * @param progress
	 *            A number between 0.0 and 1.0 indicating the current progress.
	 */
	protected void notifyProgress(float progress) {
		if (this.listeners != null) {
			for (NavigatorListener listener : this.listeners) {
				listener.onProgress(progress);
			}
		}
	}

	/**
	 * @return True by default, meaning the navigator hides when a gesture is released.
	 */
	protected boolean isDismissable() {
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		boolean consume = false;
		// A press passes while hidden too: the edge swipe that opens a hidden navigator starts with it.
		if (this.getVisibility() == View.VISIBLE || (e.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
			// Masking with ACTION_MASK drops the pointer index bits, leaving only the action.
			switch ((e.getAction() & MotionEvent.ACTION_MASK)) {
				case MotionEvent.ACTION_DOWN: {
					if (e.getRawX() <= this.edgeWidth && this.getVisibility() != View.VISIBLE) {
						this.progress = 0.0f;
						this.gestureActive = true;
						this.notifyProgress(this.progress);
						this.onGestureStart();
						consume = true;
					}
					break;
				}
				case MotionEvent.ACTION_UP: {
					if (this.getVisibility() == View.VISIBLE) {
						if (this.gestureActive) {
							this.onGestureUpdate(e);
							this.gestureActive = false;
						}
						this.onGestureRelease();
						// A non-dismissable navigator stays visible after release.
						this.setVisibility(this.isDismissable() ? View.GONE : View.VISIBLE);
						consume = true;
					}
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					if (this.getVisibility() == View.VISIBLE) {
						if (this.gestureActive) {
							this.onGestureUpdate(e);

							// Available width
							float width = DisplayUtils.isLandscape(this.getContext()) ? this.screenWidth / 2f : this.screenWidth;

							this.progress = Math.min(1.0f, e.getRawX() / width);

							// Keeps the reported progress from going below 0.
							this.notifyProgress(Math.max(0, this.progress));
						}
						consume = true;
					}
					break;
				}
				default: {
					// consume = false
					break;
				}
			}
		}
		return consume;
	}

	/**
	 * Checks whether a gesture can start with the given motion event.
	 * 
	 * @param event
	 *            The motion event.
	 * @return True if a valid event occurred.
	 */
	public boolean canStartGesture(MotionEvent event) {
		// A gesture starts only when the view is enabled, the touch is within the edge strip, and
		// the navigator is not already visible.
		if (this.isEnabled() && event.getRawX() <= this.edgeWidth && this.getVisibility() != View.VISIBLE) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Overwrite this method to create the content view for this navigator.
	 * 
	 * @param inflater
	 *            An instance of a LayoutInflater to inflate XML into an actual view hierarchy.
	 * @return The content view.
	 */
	protected abstract View createContent(LayoutInflater inflater);

	/**
	 * Called with the current motion event while a gesture is active.
	 * 
	 * @param event
	 *            The current motion event.
	 */
	protected abstract void onGestureUpdate(MotionEvent event);

	/**
	 * Called when a gesture starts at the screen edge.
	 */
	protected abstract void onGestureStart();

	/**
	 * Called when the current navigation gesture has been released.
	 */
	protected abstract void onGestureRelease();

	/**
	 * This enum specifies all possible categories to differentiate between.
	 * 
	 */
	public enum Category {
		NOTHING(R.string.empty_text), FOLDERS(R.string.folders_button), PLAYLISTS(R.string.playlists_button), GENRES(R.string.genres_button), ALBUMS(
				R.string.albums_button), ARTISTS(R.string.artists_button), TRACKS(R.string.tracks_button);

		private int labelResId;

		/**
		 * Create a new constant value for this enumeration.
		 * 
		 * @param labelResId
		 *            The resource id of the matching label when this value is
		 *            used.
		 */
		private Category(int labelResId) {
			this.labelResId = labelResId;
		}

		/**
		 * Get the resource string for the associated ID.
		 * 
		 * @param context
		 *            The context enclosing the resource string.
		 * @return The loaded resource string for this category.
		 */
		public String getLabel(Context context) {
			return context.getResources().getString(this.labelResId);
		}

		/**
		 * Get the selectable categories for the library.
		 * 
		 * @return An array containing the selectable categories.
		 */
		public static Category[] getSelectableCategories() {
			// One slot fewer than there are constants, because NOTHING is left out. The rest keep
			// declaration order, FOLDERS to TRACKS, which is the order of the adapter's positions.
			Category[] categories = new Category[Category.values().length - 1];
			int i = 0;
			for (Category category : Category.values()) {
				if (!Category.NOTHING.equals(category))
					categories[i++] = category;
			}
			return categories;
		}
	}

	/**
	 * This interface is used to notify listeners when a category selection was
	 * made or changed.
	 * 
	 */
	public interface NavigatorListener {

		/**
		 * Load or refresh content of the library for the selected category.
		 * 
		 * @param category
		 *            The new category to load.
		 */
		public void loadContent(Category category);

		/**
		 * Called when a new progress should be shown from a gesture.
		 * 
		 * @param progress
		 *            A number between 0.0 and 1.0 describing the current
		 *            progress.
		 */
		public void onProgress(float progress);
	}
}
