/*
 * Fills the list in two steps: onCreate resolves the POI and keeps its related POIs in mPOIList,
 * onStart adds each of them to the adapter and onStop clears the adapter again. This pairing lets
 * the rows be rebuilt on every return to the screen without duplicates. Tapping a row opens the
 * POI player for that POI with "disable_more" set.
 */
package fr.solrivo.mapguide.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import fr.solrivo.data.POI;
import fr.solrivo.mapguide.Application;
import fr.solrivo.mapguide.Globals;
import fr.solrivo.mapguide.R;
import fr.solrivo.mapguide.adapter.POIAdapter;

import java.util.List;

/**
 * Lists the POIs related to the POI whose id arrives as the int extra "poi_idx".
 */
public class MoreActivity extends BaseActivity {

	POIAdapter mAdapter;
	ListView mListView;
	List<POI> mPOIList;
	
	@Override
	protected int getMainLayout() {
		return R.layout.more;
	}
	
	protected int getPoiCellLayoutResource() {
		return R.layout.poi_cell;
	}
	
	protected int getListDividerHeight() {
		return 1;
	}
	
	protected POIAdapter createPOIAdapter() {
		return new POIAdapter(this, getPoiCellLayoutResource(), 0, this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getMainLayout());
		
		// Get related pois
		int idx = getIntent().getIntExtra("poi_idx", 0);
		POI poi = ((Globals) Application.getContext()).appContent.getPOIById(idx);
		mAdapter = createPOIAdapter();
		mPOIList = poi.getRelatedPOIs();
		
		mListView = (ListView) findViewById(R.id.list);
		if (mListView != null) {
			mListView.setDividerHeight(getListDividerHeight());
			mListView.setAdapter(mAdapter);
			
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// The position comes from the list view, and the adapter is the one it shows,
					// so getItem returns the tapped POI.
					onPOISelected(mAdapter.getItem(position));
				}
			});
		}
	}
	
	@Override
	protected void onPOISelected(POI poi) {
		Intent intent = new Intent("fr.solrivo.mapguide.intent.action.POI_PLAYER");
		
		forwardCategories(intent);
		
		intent.putExtra("poi_idx", poi.getIdx());
		intent.putExtra("disable_more", true);

		startActivity(intent);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		mAdapter.clear();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Re-adds every related POI after each start; without the clear in onStop, a stop and
		// start would list each POI twice.
		for (POI poi : mPOIList) {
			mAdapter.add(poi);
		}
	}

	@Override
	public boolean needsUserLocation() {
		return false;
	}
}
