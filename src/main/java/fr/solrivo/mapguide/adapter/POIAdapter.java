/*
 * Fills list rows for the POIs held by the ArrayAdapter with a thumbnail, a title from
 * getPOITitle, an optional subtitle and, when a location provider was given, the distance from the
 * user formatted by formatDist. Rows are reused, so the image is cleared and the subtitle hidden
 * when a POI has none, which keeps a previous POI's data off the row.
 */
package fr.solrivo.mapguide.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.solrivo.data.Media;
import fr.solrivo.data.POI;
import fr.solrivo.mapguide.Application;
import fr.solrivo.mapguide.Globals;
import fr.solrivo.mapguide.R;
import fr.solrivo.mapguide.UserLocationProvider;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;

/**
 * Adapter for the POIs in the listView
 */
public class POIAdapter extends ArrayAdapter<POI> {
	int mLayoutResource;

    /**
     * Held weakly so the adapter does not keep the provider alive. It stays null with the
     * three-argument constructor, and then the distance view is left as inflated.
     */
    WeakReference<UserLocationProvider> mUserLocationProvider;

	public POIAdapter(Context context, int resource, int textViewResourceId, UserLocationProvider userLocationProvider) {
		super(context, resource, textViewResourceId);
		mLayoutResource = resource;
        mUserLocationProvider = new WeakReference<UserLocationProvider>(userLocationProvider);

	}

	public POIAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
		mLayoutResource = resource;

	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View row = view;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A row is inflated from the constructor's layout only when no recycled row is passed
			// in.
			row = inflater.inflate(mLayoutResource, parent, false);
		}
	    
		// Get the graphical element to display
		ImageView imageView = (ImageView) row.findViewById(R.id.image);
		TextView titleTextView = (TextView) row.findViewById(R.id.title);
        TextView distanceTextView = (TextView) row.findViewById(R.id.distance);
        TextView subtitleTextView = (TextView) row.findViewById(R.id.subtitle);
		// Get the POI and the image associated with
		POI poi = getItem(position);
		if (poi != null) {
			// Display the image
			BitmapFactory.Options options = new BitmapFactory.Options();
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
						// Right after the swap, the bitmap behind the replaced drawable has its
						// callback detached and is recycled, which frees its pixels once the
						// reused row shows the new image.
						bitmap = ((BitmapDrawable) old).getBitmap();
						old.setCallback(null);
						bitmap.recycle();
					}
				}
			}
			else if (imageView != null) {
				imageView.setImageDrawable(null);
            }
			// Put the title
			if (titleTextView != null) {
				titleTextView.setText(getPOITitle(poi));
			}

            // Display distance
            Location userLocation = null;
            if (mUserLocationProvider != null) {
                UserLocationProvider userLocationProvider = mUserLocationProvider.get();
                // If the provider has been collected or has no fix, userLocation stays null and
                // the distance view is hidden.
                if (userLocationProvider != null)
				    userLocation = userLocationProvider.getUserLocation();
				if (distanceTextView != null && userLocation != null) {
					distanceTextView.setVisibility(View.VISIBLE);
					distanceTextView.setText(formatDist(poi.getDistanceFromLocation(userLocation)));
				}
				else if (distanceTextView != null)
					distanceTextView.setVisibility(View.GONE);
            }
            // Display the subtitle
			if (subtitleTextView != null) {
				if (poi.getSubtitle() != null && !"".equals(poi.getSubtitle())) {
					subtitleTextView.setVisibility(View.VISIBLE);
					subtitleTextView.setText(poi.getSubtitle());
				}
				else
					subtitleTextView.setVisibility(View.GONE);
			}
		}
		return row;
	}

    public static String formatDist(float meters) {
        String strDist;
        // Under 1 km this shows truncated metres (532.8 gives 532m). Under 10 km it shows one
        // locale-formatted decimal (2345 gives 2.3km in an English locale). Beyond that it shows
        // truncated kilometres (12900 gives 12km).
        if(meters < 1000) {
            strDist = (int) meters + "m";
        } else if(meters < 10000) {
            NumberFormat nf = (NumberFormat) NumberFormat.getNumberInstance().clone();
            nf.setMaximumFractionDigits(1);
            strDist = nf.format(meters / 1000f) + "km";
        } else {
            strDist = (int) (meters / 1000f) + "km";
        }
        return strDist;
    }

	/**
	 * Subclasses can override this to show a different title in the row.
	 */
	protected String getPOITitle(POI poi) {
        return poi.getTitle();
    }
}
