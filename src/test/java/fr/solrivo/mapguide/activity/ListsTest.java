/*
 * Tests of the screens that list POIs: tour list, category grid, related POIs and favourites.
 * shown() turns any adapter of POIs into their idx list, and PanoramaTest uses it too.
 * tapAndGetPlayerIntent clicks a row and checks that the started intent is the POI player action
 * with the app's category. Favourites are kept on the Globals application, and the test changes
 * them before the screen starts.
 */
package fr.solrivo.mapguide.activity;

import static fr.solrivo.AppIntents.intent;
import static fr.solrivo.AppIntents.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

import fr.solrivo.AppIntents;
import fr.solrivo.data.POI;
import fr.solrivo.mapguide.Globals;
import fr.solrivo.mapguide.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

	public static List<Integer> shown(Adapter adapter) {
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < adapter.getCount(); i++)
			ids.add(((POI) adapter.getItem(i)).getIdx());
		return ids;
	}

	static Intent tapAndGetPlayerIntent(BaseActivity activity, AdapterView<?> view, int position) {
		// Clicking with a null view only needs position; the started intent is taken from the
		// shadow queue.
		view.performItemClick(null, position, 0);
		Intent player = shadowOf(activity).getNextStartedActivity();
		assertEquals("fr.solrivo.mapguide.intent.action.POI_PLAYER", player.getAction());
		assertTrue(player.hasCategory(AppIntents.CATEGORY));
		return player;
	}

	@Test
	public void tourListShowsEachTabsTourAndOpensThePlayer() {
		ListActivity list = open(intent("fr.solrivo.mapguide.intent.action.LIST")
				.putExtra(BaseActivity.INTENT_EXTRA_CONFIG, "config_tab_list"));
		ListView view = (ListView) list.findViewById(R.id.list);
		assertEquals(Arrays.asList(1, 2, 3), shown(view.getAdapter()));

		list.getSegmentedControl().getButtonAt(1).performClick();
		// The second tab lists tour 2 as 4, 5, 2, so position 1 is POI 5, opened with tour idx 2.
		assertEquals(Arrays.asList(4, 5, 2), shown(view.getAdapter()));

		Intent player = tapAndGetPlayerIntent(list, view, 1);
		assertEquals(5, player.getIntExtra(BaseActivity.INTENT_EXTRA_POI_IDX, 0));
		assertEquals(2, player.getIntExtra(BaseActivity.INTENT_EXTRA_TOUR_IDX, 0));
	}

	@Test
	public void recreatedTourListKeepsItsConfiguredTours() {
		ActivityController<ListActivity> controller = AppIntents.controller(intent("fr.solrivo.mapguide.intent.action.LIST")
				.putExtra(BaseActivity.INTENT_EXTRA_CONFIG, "config_tab_list"));
		// After recreate the new instance must still show the first tab's tours and both tab
		// buttons, taken from the config extra.
		controller.setup().recreate();
		assertEquals(Arrays.asList(1, 2, 3), shown(((ListView) controller.get().findViewById(R.id.list)).getAdapter()));
		assertEquals(2, controller.get().getSegmentedControl().getButtonCount());
	}

	@Test
	public void gridShowsThePoisOfEachCategory() {
		GridActivity grid = open(intent("fr.solrivo.mapguide.intent.action.GRID_VIEW"));
		AdapterView<?> view = (AdapterView<?>) grid.findViewById(R.id.grid_view);
		assertEquals(Arrays.asList(1, 2, 3), shown(view.getAdapter()));

		// The second category of the grid holds the same POIs as tour 2, and position 0 opens POI
		// 4.
		grid.mSegmentedControl.getButtonAt(1).performClick();
		assertEquals(Arrays.asList(4, 5, 2), shown(view.getAdapter()));
		assertEquals(4, tapAndGetPlayerIntent(grid, view, 0).getIntExtra(BaseActivity.INTENT_EXTRA_POI_IDX, 0));
	}

	@Test
	public void moreListsTheRelatedPoisOfThePlayersPoi() {
		MoreActivity more = open(intent("fr.solrivo.mapguide.intent.action.MORE")
				.putExtra(BaseActivity.INTENT_EXTRA_POI_IDX, 1));
		ListView view = (ListView) more.findViewById(R.id.list);
		// POI 1 relates to POIs 2 and 3. The player opened from this list gets the disable-more
		// flag, so it offers no further More list.
		assertEquals(Arrays.asList(2, 3), shown(view.getAdapter()));

		Intent player = tapAndGetPlayerIntent(more, view, 1);
		assertEquals(3, player.getIntExtra(BaseActivity.INTENT_EXTRA_POI_IDX, 0));
		assertTrue(player.getBooleanExtra(BaseActivity.INTENT_EXTRA_DISABLE_MORE, false));
	}

	@Test
	public void favouritesAreAddedListedAndRemoved() {
		Globals globals = (Globals) RuntimeEnvironment.getApplication();
		// Adding 4, then 1, then 4 again gives [4, 1]: a duplicate add neither repeats nor moves
		// an entry.
		globals.setFavorisByIdx("4");
		globals.setFavorisByIdx("1");
		globals.setFavorisByIdx("4");
		ActivityController<FavorisActivity> controller = AppIntents.controller(
				intent(RuntimeEnvironment.getApplication().getString(R.string.config_favoris_intent)));
		FavorisActivity favoris = controller.setup().get();
		ListView view = (ListView) favoris.findViewById(R.id.list);
		assertEquals(Arrays.asList(4, 1), shown(view.getAdapter()));
		assertTrue(globals.isFavoris("1"));

		globals.unsetFavorisByIdx("4");
		// The removal is checked after a pause and resume, when the screen rebuilds its list; only
		// POI 1 remains, and tapping it opens POI 1.
		controller.pause().resume();
		assertEquals(Arrays.asList(1), shown(view.getAdapter()));
		assertTrue(!globals.isFavoris("4"));
		assertEquals(1, tapAndGetPlayerIntent(favoris, view, 0).getIntExtra(BaseActivity.INTENT_EXTRA_POI_IDX, 0));
	}
}
