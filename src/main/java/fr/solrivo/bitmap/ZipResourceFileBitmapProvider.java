/*
 * Loads a bitmap at a fixed path through the app's custom asset manager, passing on the base
 * class's options, so bounds-only size queries also go through that manager.
 */
package fr.solrivo.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fr.solrivo.mapguide.Globals;

public class ZipResourceFileBitmapProvider extends FactoryBitmapProvider {
	
	private String mPath;

	public ZipResourceFileBitmapProvider(String path) {
		mPath = path;
	}	
	
	@Override
	protected Bitmap getFactoryBitmap(BitmapFactory.Options options) {
		return ((Globals)Globals.getAppContext()).getCustomAssetManager().getGenericBitmap(mPath, options);
    }

}
