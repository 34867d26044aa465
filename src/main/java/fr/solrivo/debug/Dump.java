/*
 * Formats Android geometry and touch objects as one-line strings for logging: a rectangle, a
 * canvas's translation and clip, a view's measured and laid-out size, and a touch event with each
 * pointer. The canvas formatter reuses the rectangle formatter for its clip bounds.
 */
package fr.solrivo.debug;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

@SuppressWarnings("unused")
public class Dump {
	
	public static boolean debug;

	/**
	 * Example: left 10, top 20, right 110, bottom 70 gives "[10,20 110,70 100x50 ]".
	 */
	public static String dump(Rect rect) {
		int x0 = rect.left;
		int y0 = rect.top;
		int x1 = rect.right;
		int y1 = rect.bottom;
		int w = (x1 - x0);
		int h = (y1 - y0);
		return String.format("[%d,%d %d,%d %dx%d ]", x0,y0,x1,y1,w,h);
	}

	public static String dump(Canvas canvas) {
		Matrix matrix = canvas.getMatrix();
		float[] m = new float[9];
		matrix.getValues(m);
		// Only the translation entries of the matrix are reported, truncated to int; any scale or
		// rotation is left out.
		int dx = (int)m[Matrix.MTRANS_X];
		int dy = (int)m[Matrix.MTRANS_Y];
		Rect dirty = canvas.getClipBounds();
		return String.format("+ %d,%d %s", dx, dy, dump(dirty));
	}

	public static String dump(View view) {
		int wm = view.getMeasuredWidth();
		int hm = view.getMeasuredHeight();
		int w = view.getWidth();
		int h = view.getHeight();
		return String.format("%dx%d > %dx%d", wm, hm, w, h);
	}

	public static String dump(MotionEvent event) {
		String ACTION_NAME[] = {
				"DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE", "POINTER_DOWN", "POINTER_UP"
		};
		StringBuilder s = new StringBuilder();
		int actionDescription = event.getAction();
		// Masking strips the pointer-index bits, so the remaining action constant (DOWN 0 through
		// POINTER_UP 6) indexes ACTION_NAME directly.
		int action = actionDescription & MotionEvent.ACTION_MASK;
		s.append("event ACTION_").append(ACTION_NAME[action]);
		if (action == MotionEvent.ACTION_POINTER_DOWN
				|| action == MotionEvent.ACTION_POINTER_UP) {
			s.append("(pid ").append((actionDescription >> MotionEvent.ACTION_POINTER_ID_SHIFT));
			s.append(")");
		}
		s.append("[");
		// Each pointer prints as "#index(pid id)=x,y", with semicolons only between entries, e.g.
		// "[#0(pid 0)=12,40;#1(pid 1)=80,90]".
		for (int i = 0 ; i < event.getPointerCount() ; i++) {
			s.append("#").append(i).append("(pid ").append(event.getPointerId(i));
			s.append(")=").append((int) event.getX(i));
			s.append(",").append((int) event.getY(i));
			if (i + 1 < event.getPointerCount())
				s.append(";");
		}
		s.append("]");
		return s.toString();
	}

}
