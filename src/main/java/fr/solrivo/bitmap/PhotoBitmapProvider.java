/*
 * Supplies a photo's bitmap by loading its file from the image assets directory through the app's
 * custom asset manager, while the size comes from the photo's own data, so getSize needs no
 * decode.
 */
package fr.solrivo.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fr.solrivo.common.AssetManager.AssetsDirectories;
import fr.solrivo.data.Media;
import fr.solrivo.geometry.Size;
import fr.solrivo.mapguide.Application;
import fr.solrivo.mapguide.Globals;

public class PhotoBitmapProvider extends BitmapProvider {
		
	Media.Photo mPhoto;
	
	public PhotoBitmapProvider(Media.Photo photo) {
		mPhoto = photo;
	}

	@Override
	protected Bitmap getProvidedBitmap() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With ASSETS_DIR_IMAGE set to "content", a filename a.jpg gives the path content/a.jpg.
		String path = AssetsDirectories.ASSETS_DIR_IMAGE + "/" + mPhoto.filename;
		return ((Globals) Application.getContext()).getCustomAssetManager().getGenericBitmap(path, options);
	}
	
	@Override
	protected Size getProvidedSize() {
		return mPhoto.imageFullSize();
	}

}
