/*
 * Runs the app from its launch intent under Robolectric and prints each screen's shown views. It
 * then clicks the ids named in the clicks property one at a time and prints the screen after each
 * click. After every launch or click, settle acts for the system for twenty rounds: it completes
 * queued downloads by copying each URI to its destination, creates each started service once and
 * delivers every start command, then idles the main looper. A click that starts an activity makes
 * that activity the current screen.
 */
package solvoLix.base;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app under Robolectric, its host here, and prints what the screen shows: not a test,
 * run on its own by the README's start command. The host's part: it creates and starts each service
 * the app starts, opens each screen it starts, downloads what the app queues with DownloadManager and
 * plays any song. -Dclicks=id,id clicks the first shown view of each id in turn, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/**
	 * One controller per service class name, so a repeated start reuses the created service and
	 * only delivers another start command.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The host's media player knows no file's length: each plays as three minutes.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = open(launch);
		show(screen);
		for (String id : System.getProperty("clicks", "").split(",")) {
			if (id.trim().isEmpty()) {
				continue;
			}
			System.out.println("> click " + id.trim());
			// The id name is resolved in the app's package, and find returns null when no shown
			// view has that id, so an unknown id ends the run with an exception.
			find(screen.getWindow().getDecorView(), app.getResources().getIdentifier(id.trim(), "id", app.getPackageName())).performClick();
			settle();
			Intent next = shadowOf(screen).getNextStartedActivity();
			// At most one started activity is taken per click.
			screen = next != null ? open(next) : screen;
			show(screen);
		}
	}

	private Activity open(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return screen;
	}

	/**
	 * Starts the services the app asked for, downloads what it queued with DownloadManager and lets
	 * its waiting work run for a while.
	 */
	private void settle() throws Exception {
		ShadowDownloadManager downloads = shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
		// Twenty rounds of a 100 ms sleep plus 100 ms of looper time give threaded work and posted
		// work about two seconds each.
		for (int i = 0; i < 20; i++) {
			for (long id = 0; id < downloads.getRequestCount(); id++) {
				ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
				// A request whose status was never set is handled once: it becomes successful with
				// its copied size, or failed if the copy throws.
				if (request.getStatus() == 0) {
					try (InputStream in = new URL(request.getUri().toString()).openStream()) {
						// REPLACE_EXISTING lets a download overwrite a file already at the
						// destination.
						long size = Files.copy(in, new File(request.getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
						request.setTotalSize(size);
						request.setBytesSoFar(size);
						request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
					} catch (IOException e) {
						request.setStatus(DownloadManager.STATUS_FAILED);
					}
				}
			}
			Intent service;
			while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				String name = service.getComponent().getClassName();
				if (!services.containsKey(name)) {
					services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), service).create());
				}
				// Every start intent, the first one included, goes through startCommand with start
				// id 1.
				services.get(name).withIntent(service).startCommand(0, 1);
			}
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		}
	}

	private static void show(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName() + " ==");
		print(screen.getWindow().getDecorView());
	}

	private static View find(View view, int id) {
		// isShown skips hidden views and views under a hidden parent, and the depth-first search
		// returns the first match.
		if (view.getId() == id && view.isShown()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		String name = view.getClass().getSimpleName();
		// Order matters: a CompoundButton is also a TextView, so its checked state is printed
		// instead of its text.
		if (view instanceof CompoundButton) {
			System.out.println("[" + name + "] " + (((CompoundButton) view).isChecked() ? "checked" : "unchecked"));
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("[" + name + "] " + ((TextView) view).getText());
		} else if (view instanceof ImageView && view.getContentDescription() != null) {
			System.out.println("[" + name + "] " + view.getContentDescription());
		} else if (view instanceof SeekBar || view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
			System.out.println("[" + name + "] " + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
