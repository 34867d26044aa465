/*
 * Grid screen that points its parent at two array resources: one holds category codes and the
 * other the matching category names.
 */
package fr.solrivo.SmartGuide.activity;

import fr.solrivo.SmartGuide.R;
import fr.solrivo.mapguide.activity.GridActivity;

public class GridViewActivity extends GridActivity {

	@Override
	protected int getCategoryCodesArray() {
		return R.array.config_grid_category_codes;
	}

	@Override
	protected int getCategoryNamesArray() {
		return R.array.config_grid_category_names;
	}
}
