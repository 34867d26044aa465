/*
 * Robolectric tests of the video screen opened from the POI player. They cover playback, the play
 * button, the seek bar, earpiece routing when no headset is plugged in, and a play tap that comes
 * before the player is prepared. Media sources go through the same asset-offset transform as in
 * PlayerTest, so the data source can be compared with PlayerTest.asset. The screen's MediaPlayer
 * is read by reflection from mMediaPlayer, so that field name must stay.
 */
package fr.solrivo.mapguide.activity;

import static fr.solrivo.AppIntents.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.SeekBar;

import fr.solrivo.AppIntents;
import fr.solrivo.commonlib.R;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

	@Before
	public void media() {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Videos report 5000 ms with no preparation delay, unless a test sets another provider.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
	}

	@Test
	public void playersVideoButtonPlaysThePoisVideoWithItsControls() {
		POIActivity player = PlayerTest.player(1);
		player.findViewById(fr.solrivo.mapguide.R.id.btn_video).performClick();
		VideoActivity video = open(shadowOf(player).getNextStartedActivity());
		// Idling the main looper lets the posted preparation and start run.
		shadowOf(Looper.getMainLooper()).idle();
		MediaPlayer media = ReflectionHelpers.getField(video, "mMediaPlayer");
		assertEquals(PlayerTest.asset("content/poi1_video.mp4"), shadowOf(media).getDataSource());
		assertTrue(media.isPlaying());

		video.findViewById(R.id.btn_play_video).performClick();
		assertFalse(media.isPlaying());
		// The play button toggles between pause and play.
		video.findViewById(R.id.btn_play_video).performClick();
		assertTrue(media.isPlaying());

		SeekBar seekBar = (SeekBar) video.findViewById(R.id.seekbar_video);
		// The seek bar's max is the video length in milliseconds.
		assertEquals(5000, seekBar.getMax());
		SeekBar.OnSeekBarChangeListener seek = shadowOf(seekBar).getOnSeekBarChangeListener();
		// Starting a drag pauses playback. A user change to 2000 seeks there once the looper runs,
		// and ending the drag resumes.
		seek.onStartTrackingTouch(seekBar);
		assertFalse(media.isPlaying());
		seek.onProgressChanged(seekBar, 2000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2000, media.getCurrentPosition());
		seek.onStopTrackingTouch(seekBar);
		assertTrue(media.isPlaying());
	}

	/**
	 * Opens the player, taps its video button and returns a controller that has not run yet, so a
	 * test can prepare the environment before the screen is created.
	 */
	static ActivityController<VideoActivity> video() {
		POIActivity player = PlayerTest.player(1);
		player.findViewById(fr.solrivo.mapguide.R.id.btn_video).performClick();
		return AppIntents.controller(shadowOf(player).getNextStartedActivity());
	}

	@Test
	public void earpieceTakenForAnUnpluggedHeadsetEndsWithTheScreen() {
		// A sticky headset broadcast with state 0 is sent before setup, so the screen finds it
		// when it registers.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		ActivityController<VideoActivity> video = video().setup();
		AudioManager audio = (AudioManager) video.get().getSystemService(Context.AUDIO_SERVICE);
		// Without a headset the screen takes the earpiece; leaving the screen must restore normal
		// mode.
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
		video.pause().stop().destroy();
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
	}

	@Test
	public void playTappedBeforeThePlayerIsPreparedPlaysOnceItIs() {
		// Preparation now takes 1000 ms, so the screen is created with a player that is not yet
		// prepared.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 1000));
		VideoActivity video = video().setup().get();
		MediaPlayer media = ReflectionHelpers.getField(video, "mMediaPlayer");
		// ASSERT makes any call in an invalid state fail the test, so starting before preparation
		// ends would fail here.
		shadowOf(media).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		video.findViewById(R.id.btn_play_video).performClick();
		// One second of looper time completes preparation, after which the earlier tap must have
		// started playback.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(media.isPlaying());
	}
}
