package solvoLix.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class DayDreamTest {

	private static int top(DayDream dream, int id) {
		return ((RelativeLayout.LayoutParams) dream.findViewById(id).getLayoutParams()).topMargin;
	}

	/** The system's part: it gives the dream a window and starts it once the window is attached. */
	private static DayDream startDream() {
		final DayDream dream = Robolectric.buildService(DayDream.class).create().get();
		ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).create();
		ReflectionHelpers.setField(dream, "mDispatchAfterOnAttachedToWindow", (Runnable) dream::onDreamingStarted);
		ReflectionHelpers.callInstanceMethod(dream, "onWindowCreated", ClassParameter.from(Window.class, host.get().getWindow()));
		host.start().resume().visible();
		return dream;
	}

	/** After a stop, the flowers stand still from the next tick on. */
	private static void checkTheFlowersStandStill(DayDream dream) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		int stopped = top(dream, R.id.f22ViewImg);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(stopped, top(dream, R.id.f22ViewImg));
	}

	@Test
	public void flowersFallOverACrPictureUntilTheDreamStops() throws Exception {
		TempleActivity.imgArr = null;
		final DayDream dream = startDream();

		assertArrayEquals(new String[] { "cr1.png", "cr2.png" }, TempleActivity.imgArr);
		ImageView background = dream.findViewById(R.id.backgroundViewImg);
		Drawable first = background.getDrawable();
		assertNotNull(first);

		// The loop starts half a second after the dream; it runs one step a main-looper task.
		Thread.sleep(700);
		for (int i = 0; i < 5000 && top(dream, R.id.f7ViewImg) >= 0; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertEquals(-50, top(dream, R.id.f7ViewImg));
		assertNotSame(first, background.getDrawable());
		assertTrue(top(dream, R.id.f22ViewImg) > 0);

		dream.onDreamingStopped();
		checkTheFlowersStandStill(dream);
	}

	@Test
	public void aDreamStoppedBeforeTheFlowersStartStaysStill() throws Exception {
		DayDream dream = startDream();
		dream.onDreamingStopped();
		// The loop's first run is posted half a second after the start.
		Thread.sleep(700);
		checkTheFlowersStandStill(dream);
	}
}
