package fr.solrivo.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import fr.solrivo.bitmap.BitmapProvider;
import fr.solrivo.debug.Dump;
import fr.solrivo.deepzoom.ScreenListener;
import fr.solrivo.deepzoom.ValuesVariation;
import fr.solrivo.geometry.Rectangle;
import fr.solrivo.geometry.Size;

/** simple image gallery control with deep zoom
 * 
 *  MODEL:
 * - one Gallery
 * - N images
 * 
 *  VIEW:
 * - manages a source rectangle, and maps it to destination screen
 * - scale=screen/source
 * 
 *  EVENTS:
 * - drag (moves source rectangle, then end of drag change image on borders)
 * - zoom (expands source rectangle in realtime), the moves source rectangle
 * 
 */
public class GalleryView extends View
{
	// tag for debug
	static private final String TAG="GalleryView";

	// value indicating no maxZoom (infinite zoom)
	static public final int NO_MAX_ZOOM=-1;
	
	// model: background color, max zoom, screen area
	private Display mDisplay;
	private int mBackgroundColor=Color.BLACK;
	private int mMaxZoom=NO_MAX_ZOOM;	

	// model: bitmaps
	private BitmapProvider[]  mImageBitmaps; // bitmap providers
		
	// model: images
	private Image[] mImages;				 // joints image info and bitmap
	private int mImagesCount;				 // N images
	private int mIndex;  					 // index of current image (in view)

	// view
	private Size mScreen;					 //  new screen size (in pixels)
	private Rectangle mImageStart;			 //  start image position
	private Point mTouchStart;	             //  start touch position

	// property
	private boolean mFullscreen;
	
	// events
	private ScreenListener mScreenListener;	   // screen event listener
	private ValuesVariation mMoveVariation;    // move image variation
	private ValuesVariation mZoomVariation;    // zoom image variation
	
	// view: current values
	private int mIndexPrevious;
	private Rectangle mImagePrevious;
	private Size mScreenPrevious;		     // previous screen size (in pixels)	
	private float mZoomPrevious;

	// view
	private int mAlphaOthers;				  // adjacent images opacity
	private boolean mStable;					  
	private int mDelta;

	// computed values
	private Image mImage;					 //  image in screen coords
	private int mScreenSize;				 //  screen size (diagonal)
	private float mZoomStart;

	// painting
	private Paint mPaint;

	/** watcher for gallery
	 */
	static public interface Watcher
	{
		public void onChangeIndex(int index);
	}

	// watcher
	private Watcher mWatcher;

	// exponent applied to the pinch zoom factor
	private static final float PINCH_ZOOM_EXPONENT=1.7f;

	// variations
	static private final boolean VARIATIONS=true;

	/** image view 
	 */
	private class Image extends Rectangle
	{
		// bitmap provider
		public BitmapProvider  mBitmapProvider; // bitmap provider
	
		// bitmap
		public Bitmap mBitmap;		// image bitmap
		public int    mWBitmap;		// image bitmap width
		public int    mHBitmap;		// image bitmap height

		// bitmap scaling (in screen, eg image.w=BitmapW*scale at zoom 1.0)
		public float mScale;	

		// zoom (default is 1.0). zooming is between 1.0 and maxZoom
		public float mZoom;

		/** constructor with bitmap provider as param
		 */
		public Image(BitmapProvider bitmapProvider)
		{
			mBitmapProvider=bitmapProvider;
		}
		
		/** get bitmap size
		 */
		public Size getBitmapSize()
		{
			return mBitmapProvider.getSize();
		}		
		
		/** get bitmap (create)
		 */
		public Bitmap getBitmap()
		{
			// The bitmap is loaded lazily and cached until clearBitmap.
			if ((mBitmap==null)&&(mBitmapProvider!=null))
				mBitmap=mBitmapProvider.getBitmap();
				
			if (mBitmap==null)
				Log.e(TAG, "cannot get bitmap");
			return mBitmap;
		}

		/** clear bitmap
		 */
		public void clearBitmap()
		{
			if (mBitmap!=null)
			{
				// A recycled bitmap cannot be drawn, so the reference is dropped and getBitmap
				// fetches it again.
				mBitmap.recycle();
				mBitmap=null;
			}
		}
	}

	/** constructor
	 */
	public GalleryView(Context context)
	{
		super(context);
		// The context must be an Activity, or this cast throws.
		mDisplay=((Activity)context).getWindowManager().getDefaultDisplay();
		init();
	}

	/** constructor
	 */
	public GalleryView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mDisplay=((Activity)context).getWindowManager().getDefaultDisplay();
		init();
	}

	/** constructor
	 */
	public GalleryView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mDisplay=((Activity)context).getWindowManager().getDefaultDisplay();
		init();
	}

	/** set images as bitmap providers (and init images)
	 */
	public void setImages(BitmapProvider[] imageBitmaps)
	{
		mImageBitmaps=imageBitmaps;
		initImages();
	}	

	/**	set background color
	 */
	@Override
	public void setBackgroundColor(int color)
	{
		mBackgroundColor=color;
	}	

	/**	set watcher
	 */
	public void setWatcher(Watcher watcher)
	{
		mWatcher=watcher;
	}
	
	/**	set max zoom
	 */
	public void setMaxZoom(int maxZoom)
	{
		mMaxZoom=maxZoom;
	}

	/**	get max zoom
	 */
	public int getMaxZoom()
	{
		return mMaxZoom;
	}

	/**	set fullscreen mode
	 */
	public void setFullscreen(boolean fullscreen)
	{
		mFullscreen=fullscreen;
	}	
	
	/** clear bitmap list
	 */
	public void clearBitmaps()
	{
		if (mImageBitmaps==null) return;

		for (int i=0; i<mImagesCount; i++)
		{
			Image image=mImages[i];
			image.clearBitmap();
		}
	}

	/**	init view objects
	 */
	private void init()
	{
		if (Dump.debug) Log.d(TAG, "init");
		
		// create new objects
		mPaint=new Paint();
		mScreen=new Size();
		mScreenPrevious=new Size();
		mImagePrevious=new Rectangle();
		mImageStart=new Rectangle();
		mTouchStart=new Point();

		setEventListener();
		setVariations();

		// note: screen info not ready here
	}

	/** init images from bitmap providers
	 */
	private void initImages()
	{
		if (Dump.debug) Log.d(TAG, "initImages");

		// This must run before mImages and mImagesCount are replaced, since it walks the old
		// array. On the first call the count is 0 and the loop does nothing.
		clearBitmaps();

		// init data
		mIndex=0;
		mImagesCount=mImageBitmaps.length;
		mImages=new Image[mImagesCount];
		mStable=true;
		
		for (int i=0; i<mImagesCount; i++)
		{
			Image image=new Image(mImageBitmaps[i]);
			image.mZoom=1.0f;			
			Size size=image.getBitmapSize();
			image.mWBitmap=size.w;
			image.mHBitmap=size.h;
			if (Dump.debug) Log.d(TAG, "image: ("+i+") "+image.mWBitmap+"x"+image.mHBitmap);
			mImages[i]=image;
		}
		
		// reset forces every step, including the index watcher notification for index 0.
		setParameters(true);
	}

	/** get image relative to current index
	 */
	private Image getImage(int delta)
	{
		int index=mIndex+delta;  // index of image
		// Returns null outside the image range, so callers skip missing neighbours at both ends.
		return ((index>=0)&&(index<=mImagesCount-1))?
		mImages[index]:null;
	}

	/** return true if index+delta is valid
	 */
	private boolean isDeltaValid(int delta)
	{
		int index=mIndex+delta;  // index of image
		return (index>=0)&&(index<mImagesCount);
	}
	
	/** update image position and scale (cached) 
	 * 
	 *  ALGORITHM
	 * 1. get new index, size, zoom, position
	 *    if (new index=old index) AND
	 *       (new size=old size) AND
	 *       (new zoom=old zoom) AND
	 *       (new image_pos=old image_pos) then done
	 * 2. create/get current image
	 * 3. for adjacent images:
	 *    create/get adjacent image
	 *    if (new size=old size) then get/set adjacent pos from cache cur pos 
	 *                                   else compute adjacent pos 
	 * 4. clear previous images
	 */
	private boolean setParameters()
	{
		return setParameters(false);
	}
	
	private boolean setParameters(boolean reset)
	{
		// No layout is computed in the layout editor.
		if (isInEditMode()) return false;
		// Nothing is computed before setImages has provided images.
		if (mImagesCount==0) return false;

		boolean bSet=false;
		
		// 1. handle index
		if (reset)
			bSet=true;
		
		// The watcher is notified on reset or whenever the index really changed.
		if ((reset)||(mIndex!=mIndexPrevious))
		{
			if (Dump.debug) Log.d(TAG, "index: "+mIndex);

			// release bitmaps of non-adjacent images
			for (int i=0; i<mImagesCount; i++)
			{
				Image image=mImages[i];
				// Only the current image and its two neighbours keep bitmaps. The others are
				// recycled and reloaded from their provider on demand.
				if (Math.abs(mIndex-i)>1)
					image.clearBitmap();
			}

			if (mWatcher!=null)
				mWatcher.onChangeIndex(mIndex);

			// mIndex must be within 0..mImagesCount-1 here. setIndex does not check it.
			mImage=mImages[mIndex];
			mIndexPrevious=mIndex;
			bSet=true;
		}

		// 2. handle screen change
		if ((bSet)||(!mScreen.equals(mScreenPrevious)))
		{
			if (Dump.debug) Log.d(TAG, "screen: "+mScreen);

			// handle scale of all images
			for (int delta=-1; delta<=+1; delta++)
			{
				Image image=getImage(delta);
				if (image==null) continue;

				// min fits the whole bitmap in the screen, and max fills the screen and crops. For
				// example, a 1080x1920 screen and a 2000x1000 bitmap give sX=0.54 and sY=1.92.
				float sX=(float)mScreen.w/image.mWBitmap;
				float sY=(float)mScreen.h/image.mHBitmap;

				// fullscreen: scale (cut black horizontal parts) 
				if (mFullscreen)
					image.mScale=Math.max(sX, sY);
				else
					image.mScale=Math.min(sX, sY);

				if (Dump.debug) Log.d(TAG, "scale: ("+(mIndex+delta)+") "+sX+" "+sY+" > "+image.mScale);
			}

			// note: careful! screen size is not fixed after start..
			mScreenSize=mScreen.diagonal();

			// store for next step
			mScreenPrevious.set(mScreen);
			bSet=true;
		}	

		// 3. handle zoom / scale change
		if ((bSet)||(mImage.mZoom!=mZoomPrevious))
		{
			// On-screen size is bitmap size * zoom * fit scale. For example, 2000 px * 1.5 * 0.54
			// gives 1620 px.
			float fZoom=mImage.mZoom*mImage.mScale;
			if (Dump.debug) Log.d(TAG, "zoom: "+mImage.mZoom+" mZoomScale: "+fZoom);

			// image: compute screen size with new scale
			mImage.w=Math.round(mImage.mWBitmap*fZoom);
			mImage.h=Math.round(mImage.mHBitmap*fZoom);

			// store for next step
			mZoomPrevious=mImage.mZoom;
			bSet=true;
		}

		// 4. handle pos change
		if (mStable)
		{
			// pos change: image and views
			if (mImage.w>=mScreen.w)
			{
				// An image wider than the screen is kept within [screenW-w, 0] so no gap shows at
				// its edges. A narrower one is centered.
				mImage.x=Math.min(mImage.x, 0);
				mImage.x=Math.max(mImage.x, mScreen.w-mImage.w);
			}
			else // image narrower than screen
				mImage.x=(mScreen.w-mImage.w)/2;

			if (mImage.h>=mScreen.h)
			{
				mImage.y=Math.min(mImage.y, 0);
				mImage.y=Math.max(mImage.y, mScreen.h-mImage.h);
			}
			else	// image narrower than screen
				mImage.y=(mScreen.h-mImage.h)/2;
		}
			
		// 5. handle images change
		if ((bSet)||(!mImage.equalsOrigin(mImagePrevious)))
		{
			if (Dump.debug) Log.d(TAG, "image: "+mImage);

			// position adjacent images
			for (int delta=-1; delta<=+1; delta++)
			{
				Image image=getImage(delta);
				if (image==null) continue;

				// Each side image is spaced by half the horizontal margin of the current one plus
				// half its own. For example, with both narrower than the screen and centered, the
				// next image starts at screenW+(screenW-w)/2, exactly one screen to the right.
				int currentMargin=Math.max((mScreen.w-mImage.w)/2, 0);

				if (delta!=0)
				{
					// adjacent image: compute size 
					float nZoom=image.mZoom*image.mScale;
					image.w=Math.round(image.mWBitmap*nZoom);
					image.h=Math.round(image.mHBitmap*nZoom);

					// adjacent image: compute side pos  
					int adjacentMargin=Math.max((mScreen.w-image.w)/2, 0);
					switch (delta)
					{
					case -1:
						image.x=mImage.x-image.w-currentMargin-adjacentMargin;
						break;
					case +1:
						image.x=mImage.x+mImage.w+currentMargin+adjacentMargin;
						break;
					}

					// adjacent image: change y pos: pos change
					if (image.h>=mScreen.h)
					{
						image.y=Math.min(image.y, 0);
						image.y=Math.max(image.y, mScreen.h-image.h);
					}
					else // image narrower than screen
						image.y=(mScreen.h-image.h)/2;
				}

				if (Dump.debug) Log.d(TAG, "image: ("+(mIndex+delta)+") "+"zoom="+image.mZoom+" "+image);
			}

			// store for next step
			mImagePrevious.set(mImage);
			bSet=true;
		}

		// DEBUG ONLY
		if (Dump.debug) Log.d(TAG, "setParameters: "+bSet);

		return bSet;
	}

	/** handles layout change (especially in screen metrics)
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom)
	{
		if (Dump.debug) Log.d(TAG, "onLayout: " + (right - left) + "x" + (bottom - top));
		
		// in case of orientation changed
		super.onLayout(changed, left, top, right, bottom);

		// get width/height
		int nWidth=getWidth();
		int nHeight=getHeight();

		// set new parameters
		mScreen.set(nWidth,  nHeight);
		// The screen size is known only from layout on, and may change with orientation.
		setParameters();

		// draw
		redraw();
	}

	/** draws view (especially on zoom)
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{		
		if (Dump.debug) Log.d(TAG, "onDraw");

		super.onDraw(canvas);

		// clear canvas with default background color
		canvas.drawColor(mBackgroundColor);
		if (mImagesCount==0) return;

		// draw visible images 
		for (int delta=-1; delta<=+1; delta++)
		{
			// get image
			Image image=getImage(delta);
			if (image==null) continue;

			// manage opacity (cur is opaque)
			Paint paint=null;
			if (delta!=0)
			{
				paint=mPaint;
				// Side images share mPaint for their alpha. The current image is drawn with no
				// paint, fully opaque.
				paint.setAlpha(mAlphaOthers);
			}

			// load bitmap if it doesn't exist
			if (image.mBitmap==null)
				image.getBitmap();

			// draw bitmap
			if (image.mBitmap!=null)
			{
				Rect rect=image.getRect(); 
			
				if (mFullscreen)
					rect.left=0-(rect.width()/2-mScreen.w/2);
        		
				canvas.drawBitmap(image.mBitmap, null, rect, paint);
			}						
		}			
	}

	/**	request new view draw
	 */
	private void redraw()
	{
		invalidate();
	}	

	/** event listener (tap, doubletap, drag, fling/resume, pinch)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean bHandled=mScreenListener.onTouchEvent(event);
		if (bHandled)
		{
			TouchDelegate delegate=getTouchDelegate();
			if (delegate!=null)
			{
				delegate.onTouchEvent(event);
			}
			return true;
		}
		else
			return super.onTouchEvent(event);		
	}	
	
	/** create listener
	 */
	private void setEventListener()
	{
		mScreenListener=new ScreenListener(new ScreenListener.Watcher()
		{
			// parameters
			private float mDistanceStart;
			
			@Override
			public boolean onAcceptTouch(Point touch)
			{
				if (Dump.debug) Log.d(TAG, "onAcceptTouch "+touch);				
				// Without images no gesture is accepted.
				if (mImagesCount==0) return false;
				
				// A new touch stops any running move or zoom animation so the finger takes over.
				mMoveVariation.cancel();
				mZoomVariation.cancel();
				
				mTouchStart.set(touch.x, touch.y);
				// Start image and zoom are the reference for drag and zoom offsets.
				mImageStart.set(mImage);
				mZoomStart=mImage.mZoom;

				// Side images become fully visible and positions stay unclamped while the finger
				// moves.
				doUnstableScreen();
				return true;	
			}

			@Override
			public void onSingleTap()
			{
				if (Dump.debug) Log.d(TAG, "onSingleTap");
				
				doStableScreen();
			}

			@Override
			public void onDoubleTap()
			{
				if (Dump.debug) Log.d(TAG, "onDoubleTap");
				
				doDoubleTapZoom();
			}

			@Override
			public void onLongPress()
			{
				if (Dump.debug) Log.d(TAG, "onLongPress");				
			}

			@Override
			public void onDrag(Point to)
		    {
				if (Dump.debug) Log.d(TAG, "onDrag "+to);
				
				// compute offset
				int xDelta=to.x-mTouchStart.x;
				int yDelta=to.y-mTouchStart.y;
				
				doDrag(xDelta, yDelta);
			}

			@Override
			public boolean onAcceptPinch(Point touch, float distance)
		    {
				if (Dump.debug) Log.d(TAG, "onAcceptPinch "+touch+" "+distance);

				// A pinch starts only when its point lies on the current image.
				boolean bStartZoom=mImage.contains(touch);
				if (bStartZoom)
				{					
					mTouchStart.set(touch.x, touch.y);
					mDistanceStart=distance;
					mImageStart.set(mImage);
					mZoomStart=mImage.mZoom;
				}				
				return bStartZoom;
		    }

			@Override
			public void onPinch(Point touch, float distance)
		    {
				if (Dump.debug) Log.d(TAG, "onPinch "+touch+" "+distance);

				// compute offset
				int xDelta=touch.x-mTouchStart.x;
				int yDelta=touch.y-mTouchStart.y;
						
				// compute zoom
				float fDistanceDelta=distance-mDistanceStart;

				// Pinch zoom is the change in finger distance relative to the screen diagonal,
				// raised to PINCH_ZOOM_EXPONENT. For example, a diagonal of 1000 with fingers 200
				// px further apart gives 1200/1000=1.2, and 1.2^1.7 is about 1.36.
				float fZoomFactor=(mScreenSize+fDistanceDelta)/mScreenSize; 
				
				fZoomFactor=(float)Math.pow(fZoomFactor, PINCH_ZOOM_EXPONENT); 
				
				doZoom(xDelta, yDelta, fZoomFactor);
		    }

			@Override
			public void onEndPinch()
		    {
				if (Dump.debug) Log.d(TAG, "onEndPinch");				
		    }

			@Override
			public void onResumeDrag(Point touch)
			{
				if (Dump.debug) Log.d(TAG, "onResumeDrag "+touch);
				
				// Dragging resumes from the current position, not from where the previous drag
				// began.
				mTouchStart.set(touch.x, touch.y);
				mImageStart.set(mImage);
			}
			
			@Override
			public void onFling(float xVel, float yVel)
			{
				if (Dump.debug) Log.d(TAG, "onFling "+xVel+","+yVel);

				int nDirection=(xVel>=0)?+1:-1;				
				doFling(nDirection, xVel);
			}		

			@Override
			public void onEndDrag()
			{
				if (Dump.debug) Log.d(TAG, "onEndDrag");
				doStableScreen();				
			}
		});		
	}

	/** drag: move image in current view
	 * 
	 *  animation : image and subimages
	 */
	private void doDrag(int xDelta, int yDelta)
	{
		mImage.x=mImageStart.x+xDelta;
		// Vertical drag applies only while the image covers the screen width. Otherwise the touch
		// reference follows the finger, so that vertical motion is dropped and does not jump in
		// later.
		if ((mImage.x<=0)&&(mImage.x+mImage.w>=mScreen.w))
			mImage.y=mImageStart.y+yDelta;
		else
			mTouchStart.y+=yDelta;
		
		// check parameters
		if (setParameters())
			redraw();
	}

	/** fling: change current image, unless the zoomed image is not on a side
	 * 
	 *  animation image move image and next or prev image
	 */
	private void doFling(int nDirection, float velocityX)
	{
		// zoomed and not on a side: only stabilize current image
		if ((mImage.mZoom!=1.0f)&&
			(mImageStart.x!=0)&&(mImageStart.x!=mScreen.w-mImage.w))
		{
			// A zoomed image that is not against a left or right edge only snaps back and does not
			// change image.
			doStableScreen();
		}
		else
		{
			// A positive x velocity (fling to the right) brings in the previous image, so the
			// direction is inverted.
			nDirection=-nDirection;
			doStableScreen(nDirection);
		}
	}

	/** zoom: change zoom
	 * 
	 *  animation : image and subimages
	 */
	private void doZoom(int xDelta, int yDelta, float fZoomFactor)
	{
		// Zoom is always relative to mZoomStart, captured when the touch or pinch was accepted,
		// and is clamped to 1.0 and, if set, to mMaxZoom.
		mImage.mZoom=mZoomStart*fZoomFactor;
		mImage.mZoom=Math.max(mImage.mZoom, 1.0f);
		if (mMaxZoom!=NO_MAX_ZOOM)
			mImage.mZoom=Math.min(mImage.mZoom, mMaxZoom);

		// new center=C2=f*C1+(1-f)*M 

		// zoom ratio between new and start zoom
		float factor=mImage.mZoom/mZoomStart;
		
		// new center=old center + D1-D0
		// x=AX1+BX0 or A=factor B=1-factor
		mImage.x=Math.round(factor*mImageStart.x+(1-factor)*mTouchStart.x);
		mImage.y=Math.round(factor*mImageStart.y+(1-factor)*mTouchStart.y);

		// then add drag delta (if two fingers used together)
		mImage.x+=xDelta;
		mImage.y+=yDelta;

		if (setParameters())
			redraw();
	}

	/** doubletap
	 */
	private void doDoubleTapZoom()
	{
		// The double tap animates the factor from 1 to 2 against mZoomStart, doubling the zoom
		// captured at the last accepted touch, within mMaxZoom.
		mZoomVariation.start(
			new float[] {1.0f},
			new float[] {2.0f});
	}
	
	/** show adjacent images and allow free moves
	 */
	private void doUnstableScreen()
	{
		mAlphaOthers=255;
		
		mStable=false;
		setParameters();
		redraw();			
	}
		
	/** change image: if picture should be changed, stop the current move and start a new move
	 * 
	 *  animation 
	 *   
	 */
	private void doStableScreen()
	{
		doStableScreen(0);
	}

	/** change image: if picture should be changed, stop the current move and start a new move
	 * 
	 *  animation
	 */
	private void doStableScreen(int nMoveDelta)
	{
		if (nMoveDelta==0)
		{
			// A left edge past the screen middle selects the previous image, and a right edge
			// before the middle selects the next one.
			if (mImage.x>=mScreen.w/2) nMoveDelta=-1;
			if (mImage.x+mImage.w<=mScreen.w/2) nMoveDelta=+1;
		}
		
		// At the first or last image the index stays, and the image still snaps back below as a
		// move of 0, so its zoom is kept.
		if ((nMoveDelta!=0)&&(isDeltaValid(nMoveDelta)))
		{			
			// new index
			mIndex+=nMoveDelta;

			// first: go stable with new index
			setParameters();
		}
		else
			nMoveDelta=0;

		// keep away previous move data
		mImageStart.set(mImage);

		// second: do move with new stable values
		mDelta=nMoveDelta;
		mStable=true;
		// With mStable true, setParameters clamps or centers mImage into its resting place.
		// mImageStart keeps the pre-clamp position as the animation start, and side images fade
		// from mAlphaOthers to 0.
		if (setParameters())
		{
			// Positions must not be clamped while the move animation runs, or the intermediate
			// values would be overridden.
			mStable=false;
        	mMoveVariation.start(new float[] {mImageStart.x, mImageStart.y, mAlphaOthers},
        			new float[] {   mImage.x,    mImage.y,      0.0f});
		}
	}
	
	/** end of move: stabilize screen, and reset zooms after an image change
	 * 
	 *  animation
	 */
	private void endStableScreen()
	{
		mStable=true;
		mAlphaOthers=0;

		// reset zooms after image change
		if (mDelta!=0)
		{
			// Zooms are reset only after an actual image change. A snap back keeps the current
			// zoom.
			for (int i=0; i<mImagesCount; i++)
				mImages[i].mZoom=1.0f;
		}

		setParameters();
		redraw();
	}
	
	/**	sets current index
	 */
	public void setIndex(int index)
	{
		mIndex=index;
		setParameters();
		redraw();
	}
	
	/**	move index
	 */
	public void moveIndex(int delta)
	{
		doUnstableScreen();
		doStableScreen(delta);
	}
	
	/**	set variations
	 */
	private void setVariations()
	{
		// move variation
		mMoveVariation=new ValuesVariation(new ValuesVariation.Watcher()
		{
			@Override
			public void onStart()
			{
			}

			@Override
			public void onRepeat(float[] values)
			{
				// move current picture
                mImage.x=(int)values[0];
                mImage.y=(int)values[1];
                // Side image opacity is animated down to 0 along with the move.
                mAlphaOthers=(int)values[2];
                 
                if (setParameters())
					redraw();
			}

			@Override
			public void onEnd()
			{
				endStableScreen();
			}
			
		});
		mMoveVariation.setSkipLateSteps(true);
		mMoveVariation.setValueConversion(new ValuesVariation.FadeOutConversion());

		// zoom variation
		mZoomVariation=new ValuesVariation(new ValuesVariation.Watcher()
		{
			@Override
			public void onStart()
			{
			}

			@Override
			public void onRepeat(float[] values)
			{				
				// zoom current picture
				float fZoomFactor=values[0];
				doZoom(0, 0, fZoomFactor);
			}

			@Override
			public void onEnd()
			{
				// stabilize picture
				Handler handler=new Handler(); 
			    Runnable r=new Runnable() 
			    {		
					@Override
					public void run()
					{
			    		doStableScreen();
					} 
			    }; 
			    // doStableScreen runs on a later pass of this thread's message loop, after the
			    // zoom variation's onEnd has returned.
			    handler.postDelayed(r, 0); 									
			}
			
		});
		mZoomVariation.setSkipFirstStep(true);
		mZoomVariation.setSkipLateSteps(true);
	}
}
