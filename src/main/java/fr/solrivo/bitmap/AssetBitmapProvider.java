/*
 * Decodes a bitmap from a file in the app's assets at a path fixed at construction, using whatever
 * options the base class passes, so it serves both full decodes and bounds-only size queries.
 */
package fr.solrivo.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import fr.solrivo.mapguide.Application;

import java.io.IOException;
import java.io.InputStream;

public class AssetBitmapProvider extends FactoryBitmapProvider {

	private String mPath;

	public AssetBitmapProvider(String path) {
		mPath = path;
	}	
	
	@Override
	protected Bitmap getFactoryBitmap(BitmapFactory.Options options) {
		Bitmap b = null;
		try	{
			InputStream is = Application.getContext().getAssets().open(mPath); // remonte à la racine de assets
			b = BitmapFactory.decodeStream(is, null, options); 
            is.reset();
            is.close();
		} catch (IOException e) {
			Log.e("AssetBitmapProvider", "getFactoryBitmap: " + e.toString());			
		}
        return b;
    }

}
