/*
 * Keeps named groups of elements in insertion order, each holding its own copy of the list it was
 * given. Every element is also appended to one flat list that spans all groups.
 */
package fr.solrivo.data;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class GroupedList<T> {

	List<Group> mGroups = new ArrayList<Group>();
	List<T> mFlatList = new ArrayList<T>();	// For convenience only
	
	class Group {
		String mName;	// the group name
		List<T> mList = new ArrayList<T>();	// the elements
	}
	
	public void addGroup(String name, List<T> list) {
		Group g = new Group();
		g.mName = name;
		g.mList.addAll(list);
		mGroups.add(g);
		
		mFlatList.addAll(list);
	}
	
	public int getGroupCount() {
		return mGroups.size();
	}
	
	public List<T> getGroup(int i) {
		return mGroups.get(i).mList;
	}
	
	public String getGroupName(int i) {
		return mGroups.get(i).mName;
	}
	
	public Pair<Boolean, Integer> isFirstOfGroup(T element) {
		for (int i=0; i<mGroups.size(); i++) {
			Group g = mGroups.get(i);
			// Empty groups are skipped, and the first group whose first element equals the given
			// one wins. No match returns (false, 0), so the index means something only with true.
			if (g.mList.size() > 0 && g.mList.get(0).equals(element)) {
				return new Pair<Boolean, Integer>(true, i);
			}
		}
		return new Pair<Boolean, Integer>(false, 0);
	}
	
	public List<T> getAll() {
		return mFlatList;
	}
}
