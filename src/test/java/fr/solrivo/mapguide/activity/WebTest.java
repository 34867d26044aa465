/*
 * Robolectric tests of the web page screens: the practical page built from its config, how its
 * links are routed to other screens by kind, pages kept across recreation, and the panorama page
 * named by the player. Links are fed straight to the page's WebViewClient through follow, which
 * returns the intent the page started.
 */
package fr.solrivo.mapguide.activity;

import static fr.solrivo.AppIntents.intent;
import static fr.solrivo.AppIntents.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import fr.solrivo.AppIntents;
import fr.solrivo.mapguide.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebTest {

	/**
	 * Returns the page's web view, found by its shared id.
	 */
	static WebView web(BaseActivity activity) {
		return (WebView) activity.findViewById(R.id.webview);
	}

	/**
	 * Opens the practical page with its HTML config entry.
	 */
	static WebViewActivity practical() {
		return open(intent("fr.solrivo.mapguide.intent.action.PRACTICAL").putExtra(BaseActivity.INTENT_EXTRA_CONFIG, "config_tab_html"));
	}

	/** Follows a link of the page and returns what it started. */
	static Intent follow(WebViewActivity page, String url) {
		WebView web = web(page);
		// The client must claim the link; the returned intent is null when nothing was started.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
		return shadowOf(page).getNextStartedActivity();
	}

	@Test
	public void practicalShowsTheConfiguredPageAndAnAssetLinkOpensItsOwnScreen() {
		WebViewActivity practical = practical();
		assertEquals("file:///android_asset/HTML/index.html", shadowOf(web(practical)).getLastLoadedUrl());
		assertEquals("Practical", ((TextView) practical.findViewById(R.id.titlebar_title)).getText().toString());

		Intent link = follow(practical, "file:///android_asset/HTML/about.html");
		// An asset HTML link resolves to another WebViewActivity, which keeps the practical title.
		assertEquals(WebViewActivity.class.getName(), AppIntents.resolve(link));
		WebViewActivity about = open(link);
		assertEquals("file:///android_asset/HTML/about.html", shadowOf(web(about)).getLastLoadedUrl());
		assertEquals("Practical", ((TextView) about.findViewById(R.id.titlebar_title)).getText().toString());
	}

	@Test
	public void linksAreRoutedByKind() {
		WebViewActivity practical = practical();
		// A video link starts the video screen with a path under content rather than the HTML
		// folder URL.
		Intent video = follow(practical, "file:///android_asset/HTML/poi1_video.mp4");
		assertEquals("fr.solrivo.mapguide.intent.action.VIDEO", video.getAction());
		assertEquals("content/poi1_video.mp4", video.getStringExtra("EXTRA_VIDEO_PATH"));

		Intent pdf = follow(practical, "file:///android_asset/HTML/opening_hours.pdf");
		assertEquals("fr.solrivo.mapguide.intent.action.ASSET_WEB_VIEW", pdf.getAction());
		// A PDF opens in the asset web view, with the asset URL appended as its url parameter.
		assertTrue(pdf.getStringExtra("url").endsWith("url=file:///android_asset/HTML/opening_hours.pdf"));

		Intent audio = follow(practical, "file:///android_asset/HTML/welcome.mp3");
		// Audio is handed to the system as a VIEW intent with an audio type, and plain web links
		// as a VIEW intent with the URL as data.
		assertEquals(Intent.ACTION_VIEW, audio.getAction());
		assertEquals("audio/*", audio.getType());

		Intent web = follow(practical, "http://localhost/");
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://localhost/", web.getDataString());

		// With activity checking on, an intent that nothing can handle cannot start; the mailto
		// link must still be claimed and must start nothing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertNull(follow(practical, "mailto:info@example.org"));
	}

	@Test
	public void recreatedPagesKeepThePageTheyWereGiven() {
		ActivityController<WebViewActivity> practical = AppIntents.controller(
				intent("fr.solrivo.mapguide.intent.action.PRACTICAL").putExtra("STRING_DATA", "HTML/about.html"));
		practical.setup().recreate();
		assertEquals("file:///android_asset/HTML/about.html", shadowOf(web(practical.get())).getLastLoadedUrl());

		ActivityController<WebViewActivity> krpano = AppIntents.controller(
				intent("fr.solrivo.mapguide.intent.action.KRPANO").putExtra("STRING_DATA", "cathedral"));
		krpano.setup().recreate();
		assertEquals("file:///android_asset/panorama/cathedral.html", shadowOf(web(krpano.get())).getLastLoadedUrl());
	}

	@Test
	public void panoramaLoadsThePageThePlayerNames() {
		POIActivity player = PlayerTest.player(1);
		player.findViewById(R.id.btn_panorama).performClick();
		WebViewActivity krpano = open(shadowOf(player).getNextStartedActivity());
		assertEquals("file:///android_asset/panorama/cathedral.html", shadowOf(web(krpano)).getLastLoadedUrl());

		WebViewClient client = shadowOf(web(krpano)).getWebViewClient();
		// The client intercepts the request for the panorama's image and answers with a response
		// that has no data.
		assertNull(client.shouldInterceptRequest(web(krpano), "file:///android_asset/panorama/cathedral_pano.jpg").getData());
	}
}
