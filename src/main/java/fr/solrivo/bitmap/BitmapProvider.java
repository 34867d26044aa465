/*
 * Base for bitmap sources that caches the size, preferring the real decoded dimensions over the
 * subclass's own size.
 */
package fr.solrivo.bitmap;

import android.graphics.Bitmap;

import fr.solrivo.geometry.Size;

public abstract class BitmapProvider {
	
	protected abstract Bitmap getProvidedBitmap();
	
	protected abstract Size getProvidedSize();

	public Bitmap getBitmap() {
        Bitmap b = getProvidedBitmap();
        if (b != null) {
        	// Overwrites any earlier size, so getSize reports the most recently decoded bitmap.
        	mSize = new Size(b.getWidth(), b.getHeight());
        }
		return b;
    }

	private Size mSize;	
	public Size getSize() {
		if (mSize == null) {
			mSize = getProvidedSize();
		}
		return mSize;
	}

}
