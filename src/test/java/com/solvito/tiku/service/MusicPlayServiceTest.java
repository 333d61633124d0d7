/*
 * Robolectric tests of MusicPlayService. They register fake media with ShadowMediaPlayer, read the
 * service's private player field, and send broadcasts with the ACTION prefix. Each test checks the
 * player's state along with the PLAY_STATE, PLAY_UPDATE_PROGRESS and CURRENT_MUSIC_CHANGED
 * broadcasts the service sends. send and sent both idle the main looper, so pending receivers and
 * posted tasks have run before any check.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {

	private static final String ACTION = "com.solvito.yinghangZP.tiku.action.";
	private static final String LOCAL = "/data/audio/lesson.mp3";
	private static final String REMOTE = "http://127.0.0.1/lesson.mp3";

	private ServiceController<MusicPlayService> controller;
	private MediaPlayer player;

	@Before
	public void setUp() {
		// MediaInfo(5000, 0) makes the media 5000 ms long with no preparation delay. REMOTE gets a
		// 100 ms preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LOCAL), new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(5000, 100));
		controller = Robolectric.buildService(MusicPlayService.class).create();
		// Reading the service's own MediaPlayer lets tests check its state directly, which depends
		// on the field being named player.
		player = ReflectionHelpers.getField(controller.get(), "player");
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	private static Intent action(String name) {
		return new Intent(ACTION + name);
	}

	private void send(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<Intent> sent(String name) {
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> found = new ArrayList<Intent>();
		// This filters every broadcast recorded since the test began, oldest first, so get(0) is
		// the first one of that action.
		for (Intent intent : new ArrayList<Intent>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
			if (intent.getAction().equals(ACTION + name))
				found.add(intent);
		}
		return found;
	}

	@Test
	public void playsLocalFileToTheEnd() throws Exception {
		// An empty path must neither start playback nor send PLAY_STATE.
		send(action("PLAY").putExtra("newmediapath", ""));
		assertFalse(player.isPlaying());
		assertTrue(sent("PLAY_STATE").isEmpty());

		send(action("PLAY").putExtra("newmediapath", LOCAL));
		assertTrue(player.isPlaying());
		// The first PLAY_STATE carries state 1 and the 5000 ms duration from the registered media
		// info.
		assertEquals(1, sent("PLAY_STATE").get(0).getIntExtra("playState", 0));
		assertEquals(5000, sent("PLAY_STATE").get(0).getIntExtra("playduration", 0));
		// The loop waits up to 50 × 100 ms of real time for a progress broadcast, idling the
		// looper on each check.
		for (int i = 0; i < 50 && sent("PLAY_UPDATE_PROGRESS").isEmpty(); i++)
			Thread.sleep(100);
		assertFalse(sent("PLAY_UPDATE_PROGRESS").isEmpty());

		// Advancing the clock 6000 ms passes the 5000 ms end, so playback completes and a second
		// PLAY_STATE with state 4 is sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
		assertEquals(4, sent("PLAY_STATE").get(1).getIntExtra("playState", 0));
	}

	@Test
	public void pausesResumesAndStops() {
		send(action("PLAY").putExtra("newmediapath", LOCAL));
		send(action("PAUSE"));
		assertFalse(player.isPlaying());
		// newmedia false resumes the current track instead of loading a path.
		send(action("PLAY").putExtra("newmedia", false));
		assertTrue(player.isPlaying());
		send(action("STOP"));
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
	}

	@Test
	public void seeksOnlyInsideTheAudio() {
		send(action("PLAY").putExtra("newmediapath", LOCAL));
		// 2000 lies inside the 5000 ms track and is applied. 5000 and -1 fall outside and are
		// ignored, so the position stays at 2000.
		send(action("SEEKTO").putExtra("currentProgress", 2000));
		send(action("SEEKTO").putExtra("currentProgress", 5000));
		send(action("SEEKTO").putExtra("currentProgress", -1));
		assertEquals(2000, player.getCurrentPosition());
	}

	@Test
	public void remoteAudioPreparesAsyncAndSeeksOnlyInBufferedPart() {
		send(action("PLAY").putExtra("newmediapath", REMOTE));
		// Remote media prepares asynchronously, so nothing plays until the 100 ms preparation
		// delay has passed.
		assertFalse(player.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(player.isPlaying());
		assertEquals(5000, sent("PLAY_STATE").get(0).getIntExtra("playduration", 0));

		// The buffering listener is taken from the player's field and called directly to report
		// 40% buffered.
		MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
		buffering.onBufferingUpdate(player, 40);
		// The service forwards the buffering percent as secondaryProgress.
		assertEquals(40, sent("CURRENT_MUSIC_CHANGED").get(0).getIntExtra("secondaryProgress", 0));
		send(action("SEEKTO").putExtra("currentProgress", 1000));
		// With 40% of 5000 ms buffered (2000 ms), a seek to 1000 is accepted and a seek to 3000 is
		// ignored.
		send(action("SEEKTO").putExtra("currentProgress", 3000));
		assertEquals(1000, player.getCurrentPosition());
	}

	@Test
	public void fromAnalysisStartsAtStartMills() {
		// fromanaly with playstartmills 2000 starts playback at 2000 ms rather than at the
		// beginning.
		send(action("PLAY").putExtra("newmediapath", LOCAL).putExtra("fromanaly", true)
				.putExtra("playduration", 3000).putExtra("playstartmills", 2000));
		assertTrue(player.isPlaying());
		assertEquals(2000, player.getCurrentPosition());
	}

	@Test
	public void stopServiceStopsItself() {
		send(action("PLAY_STOP_SERVICE"));
		// PLAY_STOP_SERVICE makes the service stop itself.
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
	}
}
