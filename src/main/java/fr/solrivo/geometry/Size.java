/*
 * Mutable pixel size with value equality, usable as a map key while its fields stay unchanged.
 */
package fr.solrivo.geometry;

/**
 * Mutable width and height in pixels, compared by value.
 */
public class Size {
	public int w;
	public int h;

	public Size() {
	}

	public Size(int w, int h) {
		set(w, h);
	}

	public void set(Size other) {
		set(other.w, other.h);
	}

	public void set(int w, int h) {
		this.w = w;
		this.h = h;
	}

	/**
	 * Rounded length of the diagonal: 1080x1920 gives 2203.
	 */
	public int diagonal() {
		// The double casts keep w * w from overflowing int for sides over 46340.
		return (int) Math.round(Math.sqrt((double) w * w + (double) h * h));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Size && ((Size) o).w == w && ((Size) o).h == h;
	}

	@Override
	public int hashCode() {
		// Equal sizes give equal hashes, as equals requires.
		return 31 * w + h;
	}

	@Override
	public String toString() {
		return w + "x" + h;
	}
}
