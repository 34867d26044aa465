/*
 * Shows the points of interest of one tour in a grid, with one segmented-control tab per category.
 * onCreate reads parallel arrays of category codes and names, either from a subclass or, when
 * config_string is set, from resources named after it. It decodes the codes into mTourIndexes. The
 * selected tab picks a tour index, and that tour's POIs fill the grid in onStart and on every tab
 * change. The scroll position is saved in onPause and restored in onStart, after onStop has
 * emptied the adapter.
 */
package fr.solrivo.mapguide.activity;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.solrivo.data.POI;
import fr.solrivo.data.Tour;
import fr.solrivo.mapguide.Application;
import fr.solrivo.mapguide.Globals;
import fr.solrivo.mapguide.R;
import fr.solrivo.mapguide.adapter.GridViewAdapter;
import fr.solrivo.view.SegmentedControl;

import java.util.List;

public class GridActivity extends BaseActivity {
	protected GridViewAdapter mAdapter;
	protected GridView mGridView;
	protected SegmentedControl mSegmentedControl;
	/**
	 * The entries run in parallel with the tab order and each holds the tour index that its tab
	 * shows.
	 */
	protected Integer mTourIndexes[];
	private static final int NO_POSITION = -1;
	int mSavedPosition = NO_POSITION;

	@Override
	protected int getMainLayout() {
		return R.layout.grid_view;
	}

	public boolean needsUserLocation() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getMainLayout());

		Bundle extras = getIntent().getExtras();
		// When launched with a returnValue extra, the index is stored and a switch button labelled
		// with switchName is shown.
		if (extras != null && extras.get("returnValue") != null) {
			returnValue = extras.getInt("returnValue");

			Button switchButton = (Button) findViewById(R.id.switch_btn);
			if (switchButton != null) {
				switchButton.setVisibility(View.VISIBLE);
				switchButton.setText(extras.getString("switchName"));
			}
		}

		TypedArray categoryCodes = getResources().obtainTypedArray(
				getCategoryCodesArray());
		TypedArray categoryNames = getResources().obtainTypedArray(
				getCategoryNamesArray());

		getResources().getString(R.string.list);
		// With config_string set to "museum", for example, the arrays museum_grid_categories and
		// museum_grid_categories_names replace the subclass arrays, which are recycled first.
		if (config_string != null) {
			categoryCodes.recycle();
			categoryNames.recycle();
			categoryCodes = getResources().obtainTypedArray(
					getResources().getIdentifier(	config_string+"_grid_categories", "array", this.getPackageName()));
			categoryNames = getResources().obtainTypedArray(
					getResources().getIdentifier(	config_string+"_grid_categories_names", "array", this.getPackageName()));

			String title = (String) getResources().getText(
					getResources().getIdentifier(	config_string+"_title",	"string", this.getPackageName()));
		}

		// Only pairs present in both arrays are used, so any extra codes or names are ignored.
		int size = Math.min(categoryCodes.length(), categoryNames.length());
		String[] names = new String[size];
		mTourIndexes = new Integer[size];

		for (int i = 0; i < categoryCodes.length() && i < categoryNames.length(); ++i) {
			// Integer.decode accepts decimal, 0x-prefixed hex or 0-prefixed octal text, so "0x1A"
			// gives 26. A non-numeric code throws NumberFormatException.
			mTourIndexes[i] = Integer.decode(categoryCodes.getString(i));
			names[i] = categoryNames.getString(i);
		}

		categoryCodes.recycle();
		categoryNames.recycle();

		mSegmentedControl = (SegmentedControl) findViewById(R.id.segmented_control);
		mSegmentedControl.setChoices(names);
		// With one category or none the tabs are hidden. Otherwise the title bar is hidden, since
		// the tabs label the screen.
		if (size <= 1)
			mSegmentedControl.setVisibility(View.GONE);
		else{
			TextView titleView = (TextView) findViewById(R.id.titlebar_title);
			titleView.setVisibility(View.GONE);
			// With more than three tabs, each button is sized from its measured text width.
			if (names.length>3)
				for (int i = 0; mSegmentedControl != null	&& i < names.length; ++i) {
					Button button = mSegmentedControl.getButtonAt(i);
					button.setText(names[i]);
	
				    int width, height;
				    Rect bounds = new Rect();
				    Paint textPaint = button.getPaint();
				    textPaint.getTextBounds(names[i], 0, names[i].length(), bounds);
				    width = bounds.width();
				    // The text width has a floor of 30 and is then scaled by the density. A width
				    // of 40 at density 2 gives 80, which is below 150 and so fixed. A width of 80
				    // gives 160, so the button falls back to wrap_content.
				    if (width<30) width=30;
				    Context context = getBaseContext();
				    Resources resources = context.getResources();
				    DisplayMetrics metrics = resources.getDisplayMetrics();
				    float density = metrics.density;
				    width = (int) (width * density);
				    height = LinearLayout.LayoutParams.WRAP_CONTENT;
				    if (width < 150)
					    button.setLayoutParams(new LinearLayout.LayoutParams(width, height ));
				    else 
					    button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height ));
				}
		}
		mGridView = (GridView) findViewById(R.id.grid_view);
		mGridView.setVerticalScrollBarEnabled(false);

		mAdapter = new GridViewAdapter(this, getCurrentPOIList());
		if (mGridView != null) {
			mGridView.setAdapter(mAdapter);
			Context context = getBaseContext();
		    Resources resources = context.getResources();
		    DisplayMetrics metrics = resources.getDisplayMetrics();
		    
		    // A 1080-pixel-wide screen gives nbCol 3 and a width of (1080 - 12) / 3 = 356. A
		    // 720-pixel screen gives nbCol 2 and a width of (720 - 8) / 3 = 237.
		    int nbCol = metrics.widthPixels/320;		    
		    int w = (metrics.widthPixels-4*(nbCol))/3;

			mGridView.setColumnWidth(w); 
			
			if (mGridView != null) {
				mGridView.setAdapter(mAdapter);
				mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,	int position, long id) {
						onPOISelected(mAdapter.getItem(position));
					}
				});
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mGridView = null;
		mAdapter = null;
		mTourIndexes = null;
		mSegmentedControl = null;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The saved first visible position is reapplied in onStart after the grid reloads.
		if (mGridView != null) 
			mSavedPosition = mGridView.getFirstVisiblePosition();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The adapter is emptied on stop, and onStart refills it from the current tab.
		mAdapter.clear();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// updateGrid scrolls to the top, so the saved position must be set after it.
		updateGrid(getCurrentPOIList());
		if (mSavedPosition != NO_POSITION) 
			mGridView.setSelection(mSavedPosition);
	}

	@Override
	protected void onPOISelected(POI poi) {
		super.onPOISelected(poi);
	}

	@SuppressWarnings("deprecation")
	public void onTabChanged(SegmentedControl view, int tabNumber,
			int oldTabNumber, Button selectedButton, Button deselectedButton) {
		TextView titleView = (TextView) findViewById(R.id.titlebar_title);
		if (titleView != null) 
			titleView.setText(selectedButton.getText());		
		updateGrid(getCurrentPOIList());
	}

	/**
	 * Subclasses return the resource ids of the code and name arrays.
	 */
	protected int getCategoryCodesArray() { return 0; }

	protected int getCategoryNamesArray() { return 0; }

	/**
	 * A negative selection counts as the first tab, and an index outside mTourIndexes falls back
	 * to tour 0. With tab 2 selected and indexes [3, 5, 7], tour 7 is shown.
	 */
	protected List<POI> getCurrentPOIList() {
		int currentCategoryIndex = 0;
		
		if (mSegmentedControl != null) {
			currentCategoryIndex = Math.max(0,mSegmentedControl.getSelectedIndex());
			if (mTourIndexes.length <= 1) 
				mSegmentedControl.setVisibility(View.GONE);				
		}
		
		int idx = 0;
		if (currentCategoryIndex >= 0 && currentCategoryIndex < mTourIndexes.length)
			idx = mTourIndexes[currentCategoryIndex].intValue();

		Globals g = ((Globals) Application.getContext());
		Tour tour =	g.appContent.getTourWithIdx(idx);
		return tour.getPOIs();
	}

	/**
	 * Reattaching the adapter makes the grid redraw the new data, and the view then jumps back to
	 * the first cell.
	 */
	protected void updateGrid(List<POI> poiList) {
		if (mGridView != null){
			mAdapter.setData(poiList);
			mGridView.setAdapter(mAdapter);
			mGridView.setSelection(0);
		}
	}
}
