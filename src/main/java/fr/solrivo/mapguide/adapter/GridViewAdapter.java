/*
 * Feeds a grid with one square thumbnail per POI, loaded from each POI's list-category photo
 * through the shared custom asset manager. The Activity constructor copies the given list. setData
 * replaces that copy and clear empties it, and neither one notifies the grid, so callers need to
 * call notifyDataSetChanged afterwards.
 */
package fr.solrivo.mapguide.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import fr.solrivo.data.Media;
import fr.solrivo.data.POI;
import fr.solrivo.mapguide.Application;
import fr.solrivo.mapguide.Globals;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for a grid of POI images
 */
public class GridViewAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<POI> data;
	private DisplayMetrics metrics;

	public GridViewAdapter(Context c) {
		mContext = c;
		
	}
	
	public GridViewAdapter(Activity context, List<POI> _data) {
		mContext = context.getBaseContext();
		data = new ArrayList<POI>(_data);

		metrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public POI getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A new ImageView is built on every call, and the recycled view argument is not used.
		ImageView imageView = new ImageView(mContext);
		// Get the POI and the image associated with
		POI poi = getItem(position);
		// Display the image
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inScaled false the bitmap keeps its stored pixel size instead of being scaled for
		// the screen density.
		options.inScaled = false;
		Bitmap bitmap = ((Globals) Application.getContext())
				.getCustomAssetManager().getGenericBitmap(
						poi.getMediaAssetPath(poi.photoOfCategory(Media.MediaCategory.MediaCategoryList)),
						options);	
		if (bitmap != null) {
			Drawable drawable = new BitmapDrawable(bitmap);
			// Display the image (thumb)
			if (imageView != null) {
				Drawable old = imageView.getDrawable();
				imageView.setImageDrawable(drawable);
				// Take control of the old drawable
				if(old != null && old instanceof BitmapDrawable) {
					bitmap = ((BitmapDrawable) old).getBitmap();
					old.setCallback(null);
					bitmap.recycle();
				}
			}
		}

		
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();

		// Integer division sizes three columns with gaps. On a screen 1080 pixels wide, multiplier
		// is 3 and each cell is (1080 - 12) / 3 = 356 pixels square with 3 pixels of top padding.
		// Below 320 pixels, multiplier is 0 and each cell is a plain third of the width.
		int multiplier = metrics.widthPixels/320;
		int size = (metrics.widthPixels - 4*multiplier)/3;
		imageView.setLayoutParams(new AbsListView.LayoutParams(size,size));
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setPadding(0, multiplier, 0, 0);
		return imageView;
	}

    public void setData(List<POI> _data) {
		data = new ArrayList<POI>(_data);
    }
	
	public void clear() {
		data.clear();
	}

}
