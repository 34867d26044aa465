/*
 * Lists the points of interest of one tour and lets the user switch among tours with a segmented
 * control. onCreate builds the tour labels and mTourIndexes from resource arrays whose names start
 * with config_string, sizes the control's buttons and connects the list to an adapter. onStart
 * fills the adapter from the tour chosen by the control, onTabChanged fills it again, and onStop
 * empties it. getCurrentPOIList also stores the chosen tour in currentTour. Subclasses can change
 * the layout, cell layout, divider height and adapter through the protected hooks.
 */
package fr.solrivo.mapguide.activity;

import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fr.solrivo.data.POI;
import fr.solrivo.debug.Dump;
import fr.solrivo.mapguide.Application;
import fr.solrivo.mapguide.Globals;
import fr.solrivo.mapguide.R;
import fr.solrivo.mapguide.adapter.POIAdapter;
import fr.solrivo.view.SegmentedControl;

import java.util.List;

public class ListActivity extends BaseActivity {

    protected int getMainLayout() {
        return R.layout.list_view;
    }

    protected int getPoiCellLayoutResource()
    {
        return R.layout.poi_cell;
    }

    protected int getListDividerHeight()
    {
        return 1;
    };

    private static final int NO_POSITION = -1;

    POIAdapter mAdapter;
    ListView mListView;
    Integer[] mTourIndexes;
    SegmentedControl mSegmentedControl;
    int mSavedPosition = NO_POSITION;
    protected POIAdapter createPOIAdapter() {
        return new POIAdapter(this, getPoiCellLayoutResource(), 0, this);
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getMainLayout());

        Log.i("LISTACTIVITY ", "onCreate");

        TypedArray myTours = null;
        TypedArray myTourNames = null;
        String titleBarText = getResources().getString(R.string.list);
        if (config_string != null) {
            int toursID = getResources().getIdentifier(config_string + "_tours", "array", getPackageName());
            myTours = getResources().obtainTypedArray(toursID);
            int titlesID = getResources().getIdentifier(config_string + "_titles", "array", getPackageName());
            myTourNames = getResources().obtainTypedArray(titlesID);
            int titleBarID = getResources().getIdentifier(config_string + "_title", "string", getPackageName());
            titleBarText = (String) getResources().getText(titleBarID);

        }

        boolean isMultiLevel = false;

        // If any entry of the tours array does not decode as an integer, every entry is taken as
        // the name of another array. For example, "3" and "5" stay single-level, while a name such
        // as tour_a makes the list multi-level.
        for (int i = 0; i < myTours.length(); i++) {
            try {
                Integer.decode(myTours.getString(i));
            } catch (Exception e) {
                isMultiLevel = true;
            }
        }

        String[] tours;
        TypedArray myToursNb = null;
        if (isMultiLevel) {
            tours = new String[myTours.length()];
            mTourIndexes = new Integer[myTours.length()];
            for (int i = 0; i < myTours.length(); i++) {
                int toursID = getResources().getIdentifier(myTours.getString(i), "array", getPackageName());
                myToursNb = getResources().obtainTypedArray(toursID);
                // Each entry overwrites mTourIndexes[i], so only the last entry of an inner array
                // remains: for {"2","7"} the tour index is 7.
                for (int q = 0; q < myToursNb.length(); q++) {
                    mTourIndexes[i] = Integer.decode(myToursNb.getString(q));
                }
                tours[i] = myTourNames.getString(i);
                myToursNb.recycle();
            }
        } else {
            // The tour count is the shorter of the two arrays: 4 tours with 3 titles gives 3
            // tours.
            int numberOfTours = Math.min(myTours.length(), myTourNames.length());
            tours = new String[numberOfTours];
            mTourIndexes = new Integer[numberOfTours];
            for (int i = 0; ((i < myTours.length()) && (i < myTourNames.length())); i++) {
                mTourIndexes[i] = Integer.decode(myTours.getString(i));
                tours[i] = myTourNames.getString(i);
            }
        }

        // The typed arrays are recycled once their values have been copied into tours and
        // mTourIndexes.
        myTours.recycle();
        myTourNames.recycle();

        mSegmentedControl = (SegmentedControl)findViewById(R.id.segmented_control);
        mSegmentedControl.setChoices(tours);
        TextView title = (TextView)findViewById(R.id.titlebar_title);
        // With one tour or none, the control is hidden and the title bar shows the configured
        // title. Otherwise the title bar is hidden.
        if (tours.length <= 1)
        {
            mSegmentedControl.setVisibility(View.GONE);
            title.setText(titleBarText);
        }
        else
        {
            title.setVisibility(View.GONE);

            // With more than three tours, each button gets a width from its text bounds, at least
            // 30, multiplied by the screen density and cut to an int. A width of 150 or more falls
            // back to WRAP_CONTENT. Example: 40 at density 3 gives 120; at density 4 it gives 160,
            // which wraps.
            if (tours.length > 3)
            {
                for (int i = 0; mSegmentedControl != null && i < tours.length; i++)
                {
                    Button tb = mSegmentedControl.getButtonAt(i);
                    tb.setText(tours[i]);
                    Rect r = new Rect();
                    Paint paint = tb.getPaint();
                    paint.getTextBounds(tours[i], 0, tours[i].length(), r);
                    int width = r.width();
                    if (width < 30) width = 30;
                    float scale = this.getBaseContext().getResources().getDisplayMetrics().density;
                    width *= scale;
                    if (width >= 150) width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
                    tb.setLayoutParams(params);
                }
            }
        }

        Dump.debug = false;

        mAdapter = createPOIAdapter();
        mListView = (ListView)findViewById(R.id.list);
        if (mListView != null) {
            mListView.setDividerHeight(getListDividerHeight());
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The tapped row's POI goes to onPOISelected.
                    onPOISelected(mAdapter.getItem(i));

                }
            });
        }
        Bundle b = getIntent().getExtras();
        if (b != null && b.get("returnValue") != null)
        {
            returnValue = b.getInt("returnValue");
            Button switchButton = (Button)findViewById(R.id.switch_btn);
            if (switchButton != null)
            {
                switchButton.setVisibility(View.VISIBLE);
                switchButton.setText(b.getString("switchName"));

            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mListView = null;
        mAdapter = null;
        mTourIndexes = null;
        mSegmentedControl = null;
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mListView != null) {
            // Kept for onStart, which restores it after the adapter has been refilled.
            mSavedPosition = mListView.getFirstVisiblePosition();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The adapter is emptied here and rebuilt in onStart, so each return loads the current
        // tour again.
        mAdapter.clear();

    }

    @Override
    protected void onStart() {
        super.onStart();
        updateList(getCurrentPOIList());
        // The first start still holds NO_POSITION (-1), so no row is restored.
        if (mSavedPosition != NO_POSITION) {
            mListView.setSelectionFromTop(mSavedPosition, 0);
        }
    }

    protected List<POI> getCurrentPOIList()
    {
        int pos = 0;

        if (mSegmentedControl != null) {
            // The selected index is raised to at least 0, so a control with no selection (-1)
            // shows the first tour. For example, indexes {3,5} with selection 1 load tour 5.
            pos = Math.max(0, mSegmentedControl.getSelectedIndex());
            if (mTourIndexes.length <= 1)
            {
                mSegmentedControl.setVisibility(View.GONE);
            }
        }

        Integer tour = 0;
        // An index outside mTourIndexes falls back to tour index 0.
        if (pos >= 0 && pos < mTourIndexes.length)
            tour = mTourIndexes[pos];

        // Sets the shared currentTour as a side effect of building the list.
        currentTour = ((Globals)Application.getContext()).appContent.getTourWithIdx(tour);
        return currentTour.getPOIs();
    }

    protected void updateList(List<POI> poiList) {
        if (mListView != null) {
            // Clears the adapter and adds each POI again, then scrolls to the top; onStart
            // restores the saved row after this call, so the saved row takes precedence.
            mAdapter.clear();
            for (POI poi : poiList) {
                mAdapter.add(poi);
            }
            mListView.setSelectionAfterHeaderView();
        }
    }

    public void onTabChanged(SegmentedControl sc, int newIndex, int oldIndex, Button newView, Button oldView) {

        TextView onglet_text = (TextView) findViewById(R.id.titlebar_title);

        if (onglet_text != null) {

            // Copies the label of the newly chosen button into the title view, then reloads the
            // list.
            onglet_text.setText(newView.getText());
        }

        updateList(getCurrentPOIList());
    }

    protected View getListViewContainer()
    {
        return mListView;
    }


    public int getSegmentedControlIndex() {
        // Returns the raw selected index, without the raise to 0 done in getCurrentPOIList.
        return mSegmentedControl.getSelectedIndex();
    }

    @Override
    public boolean needsUserLocation() {
        return false;
    }

    public SegmentedControl getSegmentedControl()
    {
        return mSegmentedControl;
    }
}
