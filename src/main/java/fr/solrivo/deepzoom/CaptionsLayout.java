/*
 * Places each child view centred on a point given as fractions of the container's own width and
 * height, so children keep proportional positions when the container resizes. Each child's
 * fractions live in its LayoutParams, read from XML attributes or set in code. Measuring lets each
 * child size itself, and layout then centres it on its point. Moving a child rewrites its
 * fractions and reapplies the params, either at once or stepwise through a ValuesVariation running
 * from the old values to the new ones.
 */
package fr.solrivo.deepzoom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import fr.solrivo.mapguide.R;

public class CaptionsLayout extends ViewGroup {
	
	
	public CaptionsLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CaptionsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CaptionsLayout(Context context) {
		super(context);
	}
	

	/**
	 * rx and ry are multiplied by the container's width and height in onLayout; 0.5 and 0.5 put
	 * the child's centre in the middle.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public float rx;
		public float ry;

		public LayoutParams(int width, int height, float rx, float ry) {
			super(width, height);
			this.rx = rx;
			this.ry = ry;
		}
		
		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
			// Attribute indexes 0 and 1 fill rx and ry, defaulting to 0 (the top-left corner) when
			// absent; the array is recycled once read.
			TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.CaptionsLayout_Layout);
			rx = a.getFloat(0, 0f);
			ry = a.getFloat(1, 0f);
			a.recycle();
		}
		
		/**
		 * Converted params keep width and height, but rx and ry stay 0, so such a child is centred
		 * on the top-left corner.
		 */
		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}
	
	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected boolean checkLayoutParams(android.view.ViewGroup.LayoutParams p) {
		// Only this LayoutParams passes, so other params are converted by generateLayoutParams;
		// the cast in onLayout depends on that.
		return p instanceof CaptionsLayout.LayoutParams;
	}
	
	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children are measured first so their measured sizes are ready for onLayout; the
		// container takes its own size from the default ViewGroup measurement.
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int wLayout = getWidth();
		int hLayout = getHeight();
		int childCount = getChildCount();
		for (int i = 0 ; i < childCount ; i++) {
			View child = getChildAt(i);
			// Gone children are skipped; invisible ones are still placed.
			if (child.getVisibility() == View.GONE)
				continue;
			LayoutParams lp = (LayoutParams)child.getLayoutParams();
			// Example: a 400x300 layout, rx 0.25, ry 0.5 and a 40x20 child give centre 100,150 and
			// bounds 80,140 to 120,160; nothing clamps children to the edges.
			int xChild = Math.round(lp.rx * wLayout);
			int yChild = Math.round(lp.ry * hLayout);
			int wChild = child.getMeasuredWidth();
			int hChild = child.getMeasuredHeight();
			xChild = xChild - wChild/2;
			yChild = yChild - hChild/2;
			child.layout(xChild,yChild, xChild+wChild,yChild+hChild);
		}
	}
	
	public void moveCaptionView(final View child, float rx, float ry, boolean variations) {
		// The params object is changed in place and passed back through setLayoutParams, which
		// requests a new layout.
		final LayoutParams lp = (LayoutParams)child.getLayoutParams();
		if (variations) {
			ValuesVariation.Watcher w = new ValuesVariation.Watcher() {
				public void onStart(){}
				
				public void onRepeat(float[] v) {
					lp.rx = v[0];
					lp.ry = v[1];
					child.setLayoutParams(lp);
				}

				public void onEnd(){}
			};
			// The values run from the current rx, ry to the targets, each array ordered rx then
			// ry; every step writes into the same params captured above.
			ValuesVariation c = new ValuesVariation(
					new float[]{lp.rx, lp.ry},
					new float[]{rx, ry}, w);
			c.setSkipFirstStep(true);
			c.setSkipLateSteps(true);
			c.start();
		}
		else {
			lp.rx = rx;
			lp.ry = ry;
			child.setLayoutParams(lp);
		}
	}

	/**
	 * Offsets add to the current fractions, e.g. rx 0.3 plus drx 0.1 targets 0.4.
	 */
	public void translateCaptionView(View child, float drx, float dry, boolean variations) {
		LayoutParams lp = (LayoutParams)child.getLayoutParams();
		moveCaptionView(child, lp.rx + drx, lp.ry + dry, variations);
	}
}
