/*
 * Feed screen that supplies the agenda string as its header and the agenda layout as its main
 * layout.
 */
package fr.solrivo.SmartGuide.activity;

import fr.solrivo.SmartGuide.R;
import fr.solrivo.mapguide.activity.FeedActivity;

public class AgendaActivity extends FeedActivity {

	@Override
	protected String getHeader() {
		return getResources().getString(R.string.agenda);
	}

	@Override
	protected int getMainLayout() {
		return R.layout.agenda;
	}
}
