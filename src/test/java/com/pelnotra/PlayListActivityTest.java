/*
 * Tests PlayListActivity, LoadAllServerData and ManageDownload against a local PlayListServer that
 * serves two temporary song files. The http.proxyHost and http.proxyPort properties send
 * plain-HTTP URL connections in this JVM to that server whatever host they name, so both the play
 * list fetch and the download URIs reach it. waitFor alternates real sleeps with idling the main
 * looper, so results from the screen's worker threads get onto the UI. Downloads are completed by
 * hand through ShadowDownloadManager: the test writes the file under SolvoLix in external storage
 * and sets the request's status.
 */
package com.pelnotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import playlistserver.PlayListServer;
import solvoLix.base.R;

/** The play list screen against the play-list server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayListActivityTest {

	@Rule
	public TemporaryFolder songs = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<PlayListActivity>> opened = new ArrayList<ActivityController<PlayListActivity>>();
	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		MusicService.playList.clear();
		// These byte counts are the sizes the download test checks later, 2000 bytes for the first
		// row.
		Files.write(songs.newFile("Bhajan.mp3").toPath(), new byte[2000]);
		Files.write(songs.newFile("Morning Aarti.mp3").toPath(), new byte[3000]);
		// The port actually bound is read back below for the proxy setting.
		server = PlayListServer.start(songs.getRoot(), 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	@After
	public void stopServer() {
		// Every screen a test opened is finished before the server stops.
		for (ActivityController<PlayListActivity> activity : opened) {
			activity.get().finish();
		}
		server.stop(0);
		// Clearing the proxy properties keeps later tests in the same JVM from routing through a
		// stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private PlayListActivity open() {
		opened.add(Robolectric.buildActivity(PlayListActivity.class).setup());
		return opened.get(opened.size() - 1).get();
	}

	/** Runs the main looper while the screen's worker threads do their part. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 100 rounds of 20 ms, about two seconds, before the final assert fails.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private static ViewGroup rows(PlayListActivity activity) {
		return activity.findViewById(R.id.serverListLayout);
	}

	private static List<String> rowNames(PlayListActivity activity) {
		List<String> names = new ArrayList<String>();
		// Only children that hold a song name view are counted as rows.
		for (int i = 0; i < rows(activity).getChildCount(); i++) {
			TextView name = rows(activity).getChildAt(i).findViewById(R.id.songNameViewTxt);
			if (name != null) {
				names.add(name.getText().toString());
			}
		}
		return names;
	}

	private static File saved(String fileName) {
		return new File(Environment.getExternalStorageDirectory() + "/SolvoLix/" + fileName);
	}

	private ShadowDownloadManager downloads() {
		return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
	}

	private void cache(String playList) {
		app.getSharedPreferences("playListPreference", Context.MODE_PRIVATE).edit().putString("playListPreference", playList).commit();
	}

	@Test
	public void showsOneRowARecordOfTheServerListAndCachesIt() throws Exception {
		PlayListActivity activity = open();
		waitFor(() -> rowNames(activity).size() == 2);
		assertEquals(Arrays.asList("Bhajan", "Morning Aarti"), rowNames(activity));
		// The fetched list is cached, and getPlayList returns the raw JSON that holds each
		// record's file name.
		assertTrue(new LoadAllServerData().getPlayList(app).contains("\"file\":\"Morning Aarti.mp3\""));
	}

	@Test
	public void aCachedListIsUsedUntilAReloadIsForcedAndABlankOneIsNoCache() throws Exception {
		LoadAllServerData loader = new LoadAllServerData();
		cache("{\"records\":[{\"name\":\"Cached\",\"file\":\"c.mp3\",\"url\":\"http://x/c.mp3\"}]}");
		// With a cached list and no forced reload, loadPlayListData returns false and the screen
		// shows the cached row.
		assertFalse(loader.loadPlayListData(app, false));
		assertEquals(Arrays.asList("Cached"), rowNames(open()));

		// A cache of spaces alone counts as none: getPlayList gives null and a load that is not
		// forced fetches from the server.
		cache("  ");
		assertNull(loader.getPlayList(app));
		assertTrue(loader.loadPlayListData(app, false));
		assertTrue(loader.getPlayList(app).contains("Bhajan.mp3"));
	}

	@Test
	public void withoutANetworkTheWaitingButtonSaysSoAndAClickTriesAgain() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		// The real NetworkInfo is kept so it can be restored; with none, the screen shows the
		// no-internet text and hides its progress bar.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		PlayListActivity activity = open();
		TextView waiting = activity.findViewById(R.id.serverContentWaitingViewTxt);
		assertEquals(app.getString(R.string.internet_not_available), waiting.getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.serverContentWaitingViewProgressBar).getVisibility());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		// With the network back, a click on the waiting text starts the fetch again.
		waiting.performClick();
		waitFor(() -> rowNames(activity).size() == 2);
	}

	@Test
	public void aFetchThatBringsNoListOffersTheRetryAndTheListKeepsItsNonAsciiNames() throws Exception {
		// Without a root context the server answers every request with no play list.
		server.removeContext("/");
		PlayListActivity activity = open();
		TextView waiting = activity.findViewById(R.id.serverContentWaitingViewTxt);
		// The waiting text becomes clickable after the failed fetch, showing the same no-internet
		// message.
		waitFor(() -> waiting.isClickable());
		assertEquals(app.getString(R.string.internet_not_available), waiting.getText().toString());

		// The name is written as Unicode escapes and sent as UTF-8 bytes, and the row must show
		// the same characters.
		byte[] playList = "{\"records\":[{\"name\":\"\u0906\u0930\u0924\u0940\",\"file\":\"a.mp3\",\"url\":\"http://x/a.mp3\"}]}"
				.getBytes(StandardCharsets.UTF_8);
		server.createContext("/", exchange -> PlayListServer.send(exchange, 200, playList));
		waiting.performClick();
		waitFor(() -> rowNames(activity).equals(Arrays.asList("\u0906\u0930\u0924\u0940")));
	}

	@Test
	public void aScreenLeftBeforeTheMusicServiceExistsStopsWaitingForIt() throws Exception {
		// Without an instance the screen has to wait for the service, and pausing the screen must
		// end that wait.
		ReflectionHelpers.setStaticField(MusicService.class, "mInstance", null);
		cache("{\"records\":[]}");
		open();
		opened.get(0).pause();
		// The sleeps let wall-clock time pass before and after the service appears, not only
		// looper time.
		Thread.sleep(300);
		ServiceController<MusicService> service = Robolectric.buildService(MusicService.class).create();
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		// The paused screen must not have registered itself with the service that appeared later.
		assertNull(ReflectionHelpers.getField(service.get(), "activity"));
		service.destroy();
	}

	@Test
	public void aRecordWhoseFileLeavesTheFolderGetsNoRow() {
		// The file name with ../ would resolve outside the download folder, so that record gets no
		// row.
		cache("{\"records\":[{\"name\":\"Outside\",\"file\":\"../x.mp3\",\"url\":\"http://x/x.mp3\"},"
				+ "{\"name\":\"Inside\",\"file\":\"in.mp3\",\"url\":\"http://x/in.mp3\"}]}");
		assertEquals(Arrays.asList("Inside"), rowNames(open()));
	}

	@Test
	public void aDownloadIsQueuedIntoTheFolderShowsItsProgressAndThenTheCheckBox() throws Exception {
		PlayListActivity activity = open();
		waitFor(() -> rowNames(activity).size() == 2);
		View row = rows(activity).getChildAt(0);
		row.findViewById(R.id.downloadViewImg).performClick();

		// The click queued request 0, and the test acts as the download system by setting its
		// size, progress and status.
		ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(0));
		request.setTotalSize(2000);
		request.setBytesSoFar(500);
		request.setStatus(DownloadManager.STATUS_RUNNING);
		assertEquals(saved("Bhajan.mp3").getPath(), request.getDestination().getPath());
		// getDownloadId finds the id stored for a file name; the failure tests show that -1 means
		// none.
		assertEquals(0L, new ManageDownload(app).getDownloadId(app, "Bhajan.mp3"));
		ProgressBar progress = row.findViewById(R.id.downloadingProgress);
		// 500 of 2000 bytes is 25 percent.
		waitFor(() -> progress.getProgress() == 25);
		assertEquals(View.VISIBLE, row.findViewById(R.id.staticProgressBar).getVisibility());

		// The download system's part: fetch the song and write it where it was asked to go.
		try (InputStream song = new URL(request.getUri().toString()).openStream()) {
			// The request URI goes through the proxy to the local server, which returns the
			// 2000-byte file.
			Files.copy(song, saved("Bhajan.mp3").toPath());
		}
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		waitFor(() -> row.findViewById(R.id.selectMusicCheckBox).getVisibility() == View.VISIBLE);
		assertEquals(2000, saved("Bhajan.mp3").length());
		assertEquals(View.GONE, row.findViewById(R.id.staticProgressBar).getVisibility());
	}

	@Test
	public void aFailedDownloadDeletesTheFileAndShowsTheDownloadButtonAgain() throws Exception {
		PlayListActivity activity = open();
		waitFor(() -> rowNames(activity).size() == 2);
		View row = rows(activity).getChildAt(1);
		View download = row.findViewById(R.id.downloadViewImg);
		download.performClick();
		assertEquals(View.GONE, download.getVisibility());
		// A partial file is written so the test can see that the failed download deletes it.
		Files.write(saved("Morning Aarti.mp3").toPath(), new byte[10]);
		shadowOf(downloads().getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);

		waitFor(() -> download.getVisibility() == View.VISIBLE);
		assertFalse(saved("Morning Aarti.mp3").exists());
		// The stored id is dropped as well, so getDownloadId gives -1.
		assertEquals(-1L, new ManageDownload(app).getDownloadId(app, "Morning Aarti.mp3"));
	}

	@Test
	public void aNameThatLeavesTheFolderQueuesNothing() {
		// The ../ file name is refused before anything is queued or any id is stored.
		new ManageDownload(app).startDownload(app, "http://x/x.mp3", "x", "../x.mp3");
		assertEquals(0, downloads().getRequestCount());
		assertEquals(-1L, new ManageDownload(app).getDownloadId(app, "../x.mp3"));
	}

	@Test
	public void aDownloadTheSystemNoLongerHasGivesNoStatus() {
		ManageDownload manageDownload = new ManageDownload(app);
		// Id 7 was never queued with the download manager, so its cursor finds nothing and
		// statusMessage returns its fallback text.
		manageDownload.setDownloadStatus(app, "gone.mp3", 7L);
		assertEquals("noting", manageDownload.statusMessage(manageDownload.getDownloadingCursor(app, "gone.mp3")));
		// queryStatus must finish without failing while a stored id is unknown to the system.
		manageDownload.queryStatus();
	}

	@Test
	public void checkedRowsMakeThePlayListWhichIsSavedOnPauseAndRestored() throws Exception {
		// saved with an empty name is the download folder itself, and a song already there gets
		// its row's checkbox.
		saved("").mkdirs();
		Files.write(saved("Bhajan.mp3").toPath(), new byte[2000]);
		PlayListActivity activity = open();
		waitFor(() -> rowNames(activity).size() == 2);
		View musicBar = activity.findViewById(R.id.notificationLayout);
		assertEquals(View.GONE, musicBar.getVisibility());
		CheckBox check = rows(activity).getChildAt(0).findViewById(R.id.selectMusicCheckBox);
		waitFor(() -> check.getVisibility() == View.VISIBLE);

		// Checking adds an entry with the saved path and the name without its extension and shows
		// the music bar; unchecking removes the entry and hides the bar.
		check.performClick();
		assertEquals(1, MusicService.playList.size());
		assertEquals(saved("Bhajan.mp3").getPath(), MusicService.playList.get(0).songLocation);
		assertEquals("Bhajan", MusicService.playList.get(0).songName);
		assertEquals(View.VISIBLE, musicBar.getVisibility());
		check.performClick();
		assertTrue(MusicService.playList.isEmpty());
		assertEquals(View.GONE, musicBar.getVisibility());

		check.performClick();
		// Pausing saves the checked songs, so a new screen rebuilds playList from them and checks
		// the row again.
		opened.get(0).pause();
		MusicService.playList.clear();
		PlayListActivity reopened = open();
		waitFor(() -> rowNames(reopened).size() == 2);
		assertEquals(1, MusicService.playList.size());
		assertTrue(((CheckBox) rows(reopened).getChildAt(0).findViewById(R.id.selectMusicCheckBox)).isChecked());

		// A song whose file is gone leaves the list when the screen is built.
		saved("Bhajan.mp3").delete();
		open();
		assertTrue(MusicService.playList.isEmpty());
	}
}
