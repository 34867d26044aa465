/*
 * List screen that only supplies the list_view layout to its parent.
 */
package fr.solrivo.SmartGuide.activity;

import fr.solrivo.SmartGuide.R;
import fr.solrivo.mapguide.activity.ListActivity;

public class ListViewActivity extends ListActivity
{
	@Override
	protected int getMainLayout()
	{
		return R.layout.list_view;
	}
}
