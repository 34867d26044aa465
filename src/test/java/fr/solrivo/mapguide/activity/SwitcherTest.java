/*
 * Robolectric tests of the switcher screen, which starts its configured screens one after another
 * for a result. Each started intent carries its config entry, its index as returnValue and the
 * label of the next screen as switchName. The result a screen returns makes the switcher start the
 * next one, and a recreated switcher must not start one again.
 */
package fr.solrivo.mapguide.activity;

import static fr.solrivo.AppIntents.intent;
import static fr.solrivo.AppIntents.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import fr.solrivo.AppIntents;
import fr.solrivo.mapguide.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SwitcherTest {

	/**
	 * Checks one started-for-result intent and returns it. A missing returnValue reads as -1 and
	 * so fails any index check.
	 */
	static Intent assertScreen(ShadowActivity.IntentForResult started, String action, String entry, int index, String nextName) {
		assertEquals(action, started.intent.getAction());
		assertEquals(entry, started.intent.getStringExtra(BaseActivity.INTENT_EXTRA_CONFIG));
		assertEquals(index, started.intent.getIntExtra("returnValue", -1));
		assertEquals(nextName, started.intent.getStringExtra("switchName"));
		return started.intent;
	}

	@Test
	public void switcherOpensTheFirstScreenAndItsSwitchButtonTheNext() {
		InfiniteSwitcherActivity switcher = open(intent("fr.solrivo.mapguide.intent.action.SWITCHER")
				.putExtra(BaseActivity.INTENT_EXTRA_CONFIG, "config"));
		Intent first = assertScreen(shadowOf(switcher).getNextStartedActivityForResult(),
				"fr.solrivo.mapguide.intent.action.LIST", "config_tab_list", 0, "Map");

		// The list screen shows the next screen's name on its switch button, and a click ends it
		// with RESULT_OK.
		ListActivity list = open(new Intent(first));
		Button switchButton = (Button) list.findViewById(R.id.switch_btn);
		assertEquals("Map", switchButton.getText().toString());
		switchButton.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());

		// Handing that result back makes the switcher start the map with index 1, whose switch
		// button names the list again.
		shadowOf(switcher).receiveResult(first, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		assertScreen(shadowOf(switcher).getNextStartedActivityForResult(),
				"fr.solrivo.mapguide.intent.action.MAP", "config_tab_map", 1, "List");
	}

	@Test
	public void recreatedSwitcherKeepsItsScreenInsteadOfStartingAnother() {
		ActivityController<InfiniteSwitcherActivity> switcher = AppIntents.controller(intent("fr.solrivo.mapguide.intent.action.SWITCHER")
				.putExtra(BaseActivity.INTENT_EXTRA_CONFIG, "config"));
		assertNotNull(shadowOf(switcher.setup().get()).getNextStartedActivityForResult());
		// After recreation the switcher must not start another screen, so the one already open
		// stays the only one.
		switcher.recreate();
		assertNull(shadowOf(switcher.get()).getNextStartedActivityForResult());
	}
}
