/*
 * Checks BackGroundMusicHandler's shared player, read from its static bgMusic field, using a
 * five-second raw track known to ShadowMediaPlayer. The track loops, its volume follows the saved
 * slider value, pausing releases the player, endMusic sets the user-ended flag and playMusic
 * clears it.
 */
package solvoLix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BackGroundMusicHandlerTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void theHostKnowsTheTrack() {
		// Registering the raw track's resource URI with a length of 5000 ms lets the shadow player
		// prepare it and reach its end.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + R.raw.background_music),
				new ShadowMediaPlayer.MediaInfo(5000, 0));
	}

	private static MediaPlayer player() {
		return ReflectionHelpers.getStaticField(BackGroundMusicHandler.class, "bgMusic");
	}

	private static float volume() {
		return shadowOf(player()).getLeftVolume();
	}

	@Test
	public void playsOneLoopingTrackAtTheSavedVolumeAndSavesItOnPauseAndEnd() {
		BackGroundMusicHandler.setVolume(50);
		// The volume saved is the one set before endMusic, so the later setVolume(100) leaves
		// getMusicProgress at 50.
		BackGroundMusicHandler.endMusic(context);
		assertTrue(BackGroundMusicHandler.isUserEndedMusic(context));
		BackGroundMusicHandler.setVolume(100);

		assertEquals(50, BackGroundMusicHandler.getMusicProgress(context));
		BackGroundMusicHandler.playMusic(context);
		assertFalse(BackGroundMusicHandler.isUserEndedMusic(context));
		assertTrue(player().isPlaying());
		assertEquals(0.3f, volume(), 0);
		// 5100 ms passes the end of the 5000 ms track, so it still playing shows that it loops.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
		assertTrue(player().isPlaying());

		BackGroundMusicHandler.setVolume(10);
		BackGroundMusicHandler.pauseMusic(context);
		// Pausing releases the player, saves slider value 10 and leaves bgMusic null until the
		// next playMusic.
		assertNull(player());
		assertEquals(10, BackGroundMusicHandler.getMusicProgress(context));
		BackGroundMusicHandler.playMusic(context);
		assertEquals(0.1f, volume(), 0);
	}

	@Test
	public void theSliderMapsToTheVolumesItsCommentGives() {
		BackGroundMusicHandler.playMusic(context);
		// The pairs give the slider-to-volume mapping: 0 gives 0 and 10 gives 0.1, then each
		// further 20 adds 0.1, up to 0.5 at 100.
		int[] slider = { 0, 10, 30, 50, 70, 100 };
		float[] volumes = { 0f, 0.1f, 0.2f, 0.3f, 0.4f, 0.5f };
		for (int i = 0; i < slider.length; i++) {
			BackGroundMusicHandler.setVolume(slider[i]);
			assertEquals(volumes[i], volume(), 0);
		}
	}
}
