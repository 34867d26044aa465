/*
 * Home screen with one button per entry of config_home_links. The number of entries chooses the
 * layout. Each entry's name selects the string resource that labels the matching tab button. A tap
 * passes the button's position within its parent to startTabActivity, so the button order in the
 * layout must follow the config order.
 */
package fr.solrivo.mapguide.activity;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import fr.solrivo.mapguide.R;

public class HomeActivity extends BaseActivity {

	@Override
	protected int getMainLayout() {	
		TypedArray linkConfig = getResources().obtainTypedArray(R.array.config_home_links);
		int ret = R.layout.home;
		// Only counts of 1, 2, 4 or 5 get their own layout, and any other count keeps the default
		// home layout.
		if (linkConfig.length() == 1) 
			ret = R.layout.home_1tab; 
		else if (linkConfig.length() == 2) 
			ret = R.layout.home_2tab; 
		else if (linkConfig.length() == 2) 
			ret = R.layout.home;
		else if (linkConfig.length() == 4) 
			ret = R.layout.home_4tab;
		else  if (linkConfig.length() == 5) 
			ret = R.layout.home_5tab;
		linkConfig.recycle();
		return ret;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getMainLayout());
		TypedArray linkConfig = getResources().obtainTypedArray(R.array.config_home_links);
		for (int i = 0; i < linkConfig.length(); ++i) {
			String title = linkConfig.getString(i);
			// Buttons are matched by position, so entry "map" at index 0 labels view
			// tab_button_1_text with the string map_tab_title.
			int resID = getResources().getIdentifier("tab_button_" + (i + 1) + "_text","id", getPackageName());
			TextView text = (TextView) findViewById(resID);
	        int titleID = getResources().getIdentifier(	title+"_tab_title",	"string", getPackageName());
			// A link without a matching view or title string keeps the label set in the layout.
			if (titleID != 0 && text != null)
				text.setText((String) getResources().getText(getResources().getIdentifier(title+"_tab_title","string", getPackageName() )));
		}
		linkConfig.recycle();
	}

	@Override
	public boolean needsUserLocation() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean ret = false;
		// The main menu appears unless the config_no_home_menu flag is set.
		if (!getResources().getBoolean(R.bool.config_no_home_menu)) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.main, menu);
			ret = true;
		}
		return ret;
	}

	public void onClickButton(View view) {
		ViewParent parent = view.getParent();
		if (parent instanceof ViewGroup) {
			int index = ((ViewGroup) parent).indexOfChild(view);
			startTabActivity(index);
		}
	}
}
