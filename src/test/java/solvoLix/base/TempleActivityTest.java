package solvoLix.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pelnotra.MusicService;
import com.pelnotra.PlayListActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TempleActivityTest {

	@Test
	public void launcherStartsTheMusicServiceAndHandsItTheMusicBar() {
		ReflectionHelpers.setStaticField(MusicService.class, "mInstance", null);
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(TempleActivity.class.getName(), launch.getComponent().getClassName());
		TempleActivity activity = Robolectric.buildActivity(TempleActivity.class, launch).setup().get();

		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(MusicService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(MusicService.class, service).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		activity.findViewById(R.id.playListViewImg).performClick();
		assertEquals(PlayListActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
