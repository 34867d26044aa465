/*
 * Groups newsfeed entries by the title of their POI, or by their neighbor value when no POI is
 * attached. Each group is sorted oldest first by start date, and the groups are added in ascending
 * order of name.
 */
package fr.solrivo.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class POITitleGrouper implements NewsfeedEntry.Grouper {
    /**
     * Ascending start date; equal dates compare as 0, and the stable Collections.sort keeps their
     * input order.
     */
    static class DateComparator implements Comparator<NewsfeedEntry> {
        @Override
        public int compare(NewsfeedEntry lhs, NewsfeedEntry rhs) {
            return lhs.getStartDate().equals(rhs.getStartDate()) ?
                    0 : (lhs.getStartDate().before(rhs.getStartDate()) ? -1 : 1);
        }
    }

    @Override
    public GroupedList<NewsfeedEntry> group(List<NewsfeedEntry> entryList) {
        Map<String, List<NewsfeedEntry>> groups = new HashMap<String, List<NewsfeedEntry>>();
        for(NewsfeedEntry entry : entryList) {
            String groupName;

            if(entry.getPOI() != null) {
                groupName = entry.getPOI().getTitle();
            }
            else {
                groupName = entry.getNeighbor();
            }

            // Creates the list the first time a name is seen, so entries with the same name share
            // one group.
            if(!groups.containsKey(groupName)) {
                groups.put(groupName, new ArrayList<NewsfeedEntry>());
            }

            groups.get(groupName).add(entry);
        }

        DateComparator dateComparator = new DateComparator();
        for(List<NewsfeedEntry> list : groups.values()) {
            Collections.sort(list, dateComparator);
        }

        List<String> groupNames = new ArrayList<String>(groups.keySet());
        // String natural order is case-sensitive, so "Zoo" sorts before "abbey".
        Collections.sort(groupNames);

        GroupedList<NewsfeedEntry> result = new GroupedList<NewsfeedEntry>();
        for(String groupName : groupNames) {
            result.addGroup(groupName, groups.get(groupName));
        }

        return result;
    }
}
