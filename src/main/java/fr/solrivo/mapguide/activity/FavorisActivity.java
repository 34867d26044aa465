/*
 * Lists the user's favourite points of interest and opens one when its row is tapped. The adapter
 * is built once in onCreate and refilled on every onResume from the favourite ids that the Globals
 * application object holds, with each id resolved to a POI through the app content.
 */
package fr.solrivo.mapguide.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import fr.solrivo.data.POI;
import fr.solrivo.mapguide.Application;
import fr.solrivo.mapguide.Globals;
import fr.solrivo.mapguide.R;
import fr.solrivo.mapguide.adapter.POIAdapter;

import java.util.Iterator;
import java.util.List;

public class FavorisActivity extends BaseActivity {
	private POIAdapter mAdapter;
	private ListView mListView;
	
	protected int getPoiCellLayoutResource() {
		return R.layout.poi_cell;
	}
	
	@Override
	protected int getMainLayout() {
		return R.layout.favoris_activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getMainLayout());
		// The final 0 is passed through to POIAdapter as is, and the row layout comes from
		// getPoiCellLayoutResource so a subclass can swap the cell.
		mAdapter = new POIAdapter(this, getPoiCellLayoutResource(), 0);
		mListView = (ListView) findViewById(R.id.list);
		if (mListView!=null){
			mListView.setDividerHeight(0);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					onPOISelected(mAdapter.getItem(position));
				}
			});
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		// The list is cleared before it is refilled, so coming back to this screen after
		// favourites change shows the current set without duplicated rows.
		mAdapter.clear();
		Globals globals = ((Globals) getApplicationContext());
		List<String> favoriteIds = globals.getFavoris();
		Iterator<String> it = favoriteIds.iterator();
		while(it.hasNext()){
			String num = it.next();
			Log.d("FAV",num);
	        POI poi = ((Globals)Application.getContext()).appContent.getPOIById(num);
	        // An id with no matching POI is skipped rather than added as a null row.
	        if (poi!= null)
	        mAdapter.add(poi);
	    }
	}
	
	@Override
	public boolean needsUserLocation() {
		return false;
	}
}
