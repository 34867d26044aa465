/*
 * Shows a news feed as a list split into one or more groups, with a tab for each group when there
 * are several. onCreate builds the adapter and starts a fetch. Each successful fetch, whether at
 * startup or from the refresh menu item, passes the entries to the subclass's getGroupedLists.
 * onNewsReceived then does one of three things: it closes the screen when there are no groups,
 * shows a single group directly, or sets up the segmented control. With tabs, the selected tab
 * index decides which group refreshList copies into the adapter. Tapping a row opens the detail
 * screen with the entry's id as an extra.
 */
package fr.solrivo.mapguide.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import fr.solrivo.data.GroupedList;
import fr.solrivo.data.NewsfeedEntry;
import fr.solrivo.mapguide.R;
import fr.solrivo.view.SegmentedControl;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses decide how entries are split into groups, how each group is labelled and what header
 * text the title bar shows.
 */
public abstract class NewsfeedActivity extends BaseActivity
{
    /**
     * Shared by every instance; the pattern gives day, month and four-digit year separated by
     * slashes, in the device's default locale.
     */
    protected static SimpleDateFormat sDateFormat =  new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    protected Class<NewsfeedEntryActivity> getEntryClass() { return NewsfeedEntryActivity.class; }

    protected String getSubtitle(NewsfeedEntry entry)
    {
        // Fills the two placeholders of the date_range string with the entry's start date and then
        // its end date, both formatted with sDateFormat.
        return String.format(getResources().getString(R.string.date_range), sDateFormat.format(entry.getStartDate()), sDateFormat.format(entry.getEndDate()));
    }

    @Override
    protected int getMainLayout()
    {
        return R.layout.newsfeed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getMainLayout());
        // The adapter must exist before any fetch result arrives, since refreshList clears and
        // refills it.
        mAdapter = new NewsfeedAdapter(this, R.layout.newsfeed_cell);
        ListView listView = (ListView)findViewById(R.id.list);
        if (listView != null) {
            listView.setAdapter(mAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The clicked position maps straight to the adapter item, so the entry opened
                    // is the one from the group currently shown.
                    NewsfeedActivity.this.onEntrySelected(mAdapter.getItem(position));
                }
            });
        }

        TextView title = (TextView)findViewById(R.id.titlebar_title);
        if (title != null)
            title.setText(getHeader() != null ? getHeader() : "");

        View bottomBar = findViewById(R.id.bottom_bar);
        if (bottomBar != null) {
            // Stays hidden until onNewsReceived knows whether there is more than one group to
            // choose from.
            bottomBar.setVisibility(View.GONE);
        }
        NewsfeedEntry.fetch(new NewsfeedEntry.Listener() {

                @Override
                public void onSuccess(List<NewsfeedEntry> news) {
                    onNewsReceived(news);
                }

                @Override
                public void onError(Exception error, String responseString) {
                    Log.e(TAG(), "error getting newsfeed: " + responseString, error);
                    // A failed first load closes the screen, while a failed refresh from
                    // onClickRefresh only ends the loading state.
                    finish();
                }
            }, true);
    }

    private void onNewsReceived(List<NewsfeedEntry> news) {
        mGroupedLists = getGroupedLists(news);
        // An empty result leaves nothing to show, so the screen closes; this also happens when a
        // refresh returns no groups.
        if (mGroupedLists.length == 0) {
            this.finish();
        }
        else {
            final View bottomBar = findViewById(R.id.bottom_bar);
            SegmentedControl segmentedControl = (SegmentedControl)findViewById(R.id.segmented_control);
            // A single group needs no tabs, so the list is filled directly from group 0.
            if (mGroupedLists.length < 2) {
                if (bottomBar != null) {
                    bottomBar.setVisibility(View.GONE);
                }
                mCurrentGroupedListIndex = 0;
                refreshList();
            }
            else {
                if (bottomBar != null) {
                    bottomBar.setVisibility(View.VISIBLE);
                }
                if (null != segmentedControl) {
                    String[] titles = new String[mGroupedLists.length];
                    for (int i = 0; i < titles.length; ++i) {
                        // Tab labels come from the subclass, one per group, in the same order as
                        // mGroupedLists.
                        titles[i] = getGroupName(i);
                    }
                    segmentedControl.setChoices(titles);
                    // An index of -1 means no group has been chosen yet, so the first load selects
                    // group 0 and later loads keep the current tab while it still exists. This
                    // branch does not call refreshList itself; the list is filled when onTabChanged
                    // runs.
                    segmentedControl.setSelectedButton(-1 != mCurrentGroupedListIndex && mCurrentGroupedListIndex < titles.length
                        ? mCurrentGroupedListIndex : 0);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean needsUserLocation() {
        return false;
    }

    public void onTabChanged(SegmentedControl segmentedControl, int selected, int prev, Button button, Button prevButton) {
        // The chosen group is stored before refreshing, because refreshList reads it through
        // getCurrentGroupedList.
        this.mCurrentGroupedListIndex = selected;
        refreshList();
    }

    public GroupedList<NewsfeedEntry> getCurrentGroupedList() {
        // Returns null for the initial -1 index or for an index past the end; mGroupedLists must
        // already be set by onNewsReceived.
        if (mCurrentGroupedListIndex >= 0 && mCurrentGroupedListIndex < mGroupedLists.length)
            return mGroupedLists[mCurrentGroupedListIndex];
        return null;
    }

    void refreshList() {
        // Clearing first means switching tabs replaces the rows instead of appending to them.
        mAdapter.clear();
        for (NewsfeedEntry entry : getCurrentGroupedList().getAll()) {
            mAdapter.add(entry);
        }
    }

    public void onEntrySelected(NewsfeedEntry entry) {
        Intent intent = new Intent(this, getEntryClass());
        // NewsfeedEntryActivity reads this extra key to find the entry after its own fetch.
        intent.putExtra("newsfeed_entry_id", entry.getId());
        startActivity(intent);
    }

    public void onClickRefresh(View v) {
        NewsfeedEntry.fetch(new NewsfeedEntry.Listener() {

            @Override
            public void onSuccess(List<NewsfeedEntry> news) {
                setLoading(false);
                onNewsReceived(news);
            }

            @Override
            public void onError(Exception error, String responseString) {
                setLoading(false);
            }
        }, false);
        // The loading state is switched on after the fetch is requested, and either callback
        // switches it off.
        setLoading(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.refresh, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            // The refresh menu item reuses the button handler, which ignores its view argument.
            onClickRefresh(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Gives the tab label for the group at index; it is only asked for when there are at least two
     * groups.
     */
    protected abstract String getGroupName(int index);
    protected abstract String getHeader();
    /**
     * Each returned element becomes one tab, and an empty array closes the activity.
     */
    protected abstract GroupedList<NewsfeedEntry>[] getGroupedLists(List<NewsfeedEntry> news);

    /**
     * Index into mGroupedLists of the group shown in the list; onNewsReceived sets it when there
     * is one group, and onTabChanged sets it otherwise.
     */
    int mCurrentGroupedListIndex = -1;
    NewsfeedAdapter mAdapter;
    /**
     * Null until the first successful fetch.
     */
    private GroupedList<NewsfeedEntry>[] mGroupedLists;

    /**
     * Binds each entry to a newsfeed_cell row, inflating a new row only when no convertView is
     * passed.
     */
    class NewsfeedAdapter extends ArrayAdapter<NewsfeedEntry>
    {
        public NewsfeedAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            if (null == row) {
                row = getLayoutInflater().inflate(R.layout.newsfeed_cell, parent, false);
            }
            NewsfeedEntry entry = getItem(position);
            TextView title = (TextView)row.findViewById(R.id.title);
            TextView subtitle = (TextView)row.findViewById(R.id.subtitle);
            TextView type = (TextView)row.findViewById(R.id.type);
            TextView header = (TextView)row.findViewById(R.id.header);
            if (title != null) {
                title.setText(entry.getTitle());
            }
            if (subtitle != null) {
                subtitle.setText(NewsfeedActivity.this.getSubtitle(entry));
            }
            if (type != null) {
                // The genre is passed to ellipsize with a limit of 20.
                type.setText(ellipsize(entry.getGenre(), 20));
            }
            if (header != null) {
                GroupedList<NewsfeedEntry> currentGroup = NewsfeedActivity.this.getCurrentGroupedList();
                // first says whether this entry starts a group inside the current grouped list,
                // and second gives that group's index for the header label.
                Pair<Boolean, Integer> isHeader = currentGroup.isFirstOfGroup(entry);
                // A header appears only on a group's first row and only when there are tabs; with
                // a single grouped list every header stays hidden.
                header.setVisibility(isHeader.first && NewsfeedActivity.this.mGroupedLists.length > 1 ? View.VISIBLE : View.GONE);
                if (isHeader.first) {
                    header.setText(currentGroup.getGroupName(isHeader.second));
                }
            }

            return row;
        }
    }
}
