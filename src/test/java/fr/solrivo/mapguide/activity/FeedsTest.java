/*
 * Tests of the feed screens (agenda list and detail, headlines and entries) against a local HTTP
 * server. Before each test FeedServer serves the stubs/feed folder on the port of the configured
 * agenda URL, and after each test it is stopped. Because requests finish on other threads, waitFor
 * polls: it sleeps, runs the main looper, tries again, and asserts at the end. fetched() wraps
 * Feed.fetch in a listener and returns whatever reaches it first, a list or an exception, so the
 * cache and error paths can be checked without a screen.
 */
package fr.solrivo.mapguide.activity;

import static fr.solrivo.AppIntents.intent;
import static fr.solrivo.AppIntents.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import feed.FeedServer;
import fr.solrivo.AppIntents;
import fr.solrivo.data.Feed;
import fr.solrivo.data.NewsfeedEntry;
import fr.solrivo.mapguide.R;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FeedsTest {
	HttpServer server;
	String feedUrl;

	@Before
	public void startFeedServer() throws Exception {
		feedUrl = RuntimeEnvironment.getApplication().getString(R.string.config_agenda_feed);
		// The port is taken from the app's own configured URL, so the screens' unchanged requests
		// reach the stub folder.
		server = FeedServer.start(Uri.parse(feedUrl).getPort(), new File("stubs/feed"));
	}

	@After
	public void stopFeedServer() {
		server.stop(0);
	}

	/** Lets the requests, which run on other threads, come back to the main thread. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 250 rounds of 20 ms, about 5 s; the loop ends as soon as the condition holds.
		// The final assert turns a timeout into a test failure.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.list);
	}

	@Test
	public void agendaListsTheEventsOfTheFeedWithTheirThumbnails() throws Exception {
		final FeedActivity agenda = open(intent("fr.solrivo.mapguide.intent.action.AGENDA"));
		// The list is filled asynchronously, and the thumbnail of row 0 loads later still, hence
		// the second wait.
		waitFor(() -> list(agenda).getAdapter().getCount() == 2);
		assertEquals("Garden walk", ((Feed) list(agenda).getAdapter().getItem(1)).getTitle());
		final ImageView thumbnail = (ImageView) list(agenda).getAdapter().getView(0, null, list(agenda)).findViewById(R.id.image);
		waitFor(() -> thumbnail.getDrawable() != null);

		list(agenda).performItemClick(null, 0, 0);
		Intent detail = shadowOf(agenda).getNextStartedActivity();
		assertEquals(AgendaHtmlViewerActivity.class.getName(), detail.getComponent().getClassName());
		// The detail screen is told which entry to show through the newsfeed_entry_id extra, which
		// must equal the tapped feed's id.
		assertEquals(((Feed) list(agenda).getAdapter().getItem(0)).getId(), detail.getStringExtra("newsfeed_entry_id"));
	}

	@Test
	public void agendaDetailFillsTheTemplateAndKeepsItsLinksWhenTheFeedComesLater() throws Exception {
		// The id is the title followed by Date.toString() of 25 December 2030, so its text follows
		// the default time zone, as the app's id presumably does.
		String id = "Organ concert" + new SimpleDateFormat("dd-MM-yyyy").parse("25-12-2030");
		final AgendaHtmlViewerActivity detail = Robolectric.buildActivity(AgendaHtmlViewerActivity.class, new Intent()
				.putExtra("newsfeed_entry_id", id).putExtra("newsfeed_entry_content", feedUrl + "?detail")).setup().get();
		final WebView web = (WebView) detail.findViewById(R.id.webview);
		// The page is loaded with loadDataWithBaseURL only after the feed arrives; the check looks
		// for the title filled into the template's h1.
		waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1 style=\"\">Organ concert</h1>"));

		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "agenda://add");
		Intent calendar = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, calendar.getAction());
		assertEquals("Organ concert", calendar.getStringExtra("title"));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "share://entry");
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void headlinesListTheFeaturedEntriesAndAnEntryOpensItsPlace() throws Exception {
		final NewsfeedActivity headlines = open(intent("fr.solrivo.mapguide.intent.action.HEADLINE"));
		waitFor(() -> list(headlines).getAdapter().getCount() == 1);
		assertEquals("Organ concert", ((NewsfeedEntry) list(headlines).getAdapter().getItem(0)).getTitle());

		list(headlines).performItemClick(null, 0, 0);
		final NewsfeedEntryActivity entry = Robolectric.buildActivity(NewsfeedEntryActivity.class,
				shadowOf(headlines).getNextStartedActivity()).setup().get();
		// The entry's title is set only once its data arrives; after that its poi button opens
		// POIActivity for POI idx 1.
		waitFor(() -> entry.getTitleBarTitle() != null);
		entry.findViewById(R.id.poi).performClick();
		Intent place = shadowOf(entry).getNextStartedActivity();
		assertEquals(POIActivity.class.getName(), place.getComponent().getClassName());
		assertEquals(1, place.getIntExtra(BaseActivity.INTENT_EXTRA_POI_IDX, 0));
	}

	/** What a fetch of the feed at url hands its listener: the list, or the error. */
	static Object fetched(boolean acceptCache, String url) throws InterruptedException {
		// A one-slot array lets the anonymous listener hand back its result, since a local
		// variable captured there must be effectively final.
		final Object[] answer = new Object[1];
		Feed.fetch(new Feed.Listener() {
			@Override
			public void onSuccess(List<Feed> list) {
				answer[0] = list;
			}

			@Override
			public void onError(Exception err, String responseString) {
				answer[0] = err;
			}
		}, acceptCache, url);
		waitFor(() -> answer[0] != null);
		return answer[0];
	}

	@Test
	public void aOneDayEventIsCurrentThatDayAndItsFeedIsCachedForItsOwnUrlAlone() throws Exception {
		open(intent("fr.solrivo.mapguide.intent.action.AGENDA"));
		// A temp folder served on port 0 (any free port) holds one event whose start and end are
		// both today's date.
		File folder = Files.createTempDirectory("feed").toFile();
		String today = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
		Files.write(new File(folder, "today.xml").toPath(), ("<agenda xmlns:ev=\"http://purl.org/rss/1.0/modules/event/\"><entry><title>Market</title>"
				+ "<ev:startdate>" + today + "</ev:startdate><ev:enddate>" + today + "</ev:enddate></entry></agenda>").getBytes());
		HttpServer days = FeedServer.start(0, folder);
		try {
			String url = "http://127.0.0.1:" + days.getAddress().getPort() + "/";
			@SuppressWarnings("unchecked")
			List<Feed> market = (List<Feed>) fetched(false, url + "today.xml");
			// An event that starts and ends today counts as current, so filterCurrent keeps it.
			assertEquals(1, Feed.filterCurrent(market).size());

			// tomorrow.xml is not served, and even with the cache accepted both fetches fail, so
			// today.xml's cached list is not given out for another URL.
			assertTrue(fetched(true, url + "tomorrow.xml") instanceof Exception);
			assertTrue(fetched(true, url + "tomorrow.xml") instanceof Exception);
		} finally {
			// The extra server is stopped even when an assertion fails.
			days.stop(0);
		}
	}

	@Test
	public void recreatedAgendaKeepsTheFeedItWasGiven() throws Exception {
		ActivityController<FeedActivity> agenda = AppIntents.controller(intent("fr.solrivo.mapguide.intent.action.AGENDA")
				.putExtra("STRING_DATA", feedUrl + "?recreated"));
		final FeedActivity first = agenda.setup().get();
		waitFor(() -> list(first).getAdapter().getCount() == 2);
		agenda.recreate();
		assertEquals(feedUrl + "?recreated", agenda.get().getFeedURLString());
	}

	@Test
	public void headlinesFetchedWithoutAListenerFailQuietly() throws Exception {
		open(intent("fr.solrivo.mapguide.intent.action.HEADLINE"));
		server.stop(0);
		// A fetch with a null listener against the stopped server must not throw; fetched then
		// confirms that the server is really down.
		NewsfeedEntry.fetch(null);
		assertTrue(fetched(false, feedUrl) instanceof Exception);
		// A new server is started so the @After stop has a running instance to stop.
		server = FeedServer.start(Uri.parse(feedUrl).getPort(), new File("stubs/feed"));
	}

	@Test
	public void unreachableOrBrokenFeedsTakeTheErrorPath() throws Exception {
		// Opening and closing a socket yields a port that nothing listens on.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		final FeedActivity unreachable = open(intent("fr.solrivo.mapguide.intent.action.AGENDA")
				.putExtra("STRING_DATA", "http://127.0.0.1:" + closed.getLocalPort() + "/agenda.xml"));
		// Both an unreachable host and a file the stub folder does not have must end with the
		// agenda finishing itself.
		waitFor(() -> unreachable.isFinishing());

		final FeedActivity broken = open(intent("fr.solrivo.mapguide.intent.action.AGENDA")
				.putExtra("STRING_DATA", feedUrl.replace("agenda.xml", "missing.xml")));
		waitFor(() -> broken.isFinishing());
	}
}
