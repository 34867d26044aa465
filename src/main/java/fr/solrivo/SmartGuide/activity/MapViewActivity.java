package fr.solrivo.SmartGuide.activity;

import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import fr.solrivo.SmartGuide.R;
import fr.solrivo.bitmap.BitmapProvider;
import fr.solrivo.data.MapPoint;
import fr.solrivo.data.Media;
import fr.solrivo.data.POI;
import fr.solrivo.mapguide.Application;
import fr.solrivo.mapguide.Globals;
import fr.solrivo.mapguide.activity.MapActivity;

public class MapViewActivity extends MapActivity
{
	@Override
	public boolean needsUserLocation()
	{
		return true;
	}

	/**
	 * Returns null when the current map cannot be found or the POI has no point on it. Otherwise
	 * it converts the POI's point for that map number.
	 */
	@Override
	protected PointF getPosition(POI poi)
	{
		Media.Map map = ((Globals)Application.getContext()).appContent.getMapWithIdx(getIdMap());
		PointF point;
		if( map == null )
		{
			point = null;
		}
		else
		{
			MapPoint mapPoint = poi.mapPointForMapNumber( map.idx );
			point = mapPoint == null ? null : map.convertPoint( (float)mapPoint.getMapX(), (float)mapPoint.getMapY() );
		}

		return point;
	}


	@Override
	protected PointF getPosition(Location location)
	{
		Media.Map map = ((Globals)Application.getContext()).appContent.getMapWithIdx(getIdMap());
		// Longitude is passed as x and latitude as y to convertPoint. Without a map there is no
		// position.
		return map == null ? null : map.convertPoint((float)location.getLongitude(),(float)location.getLatitude());

	}

	@Override
	protected BitmapProvider[][][] getMapTiles()
	{
		Media.Map map = ((Globals)Application.getContext()).appContent.getMapWithIdx(getIdMap());
		return map == null ? null : map.getMapTiles();
	}
	
	@Override
	protected int getMapMaxZoom()
	{
		return getResources().getInteger(R.integer.config_map_max_zoom);
	}

	@Override
	protected boolean sortByLocation()
	{
		return false;
	}




@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		TextView titleTextView = (TextView) findViewById( R.id.titlebar_title );

		if(titleTextView != null)
			titleTextView.setText(R.string.map);
			View root = findViewById(R.id.root);
		if(root != null)
			root.setBackgroundResource(R.color.map_background_color);
		
		((Button) findViewById(R.id.map_btn)).setVisibility(View.GONE);
	}
}
