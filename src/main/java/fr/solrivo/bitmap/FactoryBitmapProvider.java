package fr.solrivo.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fr.solrivo.geometry.Size;

public abstract class FactoryBitmapProvider extends BitmapProvider {
    
    protected abstract Bitmap getFactoryBitmap(BitmapFactory.Options options);
    
    @Override
	public Bitmap getProvidedBitmap() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Lets older platforms reclaim pixel memory and decode again when the bitmap is needed.
        options.inPurgeable = true;         
		return getFactoryBitmap(options);
    }

    @Override
	public Size getProvidedSize() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// No pixels are allocated, and getFactoryBitmap returns null. Only outWidth and outHeight
		// get filled, with the same density scaling as the full decode.
		options.inJustDecodeBounds = true;
		getFactoryBitmap(options);
	
        return new Size(options.outWidth,options.outHeight);	
	}

}
