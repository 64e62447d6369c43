/*
 * Plays one looping background track through a single shared MediaPlayer and keeps its settings in
 * the "backGroundMusic" preferences. playMusic builds a new player at the current volume.
 * pauseMusic and endMusic release the player and save the volume and slider progress. endMusic
 * also sets the "ended" flag, which playMusic clears.
 */
package solvoLix.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

public class BackGroundMusicHandler {

	/**
	 * Volume used for both channels, in the 0 to 0.5 range that getPercentVol produces.
	 */
	private static float vol = 0.3f;
	private static MediaPlayer bgMusic;
	private static int progress;
	private static final String BACK_GROUND_PREFERENCE = "backGroundMusic";

	public static void playMusic(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(
				BACK_GROUND_PREFERENCE, Context.MODE_PRIVATE);

		prefs.edit().putBoolean("ended", false).commit();

		// Releasing the old player first stops repeated calls from leaving an earlier player
		// running.
		if (bgMusic != null)
			bgMusic.release();

		bgMusic = MediaPlayer.create(context, R.raw.background_music);
		bgMusic.setVolume(vol, vol);
		bgMusic.start();
		// Loop the track by restarting it whenever it finishes
		bgMusic.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.start();
			}
		});
	}

	public static void setVolume(int progress) {
		BackGroundMusicHandler.progress = progress;
		vol = getPercentVol(progress);
		if (bgMusic != null && bgMusic.isPlaying())
			bgMusic.setVolume(vol, vol);
	}

	public static void pauseMusic(Context context) {
		// The player is released, not paused, so the next playMusic starts the track from the
		// beginning.
		if (bgMusic != null)
			bgMusic.release();

		final SharedPreferences prefs = context.getSharedPreferences(
				BACK_GROUND_PREFERENCE, Context.MODE_PRIVATE);

		prefs.edit().putFloat("vol", vol).putInt("progress", progress).commit();

		bgMusic = null;
	}
	public static void endMusic(Context context) {
		pauseMusic(context);

		final SharedPreferences prefs = context.getSharedPreferences(
				BACK_GROUND_PREFERENCE, Context.MODE_PRIVATE);
		prefs.edit().putBoolean("ended", true).commit();
	}
	
	public static boolean isUserEndedMusic(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(
				BACK_GROUND_PREFERENCE, Context.MODE_PRIVATE);
		return prefs.getBoolean("ended", false);
	}

	public static int getMusicProgress(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(
				BACK_GROUND_PREFERENCE, Context.MODE_PRIVATE);
		int prog = prefs.getInt("progress", 50);
		// As a side effect, this loads the saved volume so the next playMusic uses it; the
		// defaults are progress 50 and volume 0.3.
		vol = prefs.getFloat("vol", 0.3f);
		return prog;
	}

	/**
	 * Maps a 0 to 100 slider value to a volume in steps of 20: 45 gives 0.3, 100 gives 0.5 and 0
	 * gives silence. Values outside 0 to 100 keep 0.2.
	 */
	private static float getPercentVol(int progress) {
		float vol = 0.2f;

		if (progress > 0 && progress < 20)
			vol = 0.1f;
		else if (progress >= 20 && progress < 40)
			vol = 0.2f;
		else if (progress >= 40 && progress < 60)
			vol = 0.3f;
		else if (progress >= 60 && progress < 80)
			vol = 0.4f;
		else if (progress >= 80 && progress <= 100)
			vol = 0.5f;
		else if (progress == 0)
			vol = 0f;
		return vol;
	}
}
