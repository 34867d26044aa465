/*
 * Plain mutable rectangle with public fields, converted to Android's Rect by adding the size to
 * the origin.
 */
package fr.solrivo.geometry;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Mutable rectangle: origin x, y and size w, h in pixels.
 */
public class Rectangle {
	public int x;
	public int y;
	public int w;
	public int h;

	public void set(Rectangle other) {
		set(other.x, other.y, other.w, other.h);
	}

	public void set(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		setSize(w, h);
	}

	public void setSize(int w, int h) {
		this.w = w;
		this.h = h;
	}

	public boolean equalsOrigin(Rectangle other) {
		return other.x == x && other.y == y;
	}

	/**
	 * Edges included.
	 */
	public boolean contains(Point p) {
		// With x 10 and w 5, both 10 and 15 are inside, so each axis spans w + 1 pixels here.
		return p.x >= x && p.x <= x + w && p.y >= y && p.y <= y + h;
	}

	/**
	 * A new Rect on each call, so callers may change it.
	 */
	public Rect getRect() {
		// Right and bottom are x + w and y + h, the same edges contains accepts.
		return new Rect(x, y, x + w, y + h);
	}

	@Override
	public String toString() {
		return "(" + x + "," + y + " " + w + "x" + h + ")";
	}
}
