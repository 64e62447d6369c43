package solvoLix.base;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.android.library.SuperActivity;
import com.pelnotra.MusicService;

/**
 * Launcher screen: starts MusicService and, once the service exists, hands it the song title,
 * play/pause button, play-list button and seek bar. imgArr holds the screensaver's "cr" pictures,
 * listed by DayDream.
 */
public class TempleActivity extends SuperActivity {
	public static String[] imgArr;

	private final Handler handler = new Handler();
	// Checks every 100 ms until the service has been created.
	private final Runnable registerViews = new Runnable() {
		@Override
		public void run() {
			MusicService musicService = MusicService.getInstance();
			if (musicService == null) {
				handler.postDelayed(this, 100);
			} else if (isFinishing() == false) {
				musicService.registerActivityAndViewObjects(activity,
						findViewById(R.id.songTitleViewTxt),
						findViewById(R.id.playPauseViewImg),
						findViewById(R.id.playListViewImg),
						findViewById(R.id.musicSeekBar));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.temple);
		startService(new Intent(this, MusicService.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		handler.post(registerViews);
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(registerViews);
	}
}
