/*
 * Maps a point from one 2D coordinate system to another with the affine transform fixed by three
 * reference points known in both. The absolute point is written as kx and ky multiples of the two
 * absolute edge vectors from the first point, and the same multiples of the matching relative
 * edges are added to the first relative point.
 */
package fr.solrivo.deepzoom;

import android.graphics.PointF;

public class PositionConverter {
	private PointF mAbsolute0;
	private PointF mRelative0;
	private PointF mAbsoluteX;
	private PointF mRelativeX;
	private PointF mAbsoluteY;
	private PointF mRelativeY;

	public PositionConverter(
		PointF absoluteA, PointF relativeA,
		PointF absoluteB, PointF relativeB,
		PointF absoluteC, PointF relativeC) {
		mAbsolute0 = absoluteA;
		mRelative0 = relativeA;
		mAbsoluteX = absoluteB;
		mRelativeX = relativeB;
		mAbsoluteY = absoluteC;
		mRelativeY = relativeC;
	}

	public PointF convert(PointF absolute) {

		// Cramer's rule; the shared denominator is the cross product of the absolute edges, zero
		// when the three absolute points are collinear.
		float kx = (
			+ (absolute.x - mAbsolute0.x) * (mAbsoluteY.y - mAbsolute0.y)
			- (mAbsoluteY.x - mAbsolute0.x) * (absolute.y - mAbsolute0.y))
		 / (
		    (mAbsoluteX.x - mAbsolute0.x) * (mAbsoluteY.y - mAbsolute0.y)
			-(mAbsoluteY.x - mAbsolute0.x) * (mAbsoluteX.y - mAbsolute0.y)
		);

		float ky = (
			+ (absolute.y - mAbsolute0.y) * (mAbsoluteX.x - mAbsolute0.x)
			- (mAbsoluteX.y - mAbsolute0.y) * (absolute.x - mAbsolute0.x)
		) / (
			(mAbsoluteX.x - mAbsolute0.x) * (mAbsoluteY.y - mAbsolute0.y)
			-(mAbsoluteY.x - mAbsolute0.x) * (mAbsoluteX.y - mAbsolute0.y)
		);

		// Example: A 0,0, B 10,0, C 0,10 and point 5,2 give kx 0.5 and ky 0.2.
		float x = mRelative0.x + kx * (mRelativeX.x - mRelative0.x) + ky * (mRelativeY.x - mRelative0.x);
		float y = mRelative0.y + kx * (mRelativeX.y - mRelative0.y) + ky * (mRelativeY.y - mRelative0.y);

		return new PointF(x, y);
	}

}
