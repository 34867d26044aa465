/*
 * Keeps a zoom factor and a pixel offset, and setView alone turns them into the image matrix.
 * ScreenListener interprets touches and calls back here. Touch and pinch starts save the starting
 * offset, zoom and span. Drags and pinches then compute from those starts rather than from the
 * last event, so errors don't add up. A new bitmap or a new view size reapplies or resets the
 * view.
 */
package fr.solrivo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import fr.solrivo.deepzoom.ScreenListener;

/**
 * Image fitted to the view, zoomed by a pinch or a double tap and panned by a drag while zoomed.
 * A single tap is a click. The gestures come from ScreenListener.
 */
public class TouchImageView extends ImageView {
	private static final float MAX_ZOOM = 4;
	private static final float DOUBLE_TAP_ZOOM = 2;

	private final Matrix mMatrix = new Matrix();
	private final Point mOffset = new Point();
	/**
	 * Finger position, offset, zoom and span at the start of the current gesture.
	 */
	private final Point mTouchStart = new Point();
	private final Point mOffsetStart = new Point();
	private float mZoom = 1;
	private float mZoomStart;
	private float mSpanStart;
	private ScreenListener mListener;

	public TouchImageView(Context c) {
		super(c);
		init();
	}

	public TouchImageView(Context c, AttributeSet attrs) {
		super(c, attrs);
		init();
	}

	private void init() {
		setScaleType(ScaleType.MATRIX);
		mListener = new ScreenListener(new ScreenListener.Watcher() {
			public boolean onAcceptTouch(Point screen) {
				mTouchStart.set(screen.x, screen.y);
				mOffsetStart.set(mOffset.x, mOffset.y);
				return true;
			}

			public boolean onAcceptPinch(Point screen, float span) {
				mSpanStart = span;
				mZoomStart = mZoom;
				// A zero span is refused, since onPinch divides by it.
				return span > 0;
			}

			public void onDrag(Point screen) {
				// At zoom 1 the image fits the view, so drags are ignored.
				if (mZoom > 1)
					setView(mZoom, mOffsetStart.x + screen.x - mTouchStart.x, mOffsetStart.y + screen.y - mTouchStart.y);
			}

			public void onPinch(Point screen, float span) {
				// Zoom scales with the finger span and is clamped to 1..4, while the offset is
				// kept. For example, zoom 1 with a span widening from 200 to 500 gives 2.5.
				setView(Math.max(1, Math.min(MAX_ZOOM, mZoomStart * span / mSpanStart)), mOffset.x, mOffset.y);
			}

			public void onResumeDrag(Point screen) {
				// Restarts the drag from where the finger is now, so the image does not jump back
				// to the earlier start point.
				onAcceptTouch(screen);
			}

			public void onFling(float dx, float dy) {
			}

			public void onSingleTap() {
				performClick();
			}

			public void onDoubleTap() {
				// Toggles between fitted and 2x, both centred.
				setView(mZoom > 1 ? 1 : DOUBLE_TAP_ZOOM, 0, 0);
			}

			public void onLongPress() {
			}

			public void onEndDrag() {
			}

			public void onEndPinch() {
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mListener.onTouchEvent(event);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// A new image starts fitted and centred.
		resetZoom();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The fit scale depends on the view size, so it is recomputed at the same zoom and offset.
		setView(mZoom, mOffset.x, mOffset.y);
	}

	public void resetZoom() {
		setView(1, 0, 0);
	}

	/** The image fitted and centred, then zoomed by zoom and moved by (x, y). */
	private void setView(float zoom, int x, int y) {
		mZoom = zoom;
		mOffset.set(x, y);
		mMatrix.reset();
		Drawable d = getDrawable();
		// Before layout, or without an image, the matrix stays identity; onSizeChanged applies the
		// view once the size is known.
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0) {
			// For example, a view of 1000x500 and an image of 2000x2000 give a fit of min(0.5,
			// 0.25) = 0.25. Zoom 2 makes that 0.5, and the 1000x1000 result is translated by (0 +
			// x, -250 + y).
			float scale = zoom * Math.min(getWidth() / (float) d.getIntrinsicWidth(), getHeight() / (float) d.getIntrinsicHeight());
			mMatrix.setScale(scale, scale);
			mMatrix.postTranslate((getWidth() - d.getIntrinsicWidth() * scale) / 2 + x, (getHeight() - d.getIntrinsicHeight() * scale) / 2 + y);
		}
		setImageMatrix(mMatrix);
	}
}
