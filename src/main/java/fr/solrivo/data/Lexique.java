/*
 * Holds one glossary term: reference, title, description, image file name and a height. getBitmap
 * reads the image from images/ inside the app's expansion zip, which getExpansionFile opens once
 * and every term shares. It decodes the image at the screen density and records its height in
 * density-independent units.
 */
package fr.solrivo.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;

import fr.solrivo.mapguide.Application;
import fr.solrivo.mapguide.R;

import java.io.IOException;
import java.io.InputStream;

//Container of a lexical term (Glossary item)

public class Lexique {

	public String getRef() {
		return mRef;
	}

	public void setRef(String ref) {
		this.mRef = ref;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		this.mDescription = description;
	}
	
	public String getImageFileName() {
		return mImageFileName;
	}
	
	public void setImageFileName(String _imageFileName) {
		this.mImageFileName = _imageFileName;
	}

	public int getHeight() {
		return mHeight;
	}

	public void setHeight(int _height) {
		this.mHeight = _height;
	}

	String getImageAssetPath() {		
		return String.format("images/%s", getImageFileName());		
	}

	static ZipResourceFile sExpansionFile;
	
	/**
	 * The zip is opened on the first call with the main and patch versions from the config
	 * resources and kept in a static field; if that open yields null, the next call tries again.
	 */
	public static ZipResourceFile getExpansionFile() throws IOException {
		
		if (sExpansionFile == null) {			
			int main_v = Application.getContext().getResources().getInteger(R.integer.config_expansion_file_main_version);
			int patch_v = Application.getContext().getResources().getInteger(R.integer.config_expansion_file_patch_version);
			sExpansionFile = APKExpansionSupport.getAPKExpansionZipFile(Application.getContext(), main_v, patch_v);
		}
		return sExpansionFile;		
	}
	
	public Bitmap getBitmap(DisplayMetrics metrics) {		
		Bitmap bmp = null;		
		try {			
			ZipResourceFile expansionFile = getExpansionFile();
			// Without an expansion file, or without the image in it, there is no stream.
			InputStream is = expansionFile == null ? null : expansionFile.getInputStream(getImageAssetPath());			
			BitmapFactory.Options options = new BitmapFactory.Options();			
			// The image is treated as 160 dpi (DENSITY_DEFAULT) and scaled to the device density,
			// so on a 320 dpi screen an image 100 px tall decodes 200 px tall.
			options.inScaled = true;
			options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
			options.inTargetDensity = metrics.densityDpi;			
			// A null stream decodes to a null bitmap, which is logged below as a missing image.
			bmp = BitmapFactory.decodeStream(is, null, options);			
			if (bmp != null) {
				// This undoes the scaling: 200 * 160 / 320 gives back 100, so mHeight does not
				// depend on the screen.
				mHeight =  (bmp.getHeight() * DisplayMetrics.DENSITY_DEFAULT) / metrics.densityDpi;
			} else {
				Log.e("LEXIQUE", "Image missing: " + getImageAssetPath());
			}
			
			if (is != null)
				is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}		
		return bmp;
	}
	
	@Override
	public String toString() {
		return mTitle;
	}
	
	public String mRef;
	public String mTitle;
	public String mDescription;
	public String mImageFileName;
	public int mHeight;
	
	public Lexique(){
	}

	public Lexique(String lexiqueRef, String lexiqueTitle, String lexiqueDescription){
		this.setRef(lexiqueRef);
		this.setTitle(lexiqueTitle);
		this.setDescription(lexiqueDescription);
	}

	public Lexique(String lexiqueRef, String lexiqueTitle, String lexiqueDescription, String lexiqueImageFileName, int lexiqueHeight, int lexiqueWidth){
		this.setRef(lexiqueRef);
		this.setTitle(lexiqueTitle);
		this.setDescription(lexiqueDescription);
		this.setImageFileName(lexiqueImageFileName);
		this.setHeight(lexiqueHeight);
	}

}
