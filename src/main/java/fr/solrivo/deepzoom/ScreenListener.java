/*
 * Turns raw touch events into gestures reported to a Watcher: drag, two-finger pinch, fling,
 * single tap, double tap and long press. onTouchEvent tracks the current Motion, a sampled
 * position and time for fling speed, and a count of down and up edges. Delayed tasks on a Handler
 * fire after the short and long press delays and check that count to decide taps and long presses.
 * Watcher accept callbacks at the first press and at pinch start decide which later callbacks are
 * made.
 */
package fr.solrivo.deepzoom;

import android.graphics.Point;
import android.os.Handler;
import android.view.MotionEvent;

public class ScreenListener {

	/**
	 * Pixels per millisecond, since deltas are in pixels and event times in milliseconds.
	 */
	private static final float FLING_SPEED = 1;
	private static final long SHORT_PRESS_DELAY = 250;
	private static final long LONG_PRESS_DELAY = 800;
	/**
	 * The speed baseline advances only once this many milliseconds have passed since it was set.
	 */
	private static final long MIN_SWIPE_TIME_DELTA = 25;

	private Watcher mWatcher;
	private Point mTouch;
	private Point mCenter;
	private Point mTouchPrevious;
	private long mTimePrevious;
	private long mTimeDelta;
	private int mXDelta;
	private int mYDelta;
	private Handler mHandler;
	private Runnable mShortPressTask;
	private Runnable mLongPressTask;

	private boolean mAcceptTouch;
	private boolean mAcceptPinch;

	private Motion mMotion;

	/**
	 * Counts down and up edges since the last accepted press: 1 after it, 2 after its release, 3
	 * and 4 for a second press and release.
	 */
	private int mPressEdgesCount;
	private boolean mShortPressDetecting;
	private boolean mLongPressDetecting;

	private enum Motion {
		NONE, DRAG, PINCH
	}

	public interface Watcher {
		public boolean onAcceptTouch(Point screen);
		public boolean onAcceptPinch(Point screen, float span);

		public void onDrag(Point screen);
		public void onPinch(Point screen, float span);
		public void onResumeDrag(Point screen);

		public void onFling(float dx, float dy);
		public void onSingleTap();
		public void onDoubleTap();
		public void onLongPress();

		public void onEndDrag();
		public void onEndPinch();
	}

	public ScreenListener(Watcher w) {
		mWatcher = w;
		mTouch = new Point();
		mCenter = new Point();
		mTouchPrevious = new Point();
		mHandler = new Handler();
		mShortPressTask = new Runnable() {
			@Override
			public void run() {
				synchronized(this) {
					// A single tap needs exactly one down and one up (count 2) and no movement by
					// the time the short delay ends.
					if (mShortPressDetecting && mPressEdgesCount == 2) {
						mWatcher.onSingleTap();
					}
					mShortPressDetecting = false;
				}
			}
		};
		mLongPressTask = new Runnable() {
			@Override
			public void run() {
				synchronized(this) {
					// A long press needs the finger still down (count 1) and no movement when the
					// long delay ends.
					if (mLongPressDetecting && mPressEdgesCount == 1) {
						mWatcher.onLongPress();
					}
					mLongPressDetecting = false;
				}
			}
		};
	}

	public boolean onTouchEvent(MotionEvent event) {
		int actionDescription = event.getAction();
		int action = actionDescription & MotionEvent.ACTION_MASK;
		long timeCurrent = event.getEventTime();
		int x0 = (int)event.getX();
		int y0 = (int)event.getY();
		int x1, y1;
		int x, y, dx, dy;
		float span = 0;
		mTouch.set(x0, y0);
		// With two pointers, mCenter takes their midpoint and span their distance, e.g. 0,0 and
		// 30,40 give centre 15,20 and span 50; when the first pointer lifts, mTouch follows the
		// one still down.
		if (event.getPointerCount() > 1) {
			x1 = (int)event.getX(1);
			y1 = (int)event.getY(1);
			if (action == MotionEvent.ACTION_POINTER_UP) {
				int pidUP = actionDescription >> MotionEvent.ACTION_POINTER_ID_SHIFT;
				if (pidUP == 0) {
					mTouch.set(x1, y1);
				}
			}
			else {
				x = (x0 + x1)/2;
				y = (y0 + y1)/2;
				mCenter.set(x, y);
				dx = x1 - x0;
				dy = y1 - y0;
				span = Math.round(Math.sqrt(dx * dx + dy * dy));
			}
		}
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				synchronized(this) {
					mPressEdgesCount++;
					// Within the short-press window a second press only raises the count, letting
					// the next release reach 4.
					if (mShortPressDetecting) {
						// already detecting; second 'press' not handled
						return true;
					}
				}
				mAcceptTouch = mWatcher.onAcceptTouch(mTouch);
				if (!mAcceptTouch)
					return false;
				mShortPressDetecting = true;
				mLongPressDetecting = true;
				// Pending tasks are removed before reposting, so a new press restarts both delays.
				mHandler.removeCallbacks(mShortPressTask);
				mHandler.removeCallbacks(mLongPressTask);
				mHandler.postDelayed(mShortPressTask, SHORT_PRESS_DELAY);
				mHandler.postDelayed(mLongPressTask, LONG_PRESS_DELAY);
				mPressEdgesCount = 1;
				mMotion = Motion.DRAG;
				mTouchPrevious.set(mTouch.x, mTouch.y);
				mTimePrevious = timeCurrent;
				mTimeDelta = 0;
				mXDelta = 0;
				mYDelta = 0;
				return true;
			case MotionEvent.ACTION_UP:
				synchronized(this) {
					mPressEdgesCount++;
					// Count 4 means down, up, down, up inside the short-press window.
					if (mShortPressDetecting && mPressEdgesCount == 4) {
						mWatcher.onDoubleTap();
						return true;
					}
					// While the short press is still pending, a release ends nothing and reports
					// no fling; the delayed task decides the tap.
					if (mShortPressDetecting) {
						return true;
					}
				}
				if (mAcceptTouch) {
					boolean flinging = false;
					// Speed uses the last sampled move only: 60 px over 30 ms is 2 px/ms, enough
					// to fling on that axis, while an axis below the threshold is passed as 0.
					if (mTimeDelta > 0) {
						float speedX = mXDelta/(float)mTimeDelta;
						float speedY = mYDelta/(float)mTimeDelta;
						boolean flingingX = Math.abs(speedX) >= FLING_SPEED;
						boolean flingingY = Math.abs(speedY) >= FLING_SPEED;
						if (flingingX || flingingY) {
							mWatcher.onFling(flingingX?speedX:0, flingingY?speedY:0);
							flinging = true;
						}
					}
					if (!flinging) {
						mWatcher.onEndDrag();
					}
				}
				mMotion = Motion.NONE;
				return true;
			case MotionEvent.ACTION_MOVE:
				// Any movement cancels tap and long-press detection.
				mShortPressDetecting = false;
				mLongPressDetecting = false;
				if (mMotion != null) {
					switch (mMotion) {
						case DRAG:
							if (mAcceptTouch) {
								mWatcher.onDrag(mTouch);
								// Deltas are measured from the baseline, which can be up to the
								// minimum delta old.
								mTimeDelta = timeCurrent - mTimePrevious;
								mXDelta = x0 - mTouchPrevious.x;
								mYDelta = y0 - mTouchPrevious.y;
								if (mTimeDelta >= MIN_SWIPE_TIME_DELTA) {
									mTouchPrevious.set(mTouch.x, mTouch.y);
									mTimePrevious = timeCurrent;
								}
							}
							return true;
						case PINCH:
							if (mAcceptPinch) {
								// When the pinch was declined, the midpoint of both fingers drives
								// the drag instead.
								mWatcher.onPinch(mCenter, span);
							}
							else if (mAcceptTouch) {
								mWatcher.onDrag(mCenter);
							}
							return true;
						default:
							break;
					}
				}
				// no active motion: handled like a second pointer going down
			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger asks the watcher whether to pinch around the midpoint; if it
				// declines, an accepted drag resumes from the midpoint.
				mShortPressDetecting = false;
				mLongPressDetecting = false;
				mAcceptPinch = mWatcher.onAcceptPinch(mCenter, span);
				if (mAcceptPinch) {
					mMotion = Motion.PINCH;
				}
				else if (mAcceptTouch) {
					mWatcher.onResumeDrag(mCenter);
				}
				return true;
			case MotionEvent.ACTION_POINTER_UP:
				// Lifting one of two fingers returns to dragging with the remaining one, measured
				// afresh from here, so a drag before the pinch gives no fling.
				mMotion = Motion.DRAG;
				mTouchPrevious.set(mTouch.x, mTouch.y);
				mTimePrevious = timeCurrent;
				mTimeDelta = 0;
				if (mAcceptPinch) {
					mWatcher.onEndPinch();
				}
				if (mAcceptTouch) {
					mWatcher.onResumeDrag(mTouch);
				}
				return true;
		}
		// Other actions, such as cancel, are consumed without changing any state.
		return true;
	}

}
