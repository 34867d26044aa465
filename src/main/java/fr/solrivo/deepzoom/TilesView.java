package fr.solrivo.deepzoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import fr.solrivo.bitmap.BitmapProvider;
import fr.solrivo.bitmap.ResourceBitmapProvider;
import fr.solrivo.debug.Dump;
import fr.solrivo.geometry.Rectangle;
import fr.solrivo.geometry.Size;
import fr.solrivo.utils.NameSpaces;

/**
 * Shows one image at several resolution levels, picks the level whose full width best matches the
 * view width, and loads tile bitmaps lazily while drawing.
 */
public class TilesView extends View {
	private static final String TAG="TilesView";

	private BitmapProvider[][][]	mTileBitmaps;					// bitmap provider's tiles
	private Map[]					mMaps;							// levels map
	private int						mLevelsCount;					// level count
	private Map						mMap;							// current level's map
	private int						mLevel;							// current level
	private static int				sInstanceCount=0;
			
	private static final boolean	CHASE_DEBUG=false;
	/**
	 * Milliseconds with no new draw before setStable runs. Each onDraw restarts this delay.
	 */
	private static final long		SET_STABLE_DELAY=10;			// delay to reevaluate map level and then bitmaps when unstable
	public  Rectangle				mTarget;						// rectangle wherein map is displayed
	private Runnable				mSetStableTask;					// chaser runnable task
	
	/*
	 * constructors
	 */
	public TilesView(Context context,AttributeSet attrs,int defStyle) {
		super(context,attrs,defStyle);
		init();
		initFromAttributes(attrs);
	}
	public TilesView(Context context,AttributeSet attrs) {
		super(context,attrs);
		init();
		initFromAttributes(attrs);
	}
	public TilesView(Context context) {
		super(context);
		init();
	}
	
	/*
	 * bitmap providers input interface
	 */
	/**
	 * 
	 * @param tileBitmaps tileBitmaps[<level>][<tileY>][<tileX>]
	 * 
	 * @pre <pre>
	 * - tileBitmaps.length: {length := N >= 1}
	 * - level 0 is the smallest, each level k doubles the size of level k-1
	 * </pre>
	 */
	public void setTiles(BitmapProvider[][][] tileBitmaps) {
		mTileBitmaps=tileBitmaps;
		initTiles();
	}
	/**
	 * constraints: 1 level | 1x1 tile
	 * use resetTiles() to return to default behaviour
	 */
	public void setTile(BitmapProvider tileBitmap) {
		mTileBitmaps=new BitmapProvider[1][][];
		mTileBitmaps[0]=new BitmapProvider[1][];
		mTileBitmaps[0][0]=new BitmapProvider[1];
		mTileBitmaps[0][0][0]=tileBitmap;
		initTiles();
	}
	/**
	 *
	 * @param tileBitmaps tileBitmaps[<level>][<index>]
	 * 
	 * @pre <pre>
	 * - tileBitmaps.length: {length := N >= 1}
	 * - level k holds 2^k*2^k tiles, indexed row by row
	 * </pre>
	 */
	public void setQuadraTiles(BitmapProvider[][] tileBitmaps) {
		// Level k must hold 2^k x 2^k providers, stored row by row. Row j, column i is index
		// j*2^k+i; for example, row 1, column 2 of level 2 is index 6.
		int levelsCount=tileBitmaps.length;
		mTileBitmaps=new BitmapProvider[levelsCount][][];
		for(int level=0; level<levelsCount; level++) {
			int xN=(int)Math.pow(2,level);
			int yN=(int)Math.pow(2,level);
			mTileBitmaps[level]=new BitmapProvider[yN][];
			int index=0;
			for(int j=0; j<yN; j++) {
				mTileBitmaps[level][j]=new BitmapProvider[xN];
				for(int i=0; i<xN; i++) {
					mTileBitmaps[level][j][i]=tileBitmaps[level][index];
					index++;
				}
			}
		}
		initTiles();
	}
	public void resetTiles() {
		mTileBitmaps=null;
		initTiles();
	}
	public void clearBitmaps() {
		for(int level=0; level<mLevelsCount; level++) {
			Map map=mMaps[level];
			if (map!=null) map.clearBitmaps();
		}
	}
	
	/*
	 * initialisation
	 */
	private void init() {
		mTarget=new Rectangle();
		mSetStableTask=new Runnable() {
			public void run() {
				setStable();
			}
		};
	}
	private void initFromAttributes(AttributeSet attrs) {
		int resource=0;
		// 0 means there is no android:src. Only a positive resource id installs a single-tile
		// image.
		resource=attrs.getAttributeResourceValue(NameSpaces.ANDROID_NS,"src",0);
		Log.d(TAG,"resource: "+resource);
		if (resource>0) {
			ResourceBitmapProvider bitmapProvider=new ResourceBitmapProvider(resource);
			setTile(bitmapProvider);
		}
	}
	private void initTiles() {
		// Recycles the bitmaps of the current maps, counted with the old mLevelsCount, before
		// mMaps is replaced.
		clearBitmaps();
		if (mTileBitmaps==null) mLevelsCount=0;
		else {
			mLevelsCount=mTileBitmaps.length;
			mMaps=new Map[mLevelsCount];
			setLevel(0);
		}			
	}
	private void setLevel(int level) {
		// Level 0 bitmaps are kept when leaving level 0, because its top-left tile is the
		// placeholder drawn in onDrawMap.
		if (mLevel>0) mMap.clearBitmaps();
		mLevel=level;
		if (Dump.debug) Log.d(TAG,"level: "+mLevel); 
		mMap=mMaps[mLevel];
		if (mMap==null) {
			mMap=new Map(mTileBitmaps[mLevel]);
			mMaps[mLevel]=mMap;
		}
	}
	private void setStable() {
		if (Dump.debug) Log.d(TAG,"setStable");
		if (mLevelsCount==0) return;
		int scaleLevel=mLevel;
		// Moves at most one level per call. It goes down when the target is narrower than the
		// previous level and up when it is wider than this one. With widths 256/512/1024 at level
		// 1, a 300-wide target stays and a 600-wide target goes to level 2. A change invalidates,
		// and the next draw reposts this task, so bigger jumps happen one level at a time.
		if (mLevel>0 && mTarget.w<mMaps[mLevel-1].mSource.w) scaleLevel--;
		if (mLevel<mLevelsCount-1 && mTarget.w>mMap.mSource.w) scaleLevel++;
		// Bitmaps are only fetched once the level no longer changes.
		if (scaleLevel!=mLevel) {
			setLevel(scaleLevel);
			postInvalidate();
		} else mMap.getBitmaps();
	}
		
	/*
	 * drawing
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
		if (mLevelsCount==0) super.onMeasure(widthMeasureSpec,heightMeasureSpec);
		else {
			// The measured size is always the full level 0 size, whatever level is current.
			Size size=mMaps[0].mSource;
			if (Dump.debug) Log.d(TAG,"onMeasure "+size); 
			setMeasuredDimension(size.w,size.h);
		}
	}
	@Override
	protected void onSizeChanged(int w,int h,int oldw,int oldh) {
		super.onSizeChanged(w,h,oldw,oldh);
		// This width drives both the zoom scale and the level choice.
		mTarget.setSize(w,h);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		if (Dump.debug) Log.d(TAG,"onDraw: "+Dump.dump(canvas));
		if (mLevelsCount==0) return;
		mMap.onDrawMap(canvas);
	}
	
	/*
	 * Map: container of Rectangle arrays for Tiles and Bitmap size
	 */
	private class Map {

		// members
		public Size				mSource;				// size of the map
		public Tile[][]			mTiles;					// tiles access array ([y][x])
		public Size				mFirstTileSource;		// raw source size of top left tile
		public Size				mLastTileSource;		// raw source size of bottom right tile
		private int[]			mXDelta;				// x offset position of tiles to absorb non homogeneous tile width (round errors) /!\ size == mXN+1
		private int[]			mYDelta;				// y offset position of tiles to absorb non homogeneous tile height (round errors) /!\ size == mYN+1
		
		public BitmapProvider[][]	mTileBitmaps;		// tile bitmaps
		public int				mYN;					// nb of rows
		public int				mXN;					// nb of columns
		
		// constructor
		public Map(BitmapProvider[][] tileBitmaps) {
			mTileBitmaps=tileBitmaps;
			mYN=mTileBitmaps.length;
			// Assumes every row has as many columns as row 0.
			mXN=mTileBitmaps[0].length;
			if (Dump.debug) Log.d(TAG,"level: "+mLevel+" > "+mXN+"x"+mYN);
			mTiles=new Tile[mYN][];
			for(int j=0; j<mYN; j++) {
				mTiles[j]=new Tile[mXN];
				for(int i=0; i<mXN; i++) {
					mTiles[j][i]=new Tile(mTileBitmaps[j][i]);
				}
			}
			mXDelta=new int[mXN+1];
			mYDelta=new int[mYN+1];
			mSource=new Size();
			mFirstTileSource=new Size();
			mLastTileSource=new Size();
			for(int p=0;p<2;p++) {
				int xTile=0;
				int yTile=0;
				if (p==1) {
					// A single tile is both the first and the last tile.
					if (mXN==1 && mYN==1) {
						mLastTileSource.set(mFirstTileSource);
						break;
					} else {
						xTile=mXN-1;
						yTile=mYN-1;
					}
				}
				Tile tile=mTiles[yTile][xTile];
				Size sizeTile=tile.getBitmapSize();
				int wTile=sizeTile.w;
				int hTile=sizeTile.h;
				if (p==0) {
					mFirstTileSource.set(wTile,hTile);
				} else {
					mLastTileSource.set(wTile,hTile);
				}
			}
			// Assumes all tiles except the last column and row share the top-left tile size. For
			// example, three columns with a 256-wide first tile and a 100-wide last tile give
			// 256*2+100 = 612.
			mSource.w=(mFirstTileSource.w*(mXN-1)+mLastTileSource.w);
			mSource.h=(mFirstTileSource.h*(mYN-1)+mLastTileSource.h);
			if (Dump.debug) Log.d(TAG,"map: "+mSource.w+"x"+mSource.h); 
		}

		public void onDrawMap(Canvas canvas) {
			Rect clip=canvas.getClipBounds();
				
			/*
			 * evaluate target positions (in delta) of tiles
			 */
			/*
			 * evaluate zoom scale = target.w/source.w assuming source.h/source.w == target.h/target.w to keep h/w ratio
			 */
			float zoomScale=(float)mTarget.w/(float)mSource.w;
			// x delta, take account zoom scale and rounding
			for(int i=0;i<mXN;i++) {
				// Height uses the same width-based scale. For example, 256-wide tiles at scale 0.5
				// give x offsets 0, 128, 256.
				mXDelta[i]=Math.round(mFirstTileSource.w*i*zoomScale);
			}
			// y delta, take account zoom scale and rounding
			for(int j=0;j<mYN;j++) {
				mYDelta[j]=Math.round(mFirstTileSource.h*j*zoomScale);
			}
			
			// define last rectangle as exterior margin of map (to adjust to the total view width)
			mXDelta[mXN]=mTarget.w;
			mYDelta[mYN]=mTarget.h;
			
			/*
			 * initialize and set target rect of each visible tile
			 */
			// init
			for(int y=0;y<mYN;y++) for(int x=0;x<mXN;x++) {
				Tile tile=mTiles[y][x];
				// Recomputed on every draw, unlike mVisible.
				tile.mClipVisible=false;
			}
			// set
			for(int y=0;y<mYN;y++) {
				int yTileTarget=mYDelta[y];
				int hTileTarget=mYDelta[y+1]-mYDelta[y];
				for(int x=0;x<mXN;x++) {
					int xTileTarget=mXDelta[x];
					int wTileTarget=mXDelta[x+1]-mXDelta[x];
					Tile tile=mTiles[y][x];
					Rectangle tileTarget=tile.mTarget;
					tileTarget.set(xTileTarget,yTileTarget,wTileTarget,hTileTarget);
					if (Rect.intersects(clip,tileTarget.getRect())) {
						tile.mClipVisible=true;
					}
				}
			}

			/*
			 * retrieve tile bitmap
			 */
			boolean defaultBitmap=false;
			// init
			for(int y=0;y<mYN;y++) for(int x=0;x<mXN;x++) {
				Tile tile=mTiles[y][x];
				if (tile.mClipVisible) {
					// Stays set across draws until getBitmaps resets it.
					tile.mVisible=true;
					if (tile.mBitmap==null) defaultBitmap=true;
				}
			}
			if (Dump.debug) dumpTiles();
			// try get valid level 0 bitmap or return
			if (defaultBitmap) {
				// If any visible tile has no bitmap, the top-left tile of level 0 is stretched
				// over the whole target first, and loaded tiles are drawn over it. If that bitmap
				// is unavailable, nothing is drawn in this pass.
				Tile tile=TilesView.this.mMaps[0].mTiles[0][0];
				Bitmap bitmap=tile.getBitmap();
				if (bitmap==null) return;
				Rect dst=TilesView.this.mTarget.getRect();
				Rect src=null;
				canvas.drawBitmap(bitmap,src,dst,null);
			}
			// draw bitmap
			for(int y=0;y<mYN;y++) for(int x=0;x<mXN;x++) {
				Tile tile=mTiles[y][x];
				if (tile.mClipVisible) {
					Bitmap bitmap=tile.mBitmap;
					if (bitmap!=null) {
						Rect dst=tile.mTarget.getRect();
						Rect src=null;
						canvas.drawBitmap(bitmap,src,dst,null);
					}
				}
			}
			// chase delayed task => setStable()
			removeCallbacks(mSetStableTask);
			// With the removal just above, setStable only runs once drawing has paused for
			// SET_STABLE_DELAY.
			postDelayed(mSetStableTask,SET_STABLE_DELAY);
		}

		public void getBitmaps() {
			if (Dump.debug) dumpTiles();
			// release invisible bitmaps (with no clip rectangle)			
			for(int y=0;y<mYN;y++) for(int x=0;x<mXN;x++) {
				// Tiles not drawn since the last call are recycled before any new bitmap is
				// loaded.
				Tile tile=mTiles[y][x];
				if (!tile.mVisible) {
					tile.clearBitmap();
				}
			}
			// retrieve first unavailable bitmap, stop iteration, and request invalidate if new bitmap(s) have been retrieved
			boolean getBitmap=false;
			// At most one bitmap is loaded per call. The invalidate then causes another draw and
			// setStable, so missing tiles arrive one per cycle. A tile whose provider returns null
			// is skipped for this call.
			outer:
			for(int y=0;y<mYN;y++) for(int x=0;x<mXN;x++) {
				Tile tile=mTiles[y][x];
				if (tile.mVisible && tile.mBitmap==null) {
					Bitmap bitmap=tile.getBitmap();
					if (bitmap==null) {
						tile.mVisible=false;
						continue;
					}
					getBitmap=true;
					break outer;
				}
			}
			if (Dump.debug) dumpTiles();
			// reset visibility flags
			for(int y=0;y<mYN;y++) for(int x=0;x<mXN;x++) {
				Tile tile=mTiles[y][x];
				// The next draw must mark tiles visible again before this method keeps their
				// bitmaps.
				tile.mVisible=false;
			}
			// post invalidate if new bitmap
			if (getBitmap) postInvalidate();
		}

		public void clearBitmaps() {
			// release bitmaps
			for(int y=0;y<mYN;y++) for(int x=0;x<mXN;x++) {
				Tile tile=mTiles[y][x];
				tile.clearBitmap();
			}
		}
		
		private void dumpTiles() {
			String message="tiles     ";
			for(int x=0;x<mXN;x++) {
				message+=String.format("%3d",x);
			}
			Log.d(TAG,message);
			for(int y=0;y<mYN;y++) {
				message=String.format("tiles %3d ",y);
				for(int x=0;x<mXN;x++) {
					Tile tile=this.mTiles[y][x];
					String left=(tile.mVisible)?"[":" ";
					String center=(tile.mBitmap!=null)?"*":" ";
					String right=(tile.mVisible)?"]":" ";
					message+=left+center+right;
				}
				Log.d(TAG,message);
			}
		}
	}
	
	/*
	 * Containers
	 */
	/**
	 * Tile
	 */
	private class Tile {
		// members
		public Rectangle		mTarget;				// tile target	rectangle
		public BitmapProvider	mBitmapProvider;		// bitmap provider
		public Bitmap			mBitmap;				// bitmap provided at drawing time
		public boolean			mClipVisible;			// /!\ evaluated every drawing time - clip rectangle (if intersects with target rectangle)
		public boolean			mVisible;				// set at drawing time, used to clear invisible bitmaps and retrieve missing ones in getBitmaps()
		
		// constructor
		public Tile(BitmapProvider bitmapProvider) {
			mBitmapProvider=bitmapProvider;
			mTarget=new Rectangle();
		}
		
		// get bitmap size
		public Size getBitmapSize() {
			return mBitmapProvider.getSize();
		}
		
		// get bitmap from provider if not already retrieved
		public Bitmap getBitmap() {
			// The provider is only asked while no bitmap is held.
			if (mBitmap==null) mBitmap=mBitmapProvider.getBitmap();
			if (mBitmap==null) Log.e(TAG,"cannot get bitmap");
			return mBitmap;
		}
		public void clearBitmap() {
			if (mBitmap!=null) {
				// A recycled bitmap must not be drawn again. Nulling it makes getBitmap ask the
				// provider anew.
				mBitmap.recycle();
				mBitmap=null;
			}
		}
	}
}
