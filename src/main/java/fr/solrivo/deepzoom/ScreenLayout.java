/*
 * A zoomable, pannable container. The first visible child's measured size becomes the source,
 * which is scaled to fit the view and then multiplied by a user zoom, giving a target rectangle
 * whose origin is where the content sits on screen. Gesture callbacks from a ScreenListener and
 * two ValuesVariation animations change mTarget or mZoom and then run setParameters, which
 * recomputes scale, size, wrapping and clamping. redraw then turns those changes into child
 * relayout and view scrolling. Either axis can wrap around, in which case drawing and touch
 * dispatch repeat the content one target width or height further on, and scroll factors set before
 * the first layout are held until sizes are known.
 */
package fr.solrivo.deepzoom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import fr.solrivo.debug.Dump;
import fr.solrivo.geometry.Rectangle;
import fr.solrivo.geometry.Size;
import fr.solrivo.mapguide.R;

/**
 * Position and zoom are kept as a target rectangle in view pixels rather than as view transforms;
 * moving it scrolls this view and resizing it relays out the expanding children.
 */
public class ScreenLayout extends FrameLayout {
  // Statics
  public static final int NO_MAX_ZOOM = -1;

  // Constants
  private static final String TAG = "ScreenLayout";
  private static final boolean VARIATIONS = true;
  /**
   * Applied to the pinch's linear size ratio so zoom grows faster than finger spread: a ratio of
   * 1.2 gives about 1.36.
   */
  private static final float PINCH_ZOOM_EXPONENT = 1.7f;
  /**
   * Upper bound on the fling glide, in the same units as the duration onFling derives from speed.
   */
  private static final long MAX_FLING_DURATION = 3000;
  /**
   * Divisor turning fling speed into stop time; a smaller value gives longer glides.
   */
  private static final float GAMMA_FLING = 0.02f;

  /**
   * Number of copies drawn and hit-tested per axis, set by set360.
   */
  private int mXCount, mYCount;
  private boolean mX360, mY360;
  /**
   * Content placement in view pixels: x,y is where the content's origin sits relative to the view,
   * w,h its zoomed size.
   */
  private Rectangle mTarget;
  /**
   * The Previous copies let setParameters detect which inputs changed since its last run.
   */
  private Size mSource, mScreen, mSourcePrevious, mScreenPrevious;
  /**
   * Screen measure from mScreen.diagonal(), the baseline that pinch distance changes are divided
   * by.
   */
  private long mScreenSize;
  /**
   * mScale fits the source to the screen, mZoom is the user zoom and is kept at 1 or more, and
   * mZoomScale is their product.
   */
  private float mScale, mZoom, mZoomScale, mZoomPrevious;
  private Rectangle mTargetPrevious;
  /**
   * mInit stays true until the first setParameters pass; mStable enables clamping and centering of
   * the target; mInitScrollFactors marks stored factors waiting to be applied.
   */
  private boolean mInitScrollFactors, mInit, mStable, mMaxInitScale;
  private float mInitXScrollFactor, mInitYScrollFactor;
  private Watcher mWatcher;
  private Canvas mCanvas;
  private Bitmap mBitmap;
  private ValuesVariation mMoveVariation, mZoomVariation;
  /**
   * Default stabilisation animation length, read from the move variation when it is created.
   */
  private long mMoveVariationDuration;

  // Parameters
  private int mMaxZoom = NO_MAX_ZOOM;

  // Redraw
  private Rectangle mTargetLastRedraw;
  /**
   * Reused for child hit rectangles so dispatchTouchEvent allocates nothing per event.
   */
  private Rect mChildRect;

  // Event listener
  private ScreenListener mEventListener;
  private Point mTouchStart;
  /**
   * Gesture baseline: drag and pinch deltas are applied to these start values, not accumulated
   * step by step.
   */
  private float mZoomStart, mDistanceStart;
  private Rectangle mTargetStart;

  /**
   * Adds an expand flag: dispatchLayout lays children that have it at the full zoomed target size
   * and skips the others.
   */
  public static class LayoutParams extends FrameLayout.LayoutParams {
    public boolean expand;

    public LayoutParams(int width, int height, boolean expand) {
      super(width, height);
      this.expand = expand;
    }

    public LayoutParams(Context c, AttributeSet attrs) {
      super(c, attrs);
      TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.ScreenLayout_Layout);
      // Attribute index 0 of the styleable is read as expand, defaulting to true when absent.
      this.expand = a.getBoolean(0, true);
      a.recycle();
    }

    public LayoutParams(ViewGroup.LayoutParams lp) {
      super(lp);
      // Params converted from another type expand.
      this.expand = true;
    }
  }

  public interface Watcher {
    void onUserInteraction();
  }

  // API

  @Override
  public FrameLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
    return new LayoutParams(getContext(), attrs);
  }

  @Override
  protected boolean checkLayoutParams(ViewGroup.LayoutParams lp) {
    // Only this subclass passes, so the framework converts other params through
    // generateLayoutParams below, which sets expand to true.
    return lp instanceof LayoutParams;
  }

  @Override
  protected FrameLayout.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
    return new LayoutParams(lp);
  }

  public void set360(boolean x360, boolean y360) {
    mX360 = x360;
    mY360 = y360;
    // A wrapped axis draws two copies of the content
    mXCount = mX360 ? 2 : 1;
    mYCount = !mY360 ? 1 : 2;
  }

  public void setMaxInitScale(boolean maxInitScale) {
    mMaxInitScale = maxInitScale;
  }

  public void setMaxZoom(int maxZoom) {
    mMaxZoom = maxZoom;
  }

  public int getMaxZoom() {
    return mMaxZoom;
  }

  public void setWatcher(Watcher watcher) {
    mWatcher = watcher;
  }

  // Implementation

  public ScreenLayout(Context context) {
    super(context);
    init();
  }

  public ScreenLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
    initFromAttributes(attrs);
  }

  public ScreenLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
    initFromAttributes(attrs);
  }

  /**
   * Defaults for the one-argument constructor; the attribute constructors then override the wrap
   * and fill settings. The 1x1 bitmap only gives mCanvas a target until setParameters allocates
   * one the size of the screen.
   */
  private void init() {
    if (Dump.debug)
      Log.d(TAG, "init");
    mInit = true;
    set360(false, false);
    setMaxInitScale(false);
    mStable = true;
    mZoom = 1;
    mScreen = new Size();
    mSource = new Size();
    mTarget = new Rectangle();
    mScreenPrevious = new Size();
    mSourcePrevious = new Size();
    mTargetPrevious = new Rectangle();
    mBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    mCanvas = new Canvas(mBitmap);
    mTargetLastRedraw = new Rectangle();
    mChildRect = new Rect();
    mTouchStart = new Point();
    mTargetStart = new Rectangle();
    setEventListener();
    setVariations();
  }

  private void initFromAttributes(AttributeSet attrs) {
    // All three flags come from a custom namespace and default to false; fill_screen selects the
    // covering scale instead of the fitting one.
    boolean x360 = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/lib/fr.solrivo", "x360", false);
    boolean y360 = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/lib/fr.solrivo", "y360", false);
    boolean maxInitScale = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/lib/fr.solrivo", "fill_screen", false);
    set360(x360, y360);
    setMaxInitScale(maxInitScale);
  }

  /**
   * Recomputes everything derived from source, screen, zoom and target origin in dependency order
   * and returns whether anything changed; callers pass a true result on to redraw. Once one stage
   * changes, each later stage runs too. In edit mode nothing happens and false is returned.
   */
  private boolean setParameters() {
    boolean change = false;
    if (!isInEditMode()) {

      if (Dump.debug) {
        Log.d(TAG, "setParameters");
        Log.d(TAG, "init: " + mInit);
        Log.d(TAG, "initScrollFactors: " + mInitScrollFactors);
      }

      if (change || !mSource.equals(mSourcePrevious)) {
        if (Dump.debug)
          Log.d(TAG, "source: " + mSource);
        mSourcePrevious.set(mSource);
        change = true;
      }

      if (change || !mScreen.equals(mScreenPrevious)) {

        if (Dump.debug)
          Log.d(TAG, "screen: " + mScreen);

        // On a resize after the first pass, the current position is captured as scroll factors
        // against the old screen size, swapped back in briefly because the getters read mScreen;
        // they are reapplied after the new scale so the same part of the content stays in view.
        if (!mInit) {
          mInitScrollFactors = true;
          int wScreen = mScreen.w;
          int hScreen = mScreen.h;
          mScreen.set(mScreenPrevious);
          mInitXScrollFactor = getXScrollFactor();
          mInitYScrollFactor = getYScrollFactor();
          mScreen.set(wScreen, hScreen);
        }

        // Example: screen 1080x1920 and source 2000x1000 give 0.54 and 1.92; plain fitting picks
        // 0.54 so the whole source shows, fill or wrap on both axes picks 1.92 so the screen is
        // covered, and a single wrapped axis uses its own ratio.
        float scaleW = (float) mScreen.w / mSource.w;
        float scaleH = (float) mScreen.h / mSource.h;
        if ((mX360 && mY360) || mMaxInitScale)
          mScale = Math.max(scaleW, scaleH);
        else {
          if (mX360)
            mScale = scaleW;
          else if (mY360)
            mScale = scaleH;
          else
            mScale = Math.min(scaleW, scaleH);
        }
        if (Dump.debug)
          Log.d(TAG, "scale: " + scaleW + " " + scaleH + " > " + mScale);
        if (mMaxInitScale) {
          // Centers the covering image: with the example above, x = (1080 - 3840) / 2 = -1380.
          mTarget.x = (mScreen.w - Math.round(mSource.w * mScale)) / 2;
          mTarget.y = (mScreen.h - Math.round(mSource.h * mScale)) / 2;
        }

        mScreenSize = mScreen.diagonal();

        if (mBitmap != null)
          mBitmap.recycle();
        // The offscreen bitmap matches the screen so dispatchDraw can compose wrapped copies into
        // it.
        mBitmap = Bitmap.createBitmap(mScreen.w, mScreen.h, Bitmap.Config.ARGB_8888);
        mCanvas.setBitmap(mBitmap);

        mScreenPrevious.set(mScreen);
        change = true;
      }

      if (change || mZoom != mZoomPrevious) {
        mZoomScale = mZoom * mScale;
        if (Dump.debug)
          Log.d(TAG, "zoom: " + mZoom + " mZoomScale: " + mZoomScale);
        // Target size is recomputed from the source and the combined scale each time rather than
        // scaled step by step, so rounding does not build up.
        mTarget.w = Math.round(mSource.w * mZoomScale);
        mTarget.h = Math.round(mSource.h * mZoomScale);
        mZoomPrevious = mZoom;
        change = true;
      }

      // Cleared before applying pending factors because setScrollFactors only stores them while
      // mInit is true.
      mInit = false;
      if (mInitScrollFactors) {
        // Cleared before the call since setScrollFactors can reach setParameters again through
        // doStableScreen, and a flag still set would apply the factors a second time.
        mInitScrollFactors = false;
        setScrollFactors(mInitXScrollFactor, mInitYScrollFactor, false);
      }

      if (change || !mTarget.equalsOrigin(mTargetPrevious)) {
        // Java % keeps the dividend's sign, so negatives are shifted up into [0, w). Example:
        // x=-250 and w=1000 give 750. An empty target, as with a GONE child, has nothing to wrap.
        if (mX360 && mTarget.w != 0)
          mTarget.x = mTarget.x % mTarget.w + (mTarget.x >= 0 ? 0 : mTarget.w);
        if (mY360 && mTarget.h != 0)
          mTarget.y = mTarget.y % mTarget.h + (mTarget.y >= 0 ? 0 : mTarget.h);
      }

      // Only while stable: content wider than the screen keeps covering it, with x in [screen.w -
      // target.w, 0], for example [-2000, 0] for 3000 over 1000; narrower content is centered.
      // During a touch this is skipped so the content can be pulled past its edges.
      if (mStable) {
        if (!mX360) {
          if (mTarget.w >= mScreen.w) {
            mTarget.x = Math.min(mTarget.x, 0);
            mTarget.x = Math.max(mTarget.x, mScreen.w - mTarget.w);
          } else
            mTarget.x = (mScreen.w - mTarget.w) / 2;
        }
        if (!mY360) {
          if (mTarget.h >= mScreen.h) {
            mTarget.y = Math.min(mTarget.y, 0);
            mTarget.y = Math.max(mTarget.y, mScreen.h - mTarget.h);
          } else
            mTarget.y = (mScreen.h - mTarget.h) / 2;
        }
      }

      // Only the origin is compared here because earlier stages already set change for size
      // changes; this stores the final target for the next comparison.
      if (change || !mTarget.equalsOrigin(mTargetPrevious)) {
        if (Dump.debug)
          Log.d(TAG, "target: " + mTarget);
        mTargetPrevious.set(mTarget);
        change = true;
      }

      if (Dump.debug)
        Log.d(TAG, "setParameters: " + change);

      if (Dump.debug) {
        Log.d(TAG, "setScrollFactors " + getXScrollFactor() + "," + getYScrollFactor() + "GET");
      }
    }
    return change;
  }

  private void notifyUserInteraction() {
    if (mWatcher != null)
      mWatcher.onUserInteraction();
  }

  // Layouts

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    if (Dump.debug)
      Log.d(TAG, "onLayout: " + (r - l) + "x" + (b - t));

    // Only a real size change triggers a full recompute; otherwise expanding children are just
    // laid out again at the current target size. A zero-size pass returns early and leaves the
    // previous state.
    if (changed) {
      int w = getWidth();
      int h = getHeight();
      if (w == 0 || h == 0)
        return;

      // Source size comes from the first visible child only; if every child is GONE it stays 0x0.
      mSource.set(0, 0);
      int count = getChildCount();
      for (int i = 0; i < count; i++) {
        View child = getChildAt(i);
        if (child.getVisibility() == GONE)
          continue;
        int wChild = child.getMeasuredWidth();
        int hChild = child.getMeasuredHeight();
        if (Dump.debug)
          Log.d(TAG, "child: " + wChild + "x" + hChild + " " + child);
        // get size of first child source
        mSource.w = wChild;
        mSource.h = hChild;
        break;
      }

      mScreen.set(w, h);
      setParameters();
      redraw();

    } else
      dispatchLayout();
  }

  /**
   * Children are placed at the view origin; their on-screen position comes from view scrolling in
   * redraw, not from child bounds.
   */
  private void dispatchLayout() {
    int count = getChildCount();
    for (int i = 0; i < count; i++) {
      View child = getChildAt(i);
      if (child.getVisibility() == GONE)
        continue;
      final LayoutParams lp = (LayoutParams) child.getLayoutParams();
      if (lp.expand)
        child.layout(0, 0, mTarget.w, mTarget.h);
    }
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    if (Dump.debug)
      Log.d(TAG, "dispatchDraw: " + Dump.dump(canvas));

    // Children are not drawn in edit mode
    if (!isInEditMode()) {
      if (mX360 || mY360) {
        Rect r = canvas.getClipBounds();
        int left = r.left;
        int top = r.top;
        int right = r.right;
        int bottom = r.bottom;

        int count = getChildCount();
        // Clears the previous frame, so areas no copy covers show black.
        mCanvas.drawColor(Color.BLACK);

        for (int eY = 0; eY < mYCount; eY++) {
          for (int eX = 0; eX < mXCount; eX++) {
            // With the scroll kept at minus the target origin by redraw, left is negative when the
            // content starts right of the view edge. Example: w=1000 and x=250 give left=-250, so
            // copy 0 fills bitmap columns 250 onward with content 0 to 749 and copy 1 fills
            // columns 0 to 249 with content 750 to 999.
            int dX = left + (eX) * mTarget.w;
            int dY = top + (eY) * mTarget.h;
            mCanvas.save(Canvas.MATRIX_SAVE_FLAG);
            mCanvas.translate(-dX, -dY);
            for (int i = 0; i < count; i++) {
              View child = getChildAt(i);
              if (child.getVisibility() == GONE)
                continue;
              child.draw(mCanvas);
            }
            mCanvas.restore();
          }
        }

        Rect src = new Rect(0, 0, right - left, bottom - top);
        canvas.drawBitmap(mBitmap, src, r, null);

      } else
        super.dispatchDraw(canvas);
    }
  }

  @Override
  public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
    // Widen the dirty rect so that wrapped copies are redrawn too
    if (mX360)
      dirty.left -= mTarget.w;
    if (mY360)
      dirty.top -= mTarget.h;

    return super.invalidateChildInParent(location, dirty);
  }

  /**
   * Turns target changes since the last redraw into layout and scroll: a new size relays out
   * children, a moved origin scrolls the view the opposite way. Example: x going from 0 to -200
   * gives scrollBy(200, 0), moving the content 200 pixels left.
   */
  private void redraw() {
    if (mTarget.w != mTargetLastRedraw.w || mTarget.h != mTargetLastRedraw.h)
      dispatchLayout();
    if (mTarget.x != mTargetLastRedraw.x || mTarget.y != mTargetLastRedraw.y) {
      int xScroll = mTarget.x - mTargetLastRedraw.x;
      int yScroll = mTarget.y - mTargetLastRedraw.y;

      scrollBy(-xScroll, -yScroll);
    }
    mTargetLastRedraw.set(mTarget);
  }

  // Event reception

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Own touches go to the gesture listener, which calls back into the watcher built in
    // setEventListener.
    return mEventListener.onTouchEvent(event);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent e) {
    int count = getChildCount();
    int x = (int) e.getX();
    int y = (int) e.getY();
    int xScroll = x + getScrollX();
    int yScroll = y + getScrollY();
    for (int i = 0; i < count; i++) {
      View child = getChildAt(i);
      if (child.getVisibility() == GONE)
        continue;

      child.getHitRect(mChildRect);

      for (int eY = 0; eY < mYCount; eY++) {
        for (int eX = 0; eX < mXCount; eX++) {
          int xEScroll = xScroll + eX * mTarget.w;
          int yEScroll = yScroll + eY * mTarget.h;
          if (mChildRect.contains(xEScroll, yEScroll)) {
            int xChild = xEScroll - child.getLeft();
            int yChild = yEScroll - child.getTop();
            // setLocation changes the shared event, so its coordinates are put back below before
            // this view handles it.
            e.setLocation(xChild, yChild);
            if (child.dispatchTouchEvent(e))
              return true;
          }
        }
      }
    }

    e.setLocation(x, y);
    return super.dispatchTouchEvent(e);
  }

  /**
   * Touch and pinch starts record baselines, drags and pinches apply offsets to them, and taps,
   * drag ends and flings hand over to stabilisation.
   */
  private void setEventListener() {
    mEventListener = new ScreenListener(new ScreenListener.Watcher() {
      @Override
      public boolean onAcceptTouch(Point p) {
        if (Dump.debug)
          Log.d(TAG, "onAcceptTouch " + p);
        // A new touch stops any running glide or zoom animation, so the baseline below is taken
        // from wherever the target stopped.
        mZoomVariation.cancel();
        mMoveVariation.cancel();
        notifyUserInteraction();
        boolean acceptTouch = targetContains(p);
        if (acceptTouch) {
          mTouchStart.set(p.x, p.y);
          mTargetStart.set(mTarget);
          mZoomStart = mZoom;
          // Turning off clamping lets the drag carry the content past its edges until
          // stabilisation brings it back.
          doUnstableScreen();
        }
        return acceptTouch;
      }

      @Override
      public void onSingleTap() {
        if (Dump.debug)
          Log.d(TAG, "onSingleTap");
        doStableScreen();
      }

      @Override
      public void onDoubleTap() {
        if (Dump.debug)
          Log.d(TAG, "onDoubleTap");
        doDoubleTapZoom();
      }

      @Override
      public void onLongPress() {
        if (Dump.debug)
          Log.d(TAG, "onLongPress");
      }

      @Override
      public void onDrag(Point p) {
        if (Dump.debug)
          Log.d(TAG, "onDrag " + p);
        // The delta from the touch start is applied to the start target, so each move event sets
        // an absolute position.
        int xDelta = p.x - mTouchStart.x;
        int yDelta = p.y - mTouchStart.y;
        doDrag(xDelta, yDelta);
      }

      @Override
      public boolean onAcceptPinch(Point p, float d) {
        if (Dump.debug)
          Log.d(TAG, "onAcceptPinch " + p + " " + d);
        mTouchStart.set(p.x, p.y);
        mDistanceStart = d;
        mTargetStart.set(mTarget);
        mZoomStart = mZoom;
        return true;
      }

      @Override
      public void onPinch(Point p, float d) {
        if (Dump.debug)
          Log.d(TAG, "onPinch " + p + " " + d);
        int xDelta = p.x - mTouchStart.x;
        int yDelta = p.y - mTouchStart.y;
        float distanceDelta = d - mDistanceStart;
        // Example: a measure of 1000 and fingers 200 further apart give 1.2, raised to about 1.36
        // and multiplied into the zoom at pinch start; moving the finger midpoint also pans by its
        // offset.
        float factor = (mScreenSize + distanceDelta) / mScreenSize;
        factor = (float) Math.pow(factor, PINCH_ZOOM_EXPONENT);
        doZoom(xDelta, yDelta, factor);
      }

      @Override
      public void onEndPinch() {
        if (Dump.debug)
          Log.d(TAG, "onEndPinch");
      }

      @Override
      public void onResumeDrag(Point p) {
        if (Dump.debug)
          Log.d(TAG, "onResumeDrag " + p);
        // A fresh baseline at the current target makes the drag continue from where the content is
        // now rather than from the earlier touch start.
        mTouchStart.set(p.x, p.y);
        mTargetStart.set(mTarget);
      }

      @Override
      public void onFling(float xSpeed, float ySpeed) {
        if (Dump.debug)
          Log.d(TAG, "onFling " + xSpeed + "," + ySpeed);

        // Calculate time to stop
        long duration = (long) (Math.round(Math.sqrt(xSpeed * xSpeed + ySpeed * ySpeed)) / GAMMA_FLING);
        if (duration == 0)
          doStableScreen();
        else {
          duration = Math.min(duration, MAX_FLING_DURATION);
          // Half the speed times the duration is the distance of a motion slowing evenly to rest:
          // speed 2 over 100 gives a 100-pixel glide. The duration reaches the 3000 cap once the
          // rounded speed is 60.
          int xDelta = (int) (xSpeed * duration / 2);
          int yDelta = (int) (ySpeed * duration / 2);
          doStableScreen(xDelta, yDelta, duration);
        }
      }

      @Override
      public void onEndDrag() {
        if (Dump.debug)
          Log.d(TAG, "onEndDrag");
        doStableScreen();
      }
    });
  }

  private boolean targetContains(Point p) {
    // Edges are inclusive, and a wrapped axis accepts any coordinate since its content repeats
    // across the view.
    return (mX360 || (p.x >= mTarget.x && p.x <= mTarget.x + mTarget.w)) && (mY360 || (p.y >= mTarget.y && p.y <= mTarget.y + mTarget.h));
  }

  private void doDrag(int xDelta, int yDelta) {
    mTarget.x = mTargetStart.x + xDelta;
    mTarget.y = mTargetStart.y + yDelta;
    if (setParameters())
      redraw();
  }

  public float getZoom() {
    return mZoom;
  }

  /** Zooms back to 1 first, so the scroll to the start is taken from the reset size and stays. */
  public void resetZoomAndPosition() {
    // A factor of 0 makes the zoom 0, which the lower bound lifts to 1; the position still comes
    // from the last touch baseline until zero scroll factors place it at the start edges.
    doZoom(0, 0, 0);
    setScrollFactors(0, 0, false);
  }

  protected void doZoom(int xDelta, int yDelta, float factor) {
    // The new zoom is the baseline zoom times factor, clamped to [1, mMaxZoom]; ratio is the
    // change actually applied after clamping.
    mZoom = mZoomStart * factor;
    mZoom = Math.max(mZoom, 1);
    if (mMaxZoom != NO_MAX_ZOOM)
      mZoom = Math.min(mZoom, mMaxZoom);
    // The origin is scaled about the touch start so the content point under it stays put: start x
    // 0, touch 500 and ratio 2 give x -500, leaving content point 1000 at screen 500.
    float ratio = mZoom / mZoomStart;
    // Centering on pinch
    mTarget.x = Math.round(mTargetStart.x * ratio + mTouchStart.x * (1 - ratio));
    mTarget.y = Math.round(mTargetStart.y * ratio + mTouchStart.y * (1 - ratio));
    // Moving with center
    mTarget.x += xDelta;
    mTarget.y += yDelta;
    if (setParameters())
      redraw();
  }

  private void doDoubleTapZoom() {
    if (VARIATIONS) {
      float zoomFactor = 2f;
      // Animates the factor from 1 to 2, so doZoom doubles the zoom from the baseline taken at the
      // last accepted touch or pinch, about that recorded point.
      mZoomVariation.start(new float[] { 1 }, new float[] { zoomFactor });
    }
  }

  private void doUnstableScreen() {
    // Turns clamping off and recomputes, so a target already out of bounds stays where it is for
    // the gesture.
    mStable = false;
    setParameters();
    redraw();
  }

  private void doStableScreen() {
    if (VARIATIONS)
      doStableScreen(0, 0, mMoveVariationDuration);
    else
      endStableScreen();
  }

  /**
   * Moves by the requested offset, then lets a stable setParameters clamp or center the result; if
   * that changed anything, the target is animated from its previous value to the result instead of
   * jumping. A duration of 0 settles at once.
   */
  private void doStableScreen(int xDelta, int yDelta, long duration) {
    mTargetStart.set(mTarget);
    mTarget.x += xDelta;
    mTarget.y += yDelta;
    if (VARIATIONS && duration > 0) {
      mStable = true; // To consider just moved stable
      if (setParameters()) {
        // On a wrapped axis the modulo in setParameters may shift the origin by a whole width;
        // restoring the raw sum makes the animation move by exactly the requested delta rather
        // than across the wrap.
        if (mX360)
          mTarget.x = mTargetStart.x + xDelta;
        if (mY360)
          mTarget.y = mTargetStart.y + yDelta;
        // Clamping stays off while animating so intermediate positions are not pulled into bounds;
        // the move variation's onEnd makes the screen stable again.
        mStable = false;
        mMoveVariation.setDuration(duration);
        mMoveVariation.start(new float[] { mTargetStart.x, mTargetStart.y }, new float[] { mTarget.x, mTarget.y });
      } else
        redraw();
    } else
      endStableScreen();
  }

  private void endStableScreen() {
    mStable = true;
    setParameters();
    redraw();
  }

  private void setVariations() {
    if (VARIATIONS) {

      // The move variation drives the target origin through two-value arrays; the zoom variation
      // drives a single zoom factor through doZoom.
      mMoveVariation = new ValuesVariation(new ValuesVariation.Watcher() {

        @Override
        public void onStart() {
        }

        @Override
        public void onRepeat(float[] values) {
          // Values are truncated to whole pixels.
          mTarget.x = (int) values[0];
          mTarget.y = (int) values[1];
          if (setParameters())
            redraw();
        }

        @Override
        public void onEnd() {
          endStableScreen();
        }
      });
      mMoveVariation.setSkipLateSteps(true);
      mMoveVariation.setValueConversion(new ValuesVariation.FadeOutConversion());
      mMoveVariationDuration = mMoveVariation.getDuration();

      mZoomVariation = new ValuesVariation(new ValuesVariation.Watcher() {

        @Override
        public void onStart() {
        }

        @Override
        public void onRepeat(float[] values) {
          float factor = values[0];
          doZoom(0, 0, factor);
        }

        @Override
        public void onEnd() {
          // Launch stabilisation after last repeat
          Handler h = new Handler();
          Runnable r = new Runnable() {
            @Override
            public void run() {
              doStableScreen();
            }
          };
          // Posting with no delay runs stabilisation as a later message on this thread's looper
          // rather than inside the variation's callback.
          h.postDelayed(r, 0);
        }
      });
      mZoomVariation.setSkipFirstStep(true);
      mZoomVariation.setSkipLateSteps(true);
    }
  }

  /**
   * On a non-wrapped axis, factor 0 puts the content's start edge at the view's start and 1 puts
   * its far edge at the view's far side; a negative factor leaves that axis alone. Before the
   * first layout the factors are only stored for setParameters to apply.
   */
  public void setScrollFactors(float wFactor, float hFactor, boolean variation) {
    if (Dump.debug) {
      Log.d(TAG, "setScrollFactors " + wFactor + "," + hFactor);
      Log.d(TAG, "init: " + mInit);
    }
    if (mInit) {
      mInitScrollFactors = true;
      mInitXScrollFactor = wFactor;
      mInitYScrollFactor = hFactor;
    } else {
      int xDelta = 0, yDelta = 0;
      if (wFactor >= 0) {
        if (mX360) {
          // On a wrapped axis the factor picks the content point at the view's center: 1 - f of
          // the width is added to half the screen and reduced modulo the width, and the delta is
          // turned the other way when that is shorter. Example: w=1000, x=100 and a goal of 950
          // give 850, taken as -150.
          int tScrollX = mScreen.w / 2 + Math.round(mTarget.w * (1 - wFactor));
          tScrollX = tScrollX % mTarget.w;
          xDelta = tScrollX - mTarget.x;
          if (Math.abs(xDelta) > mTarget.w / 2) {
            int moreDelta = xDelta >= 0 ? 1 : -1;
            xDelta = xDelta - moreDelta * mTarget.w;
          }
        } else {
          int tScrollX = Math.round((mScreen.w - mTarget.w) * wFactor);
          xDelta = tScrollX - mTarget.x;
        }
      }
      if (hFactor >= 0) {
        if (mY360) {
          int tScrollY = mScreen.h / 2 + Math.round(mTarget.h * (1 - hFactor));
          tScrollY = tScrollY % mTarget.h;
          yDelta = tScrollY - mTarget.y;
          if (Math.abs(yDelta) > mTarget.h / 2) {
            int moreDelta = yDelta >= 0 ? 1 : -1;
            yDelta = yDelta - moreDelta * mTarget.h;
          }
        } else {
          int tScrollY = Math.round((mScreen.h - mTarget.h) * hFactor);
          yDelta = tScrollY - mTarget.y;
        }
      }
      if (xDelta != 0 || yDelta != 0) {
        // Without animation, duration 0 makes doStableScreen settle immediately.
        long duration = (VARIATIONS && variation) ? mMoveVariationDuration : 0;
        doStableScreen(xDelta, yDelta, duration);
        if (Dump.debug)
          Log.d(TAG, "setScrollFactors " + getXScrollFactor() + "," + getYScrollFactor() + "GET");
      }
    }
  }

  /**
   * Inverse of setScrollFactors; 0 before initialisation, and 0 when content and screen widths
   * match, where the division would be by zero. A stable non-wrapped target gives values from 0 to
   * 1, with centered narrow content at 0.5.
   */
  public float getXScrollFactor() {
    float xFactor = 0f;
    if (!mInit) {
      if (mX360)
        xFactor = 1f - (float) (mTarget.x - mScreen.w / 2) / mTarget.w;
      else {
        if (mScreen.w != mTarget.w)
          xFactor = (float) mTarget.x / (mScreen.w - mTarget.w);
      }
    }
    return xFactor;
  }

  /**
   * Vertical counterpart of getXScrollFactor, using heights.
   */
  public float getYScrollFactor() {
    float yFactor = 0f;
    if (!mInit) {
      if (mY360)
        yFactor = 1f - (float) (mTarget.y - mScreen.h / 2) / mTarget.h;
      else {
        if (mScreen.h != mTarget.h)
          yFactor = (float) mTarget.y / (mScreen.h - mTarget.h);
      }
    }
    return yFactor;
  }

  /**
   * Returns the live rectangle, not a copy.
   */
  public Rectangle getTarget() {
    return mTarget;
  }
}
