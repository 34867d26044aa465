/*
 * Tests of the glossary screen: the full list, narrowing by search, and opening straight to one
 * entry named in the intent. titles() waits for the list's filter, which runs on another thread,
 * and reads each row's title from views built by the adapter.
 */
package fr.solrivo.mapguide.activity;

import static fr.solrivo.AppIntents.intent;
import static fr.solrivo.AppIntents.open;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fr.solrivo.mapguide.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlossaryTest {
	/**
	 * Action that opens the glossary screen.
	 */
	static final String LEXIQUE = "fr.solrivo.mapguide.intent.action.LEXIQUE";

	/** The titles the list shows, once the filter that runs on its own thread is published. */
	static List<String> titles(LexiqueActivity lexique, int expectedCount) throws InterruptedException {
		ListView list = (ListView) lexique.findViewById(R.id.list);
		// At most 100 rounds of 20 ms, about 2 s; nothing is asserted here, so a timeout shows up
		// as a wrong list in the caller's comparison.
		for (int i = 0; i < 100 && list.getAdapter().getCount() != expectedCount; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
		return titles;
	}

	@Test
	public void listsEveryEntryAndSearchNarrowsThem() throws InterruptedException {
		LexiqueActivity lexique = open(intent(LEXIQUE));
		// All five entries appear, in upper case and in alphabetical order.
		assertEquals("[APSE, BUTTRESS, GARGOYLE, KEEP, NAVE]", titles(lexique, 5).toString());

		lexique.findViewById(R.id.btn_search).performClick();
		((EditText) lexique.findViewById(R.id.inputSearch)).setText("Ga");
		assertEquals("[GARGOYLE]", titles(lexique, 1).toString());
	}

	@Test
	public void referenceFromATranscriptLinkShowsThatEntry() throws InterruptedException {
		// The reference Keep, given as an extra, must open the screen narrowed to KEEP alone.
		LexiqueActivity lexique = open(intent(LEXIQUE).putExtra("INTENT_EXTRA_LEXIQUE_REF", "Keep"));
		assertEquals("[KEEP]", titles(lexique, 1).toString());
	}
}
