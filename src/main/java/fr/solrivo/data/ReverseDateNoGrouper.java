/*
 * Sorts a copy of the entries newest first and wraps it as one group under GROUP_NAME, leaving the
 * caller's list in its original order.
 */
package fr.solrivo.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Unique (only one group).
 * Reverse chronological group (most recent first).
 * Unique group name (hard coded).
 */
public class ReverseDateNoGrouper implements NewsfeedEntry.Grouper {
	/**
	 * The group name.
	 */
	public static final String GROUP_NAME = "group";

	/**
	 * Returns 1 when lhs starts before rhs, so later dates come first; equal dates compare as 0
	 * and keep their input order.
	 */
	static class DateComparator implements Comparator<NewsfeedEntry> {
		@Override
		public int compare(NewsfeedEntry lhs, NewsfeedEntry rhs) {
			return lhs.getStartDate().equals(rhs.getStartDate()) ?
					0 : (lhs.getStartDate().before(rhs.getStartDate()) ? 1 : -1);
		}
	}

	@Override
	public GroupedList<NewsfeedEntry> group(List<NewsfeedEntry> entryList) {
		List<NewsfeedEntry> result = new ArrayList<NewsfeedEntry>(entryList);
		Collections.sort(result, new DateComparator());
		GroupedList<NewsfeedEntry> groupedEntryList = new GroupedList<NewsfeedEntry>();
		groupedEntryList.addGroup(GROUP_NAME, result);
		return groupedEntryList;
	}
}
