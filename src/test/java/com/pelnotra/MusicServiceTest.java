/*
 * Drives MusicService through the launcher's views under Robolectric. Each test starts
 * TempleActivity, builds the service from the intent it started, and idles the main looper so the
 * activity's 100 ms polling hands the service its views. Songs are temporary files that
 * ShadowMediaPlayer is told last ten seconds, so idling past 10000 ms moves playback on. The tests
 * cover the play/pause toggle, advancing through playList, dropping songs whose file is gone, the
 * seek bar, the update ticks and the notification's controls.
 */
package com.pelnotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import solvoLix.base.R;
import solvoLix.base.TempleActivity;

/** Playback from the launcher's music bar, and the notification. */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

	@Rule
	public TemporaryFolder songs = new TemporaryFolder();

	private TempleActivity temple;
	private MusicService service;

	/** Puts a ten-second song in the play list; the host's media player knows it. */
	private File addSong(String name) throws Exception {
		File song = songs.newFile(name + ".mp3");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
		PlayListData entry = new PlayListData();
		entry.songName = name;
		entry.songLocation = song.getPath();
		MusicService.playList.add(entry);
		return song;
	}

	@Before
	public void startFromTheLauncher() throws Exception {
		// playList is static and outlives each test, so it is emptied first.
		MusicService.playList.clear();
		// As on a device, a player used after its release throws.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		// Clearing the static instance and player makes each test's service start from nothing
		// instead of reusing the previous test's.
		ReflectionHelpers.setStaticField(MusicService.class, "mInstance", null);
		ReflectionHelpers.setStaticField(MusicService.class, "mMediaPlayer", null);
		temple = Robolectric.buildActivity(TempleActivity.class).setup().get();
		// The service is built from the intent TempleActivity passed to startService, as the
		// system would do.
		service = Robolectric.buildService(MusicService.class, shadowOf(temple).getNextStartedService()).create().get();
		// 100 ms lets TempleActivity's posted check find the new instance and register its views.
		idle(100);
	}

	@After
	public void leave() {
		temple.finish();
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private String title() {
		return ((TextView) temple.findViewById(R.id.songTitleViewTxt)).getText().toString();
	}

	private void clickPlayPause() {
		temple.findViewById(R.id.playPauseViewImg).performClick();
	}

	@Test
	public void playPausePlaysTheListInTurn() throws Exception {
		addSong("A");
		addSong("B");
		clickPlayPause();
		assertTrue(service.isPlaying());
		assertEquals("A", title());
		clickPlayPause();
		assertFalse(service.isPlaying());

		clickPlayPause();
		// 10100 ms passes the end of A's ten seconds, so playback moves on to B at index 1.
		idle(10100);
		assertTrue(service.isPlaying());
		assertEquals("B", title());
		assertEquals(1, service.currentSongIndex);
	}

	@Test
	public void songsWhoseFileIsGoneAreDropped() throws Exception {
		// Gone is first in the list but has no file, so the first click plays A and the list
		// shrinks to two.
		addSong("Gone").delete();
		addSong("A");
		File b = addSong("B");
		clickPlayPause();
		assertEquals("A", title());
		assertEquals(2, MusicService.playList.size());

		b.delete();
		// When A ends, B's file is missing, so B is dropped and A, the only song left, plays
		// again.
		idle(10100);
		assertEquals(1, MusicService.playList.size());
		assertEquals("A", title());
		assertTrue(service.isPlaying());
	}

	@Test
	public void theSeekBarAndThePublicControlsActOnThePlayer() throws Exception {
		addSong("A");
		clickPlayPause();
		SeekBar seekBar = temple.findViewById(R.id.musicSeekBar);
		idle(2100);
		// After 2100 ms of a 10000 ms song, 2 whole seconds have played, which is 20 percent.
		assertEquals(20, seekBar.getProgress());

		seekBar.setProgress(50);
		// Setting the progress alone does not seek; the seek follows the end of the touch, and 50
		// percent of 10000 ms is 5000.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		// Runs the work already due on the main looper before the position is read.
		idle(0);
		assertEquals(5000, service.getCurrentPosition());

		service.pauseMusic();
		assertFalse(service.isPlaying());
		service.seekMusicTo(3000);
		idle(0);
		assertEquals(3000, service.getCurrentPosition());
		service.startMusic();
		assertTrue(service.isPlaying());
		assertEquals(10000, service.getMusicDuration());
	}

	@Test
	public void theSeekBarTicksStopWithTheLauncherAndStartAgainWithTheNext() throws Exception {
		addSong("A");
		clickPlayPause();
		temple.finish();
		idle(300);
		Handler ticks = ReflectionHelpers.getField(service, "mHandler");
		// Once the launcher has finished, the seek bar update task must no longer be queued on the
		// service's handler.
		assertFalse(ticks.hasCallbacks(ReflectionHelpers.getField(service, "mUpdateTimeTask")));

		temple = Robolectric.buildActivity(TempleActivity.class).setup().get();
		idle(2100);
		// A new launcher registers its views again and the ticks resume, so 2100 ms later its bar
		// shows 20.
		assertEquals(20, ((SeekBar) temple.findViewById(R.id.musicSeekBar)).getProgress());
	}

	/** Opens the play list screen and leaves it, as a user going back to the launcher. */
	private void openAndLeaveThePlayList() {
		PlayListActivity.savePlayListTOPreference(temple);
		// An empty cached record list lets the play list screen open from the cache, with no
		// server fetch.
		RuntimeEnvironment.getApplication().getSharedPreferences("playListPreference", Context.MODE_PRIVATE).edit()
				.putString("playListPreference", "{\"records\":[]}").commit();
		ActivityController<PlayListActivity> playList = Robolectric.buildActivity(PlayListActivity.class).setup();
		// Pausing before finishing is the leaving step that the notification test relies on.
		playList.pause();
		playList.get().finish();
	}

	@Test
	public void oneToggleStartsAgainAfterTheLastSongAnErrorOrAReleaseWhilePaused() throws Exception {
		addSong("A");
		addSong("B");
		clickPlayPause();
		// 20100 ms plays both ten-second songs to their end, so playback has stopped.
		idle(20100);
		assertFalse(service.isPlaying());
		clickPlayPause();
		assertTrue(service.isPlaying());
		assertEquals("A", title());

		MediaPlayer player = ReflectionHelpers.getStaticField(MusicService.class, "mMediaPlayer");
		// After a player error, one click must still be enough to play again.
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		clickPlayPause();
		assertTrue(service.isPlaying());

		// Pausing and then leaving the play list screen is the release-while-paused case, and the
		// next toggle must still play.
		clickPlayPause();
		openAndLeaveThePlayList();
		clickPlayPause();
		assertTrue(service.isPlaying());
	}

	@Test
	public void leavingThePlayListWhilePlayingPutsUpTheNotification() throws Exception {
		addSong("A");
		clickPlayPause();
		openAndLeaveThePlayList();

		Notification notification = shadowOf(service).getLastForegroundNotification();
		// Inflates the notification's RemoteViews into a layout so the title it shows can be read.
		View shown = notification.contentView.apply(temple, new FrameLayout(temple));
		assertEquals("A", ((TextView) shown.findViewById(R.id.songTitleViewTxt)).getText().toString());
		assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());

		// The notification's controls reach the service as start commands whose action extra names
		// the control.
		service.onStartCommand(new Intent().putExtra("action", "play_pause"), 0, 2);
		assertFalse(service.isPlaying());
		service.onStartCommand(new Intent().putExtra("action", "play_pause"), 0, 3);
		assertTrue(service.isPlaying());

		// clearNotification replaces the foreground notification with one titled with the app name
		// and with empty text.
		service.clearNotification();
		notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("", notification.extras.getString(Notification.EXTRA_TEXT));

		service.onStartCommand(new Intent().putExtra("action", "close"), 0, 4);
		assertFalse(service.isPlaying());
		assertTrue(shadowOf(service).isStoppedBySelf());
		// The self-stop is only recorded, so onDestroy is called directly, and it must clear the
		// static instance.
		service.onDestroy();
		assertNull(MusicService.getInstance());
	}
}
