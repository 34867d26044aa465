/*
 * Headline newsfeed that shows one untitled group holding only the featured entries. If grouping
 * throws, the error is logged and an empty set of groups is returned.
 */
package fr.solrivo.mapguide.activity;

import android.util.Log;

import fr.solrivo.data.GroupedList;
import fr.solrivo.data.NewsfeedEntry;
import fr.solrivo.mapguide.R;

import java.util.List;

public class HeadlineActivity extends NewsfeedActivity {

	protected String getHeader() {
		return getResources().getString(R.string.headline);
	}
	
	protected String getGroupName(int groupIndex) {
		return null;
	}

	@SuppressWarnings("unchecked")
	protected GroupedList<NewsfeedEntry>[] getGroupedLists(List<NewsfeedEntry> news)  {
		GroupedList<NewsfeedEntry>[] groups;
		try {
			groups = new GroupedList[] {
				NewsfeedEntry.group(this, 
						NewsfeedEntry.filterFeatured(news))
			};
		}catch (Exception e) {
			Log.e(TAG(), "Could not group entries", e);
			// An empty array here means no groups are shown, and the screen stays open.
			groups = new GroupedList[0];
		}
		return groups;
	}

}
