/*
 * Decodes a bitmap from an Android resource id given at construction, with the options chosen by
 * the base class.
 */
package fr.solrivo.bitmap;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import fr.solrivo.mapguide.Application;

public class ResourceBitmapProvider extends FactoryBitmapProvider {
	
	private int mResource;

	public ResourceBitmapProvider(int resource) {
		mResource = resource;
	}	
	
	@Override
	protected Bitmap getFactoryBitmap(BitmapFactory.Options options) {
		Bitmap b = null;
		try	{
			Resources res = Application.getContext().getResources();
			b = BitmapFactory.decodeResource(res, mResource, options);
		} catch (OutOfMemoryError e) {
			Log.e("ResourceBitmapProvider", "getFactoryBitmap: OutOfMemoryError");			
		}
        return b;
    }

}
