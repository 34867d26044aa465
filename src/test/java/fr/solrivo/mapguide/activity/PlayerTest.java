/*
 * Robolectric tests of the POI player screen. They cover what it shows for a POI, its two audio
 * tracks and their buttons, earpiece routing, and the intents its buttons start. They also check
 * two helpers it relies on: choosing the POI's photo and copying an asset to the private folder.
 * The @Before hook routes every media player's data source through a transform and a media info
 * provider. Each test can therefore tell which asset a player was prepared with by comparing it
 * against asset(path). The player and asset helpers are also used by the map, video and web tests.
 */
package fr.solrivo.mapguide.activity;

import static fr.solrivo.AppIntents.intent;
import static fr.solrivo.AppIntents.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.solrivo.AppIntents;
import fr.solrivo.common.AssetManager.CustomAssetManager;
import fr.solrivo.data.Media;
import fr.solrivo.data.POI;
import fr.solrivo.mapguide.Globals;
import fr.solrivo.mapguide.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	/**
	 * Intent action that opens the player screen.
	 */
	static final String PLAYER = "fr.solrivo.mapguide.intent.action.POI_PLAYER";

	/** The sources the media players were prepared with, in order. */
	final List<DataSource> prepared = new ArrayList<DataSource>();

	@Before
	public void media() {
		// Asset file descriptors become "asset@" plus their start offset, so each packed asset
		// gets a distinct key without its file being read.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Every prepared source is recorded and reported as 500 ms long with no preparation delay,
		// so players become prepared at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			prepared.add(source);
			return new ShadowMediaPlayer.MediaInfo(500, 0);
		});
	}

	/**
	 * Opens the player for the given POI within tour 1, through the same intent action the app
	 * uses.
	 */
	static POIActivity player(int poi) {
		return open(intent(PLAYER).putExtra(BaseActivity.INTENT_EXTRA_POI_IDX, poi).putExtra(BaseActivity.INTENT_EXTRA_TOUR_IDX, 1));
	}

	/**
	 * Builds the key that the transform above gives the same asset, from its start offset in the
	 * custom asset manager. Comparing it with a prepared source then checks which asset a player
	 * opened.
	 */
	static DataSource asset(String path) {
		long offset = ((Globals) RuntimeEnvironment.getApplication()).getCustomAssetManager()
				.getGenericAssetDescriptor(path).getStartOffset();
		return DataSource.toDataSource("asset@" + offset);
	}

	@Test
	public void showsThePoiOfTheIntent() {
		POIActivity player = player(1);
		assertEquals("Cathedral", ((TextView) player.findViewById(R.id.titlebar_title)).getText().toString());
		assertEquals("Twin spires above the old town.", ((TextView) player.findViewById(R.id.description)).getText().toString());
		assertNotNull(((ImageView) player.findViewById(R.id.image)).getDrawable());

		// POI 5 has an HTML page, which the player loads as an asset URL in its web view.
		POIActivity html = player(5);
		assertEquals("file:///android_asset/HTML/bridge.html", shadowOf((WebView) html.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void unknownPoiEndsTheScreen() {
		// Only onCreate runs; since POI 99 is unknown, the screen must already be finishing.
		POIActivity player = AppIntents.<POIActivity>controller(intent(PLAYER).putExtra(BaseActivity.INTENT_EXTRA_POI_IDX, 99)).create().get();
		assertTrue(player.isFinishing());
	}

	@Test
	public void playAndPauseDriveTheFirstTrack() {
		POIActivity player = player(1);
		// The first track is prepared first, so it sits at index 0.
		assertEquals(asset("content/poi1_audio.wav"), prepared.get(0));
		// The sound button toggles: the first click starts the first track and the second pauses
		// it.
		player.findViewById(R.id.btn_sound).performClick();
		assertTrue(player.mAudioPlayer.isPlaying());
		player.findViewById(R.id.btn_sound).performClick();
		assertFalse(player.mAudioPlayer.isPlaying());
	}

	@Test
	public void secondButtonPlaysTheSecondTrack() {
		POIActivity player = player(1);
		assertEquals(asset("content/poi1_audio2.wav"), prepared.get(1));
		player.findViewById(R.id.btn_sound).performClick();
		// Starting the second track while the first plays stops the first.
		player.findViewById(R.id.btn_soundbis).performClick();
		assertTrue(player.mAudioBisPlayer.isPlaying());
		assertFalse(player.mAudioPlayer.isPlaying());
	}

	@Test
	public void earRoutingLastsUntilThePlayerIsLeft() {
		// Unlike player(), this intent carries no tour index.
		ActivityController<POIActivity> controller = AppIntents.controller(intent(PLAYER).putExtra(BaseActivity.INTENT_EXTRA_POI_IDX, 1));
		POIActivity player = controller.setup().get();
		player.findViewById(R.id.btn_sound).performClick();
		// While a track plays, the speaker button routes sound to the earpiece: communication mode
		// with the speakerphone off.
		player.findViewById(R.id.btn_speaker).performClick();
		AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
		assertFalse(audio.isSpeakerphoneOn());
		// Leaving the screen through its whole lifecycle must put the audio mode back to normal.
		controller.pause().stop().destroy();
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
	}

	@Test
	public void playerPhotoTakesAnImagePhotoBeforeTheFirstAndNoPhotoGivesNoPath() throws Exception {
		// Unknown JSON properties are ignored, so the POI can be built from only the fields the
		// test needs.
		ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		POI poi = mapper.readValue("{\"idx\": 9, \"photos\": [{\"filename\": \"list\", \"media_category\": 14},"
				+ " {\"filename\": \"view\", \"media_category\": 1}]}", POI.class);
		// The photo with category 1 is chosen even though the one with category 14 comes first in
		// the list.
		assertEquals("view", poi.playerPhoto().filename);
		// A POI with no photos gives a null asset path for the photo type instead of failing.
		assertNull(mapper.readValue("{\"idx\": 9}", POI.class).getMediaAssetPath(Media.MediaType.MediaTypePhoto));
	}

	@Test
	public void anAssetCopiedToThePrivateFolderHoldsThatAssetAlone() throws Exception {
		CustomAssetManager assets = ((Globals) RuntimeEnvironment.getApplication()).getCustomAssetManager();
		AssetManager apk = RuntimeEnvironment.getApplication().getAssets();
		// The descriptor from openFd carries a start offset and length within its file, so the
		// copy must take only that range; the call reports success with true.
		assertTrue(assets.copyAssetInAppPrivateFolder(apk.openFd("content/poi1_audio.wav"), "copies/poi1_audio.wav"));
		ByteArrayOutputStream asset = new ByteArrayOutputStream();
		InputStream in = apk.open("content/poi1_audio.wav");
		// Reads the asset byte by byte through the plain stream to get the expected content.
		for (int b = in.read(); b != -1; b = in.read())
			asset.write(b);
		// The copy lands at the given relative path under the private folder and must equal the
		// asset exactly, with no extra or missing bytes.
		assertArrayEquals(asset.toByteArray(), Files.readAllBytes(new File(assets.getAppPrivateFolderPath(), "copies/poi1_audio.wav").toPath()));
	}

	/**
	 * Clicks a player button, checks the action of the intent it started and returns that intent
	 * so its extras can be read.
	 */
	static Intent click(POIActivity player, int button, String action) {
		player.findViewById(button).performClick();
		Intent started = shadowOf(player).getNextStartedActivity();
		assertEquals(action, started.getAction());
		return started;
	}

	@Test
	public void eachButtonStartsItsScreenWithThePoi() {
		POIActivity player = player(1);
		// The gallery gets the POI index as a string extra, while the map and more screens get an
		// int. getIntExtra on a string extra returns the default, so each extra is read with the
		// type it is stored as.
		assertEquals("1", click(player, R.id.btn_photo, "fr.solrivo.mapguide.intent.action.POI_GALLERY").getStringExtra("poi_idx"));
		Intent map = click(player, R.id.btn_map, "fr.solrivo.mapguide.intent.action.POI_MAP");
		assertEquals(1, map.getIntExtra("poi_idx", 0));
		assertEquals(1, map.getIntExtra("tour_idx", 0));
		assertEquals(1, click(player, R.id.btn_more, "fr.solrivo.mapguide.intent.action.MORE").getIntExtra("poi_idx", 0));
		// The video and panorama intents carry the POI's media: the video asset path and the
		// panorama name.
		assertEquals("content/poi1_video.mp4", click(player, R.id.btn_video, "fr.solrivo.mapguide.intent.action.VIDEO").getStringExtra("EXTRA_VIDEO_PATH"));
		assertEquals("cathedral", click(player, R.id.btn_panorama, "fr.solrivo.mapguide.intent.action.KRPANO").getStringExtra("STRING_DATA"));
	}

	@Test
	public void noButtonForMediaThePoiDoesNotHave() {
		POIActivity castle = player(2);
		// POI 2 has no second track and no panorama, so those buttons are hidden.
		assertEquals(View.GONE, castle.findViewById(R.id.btn_soundbis).getVisibility());
		assertEquals(View.GONE, castle.findViewById(R.id.btn_panorama).getVisibility());
	}

	@Test
	public void glossaryLinkOfTheTranscriptOpensThatEntry() {
		POIActivity player = player(1);
		WebView transcript = (WebView) player.findViewById(R.id.webview);
		// The transcript is loaded as data with a base URL, so its text is checked in that data.
		assertTrue(shadowOf(transcript).getLastLoadDataWithBaseURL().data.contains("Twin spires"));
		// A lookup link is handled by the web view client. It opens the glossary with the app's
		// category and uses the part after the scheme as the entry reference.
		shadowOf(transcript).getWebViewClient().shouldOverrideUrlLoading(transcript, "lookup://apse");
		Intent lexique = shadowOf(player).getNextStartedActivity();
		assertEquals("fr.solrivo.mapguide.intent.action.LEXIQUE", lexique.getAction());
		assertTrue(lexique.hasCategory(AppIntents.CATEGORY));
		assertEquals("apse", lexique.getStringExtra("INTENT_EXTRA_LEXIQUE_REF"));
	}
}
